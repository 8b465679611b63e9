package org.galteza.util;

/**
 * The thread of a {@link Timer}: it waits for the first task in the queue to fall due,
 * runs it and schedules its next run, until the timer is cancelled.
 */
class TimerThread extends Thread {

    /** Set false (with the queue locked) to stop the thread once the queue is empty */
    boolean running = true;
    private final TaskQueue queue;

    TimerThread(TaskQueue queue) {
        this.queue = queue;
    }

    public void run() {
        try {
            mainLoop();
        } finally {
            synchronized (queue) {
                running = false;
                queue.clear();
            }
        }
    }

    private void mainLoop() {
        for (;;) {
            TimerTask task;
            boolean fire;
            try {
                synchronized (queue) {
                    while (queue.isEmpty() && running) {
                        queue.wait();
                    }
                    if (queue.isEmpty()) {
                        return;
                    }
                    task = queue.getMin();
                    long now, next;
                    synchronized (task.lock) {
                        now = System.currentTimeMillis();
                        next = task.nextExecutionTime;
                        fire = next <= now;
                        if (fire) {
                            if (task.period == 0) {
                                queue.removeMin();
                                task.state = TimerTask.EXECUTED;
                            } else {
                                queue.rescheduleMin(task.period < 0 ? now - task.period : next + task.period);
                            }
                        }
                    }
                    if (!fire) {
                        queue.wait(next - now);
                    }
                }
                if (fire) {
                    task.run();
                }
            } catch (InterruptedException e) {
                // carry on: only cancel() stops the thread
            }
        }
    }
}
