/*
 * Runs TimerTask objects on one background TimerThread that shares a TaskQueue with this Timer.
 * Each schedule method turns its arguments into an absolute time in milliseconds and a signed
 * period, then passes them to scheduleTask, which marks the task and queues it while holding the
 * queue's lock. The same lock guards thread.running, so cancel and the finalize guard stop the
 * thread by clearing that flag and notifying the queue.
 */
package org.galteza.util;

import java.util.Date;

public class Timer {
    private TaskQueue queue = new TaskQueue();
    private TimerThread thread = new TimerThread(queue);

    // This ensures that the TimerThread eventually goes away when no
    // live references to the Timer object exist.
    private Object finalizeGuard = new Object() {
	protected void finalize() throws Throwable {
	    synchronized(queue) {
		thread.running = false;
		queue.notify();
	    }
	}
    };

    public Timer() {
	thread.start();
    }

    public Timer(boolean isDaemon) {
	try {
	    // Any exception from setDaemon is ignored, and the thread is still started.
	    thread.setDaemon(isDaemon);
	} catch (Exception e) {
	}
	thread.start();
    }

    public void schedule(TimerTask task, long delay) {
	if (delay < 0)
	    throw new IllegalArgumentException(strings[0]);
	scheduleTask(task, System.currentTimeMillis()+delay, 0);
    }

    public void schedule(TimerTask task, Date time) {
	scheduleTask(task, time.getTime(), 0);
    }

    public void schedule(TimerTask task, long delay, long period) {
	if (delay < 0)
	    throw new IllegalArgumentException(strings[0]);
	if (period <= 0)
	    throw new IllegalArgumentException(strings[1]);
	// A negative period marks fixed-delay repetition, a positive one (as in scheduleAtFixedRate)
	// marks fixed-rate, and zero means run once; for example, period 50 is stored here as -50.
	scheduleTask(task, System.currentTimeMillis()+delay, -period);
    }

    public void schedule(TimerTask task, Date firstTime, long period) {
	if (period <= 0)
	    throw new IllegalArgumentException(strings[1]);
	scheduleTask(task, firstTime.getTime(), -period);
    }

    public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
	if (delay < 0)
	    throw new IllegalArgumentException(strings[0]);
	if (period <= 0)
	    throw new IllegalArgumentException(strings[1]);
	scheduleTask(task, System.currentTimeMillis()+delay, period);
    }

    public void scheduleAtFixedRate(TimerTask task, Date firstTime,
				    long period) {
	if (period <= 0)
	    throw new IllegalArgumentException(strings[1]);
	scheduleTask(task, firstTime.getTime(), period);
    }

    private void scheduleTask(TimerTask task, long time, long period) {
	// A negative time, such as a Date before the epoch, is rejected before any lock is taken.
	if (time < 0)
	    throw new IllegalArgumentException(strings[4]);
	synchronized(queue) {
	    if (!thread.running)
		throw new IllegalStateException(strings[3]);
	    synchronized(task.lock) {
		// Only state 0 is accepted, so a task that has already been scheduled once, now state 1,
		// cannot be scheduled again.
		if (task.state != 0)
		    throw new IllegalStateException(strings[2]);
		task.nextExecutionTime = time;
		task.period = period;
		task.state = 1;
	    }
	    queue.add(task);
	    // The thread is woken only when the new task becomes the earliest, because only then does
	    // its wait deadline move earlier.
	    if (queue.getMin() == task)
		queue.notify();
	}
    }

    public void cancel() {
	synchronized(queue) {
	    thread.running=false;
	    // After cancel, running is false, so any later scheduleTask throws IllegalStateException.
	    queue.clear();
	    queue.notify();
	}
    }

    private static String[] strings = new String[] { decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")) };
    private static char[] toXorChars(String in) {
        // If there's only one character, then the compiler won't have
        // catenated any of the Strings together, and the result will be
        // the same when converted to xor code as when passed as is.
        char[] c = in.toCharArray();
        if (c.length < 2)
            c[0] ^= 84;
        return c;
    }
    private static String decodeString(char[] in) {
        for (int i = 0, len = in.length; i < len; i++)
            in[i] ^= ((i % 5 == 0) ? '7' : (i % 5 == 1) ? '%' : (i % 5 == 2) ? 'j' : (i % 5 == 3) ? 'n' : 'T');
        return new String(in).intern();
    }

}
