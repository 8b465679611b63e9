package org.galteza.util;

/**
 * A task that a {@link Timer} runs once or repeatedly.
 */
public abstract class TimerTask implements Runnable {

    /** States: not yet scheduled, scheduled, run (one-shot only), cancelled */
    static final int VIRGIN = 0, SCHEDULED = 1, EXECUTED = 2, CANCELLED = 3;

    /** Guards state, nextExecutionTime and period */
    final Object lock = new Object();
    int state = VIRGIN;
    /** Time of the next run in milliseconds */
    long nextExecutionTime;
    /**
     * Zero for a one-shot task, positive for a fixed-rate task and negative for a
     * fixed-delay task (the delay being the negated value).
     */
    long period;

    protected TimerTask() {
    }

    /**
     * The work to do
     */
    public abstract void run();

    /**
     * Stop this task from running again. Return true if that prevented a run.
     */
    public boolean cancel() {
        synchronized (lock) {
            boolean result = state == SCHEDULED;
            state = CANCELLED;
            return result;
        }
    }

    /**
     * Return the time the most recent run was scheduled for
     */
    public long scheduledExecutionTime() {
        synchronized (lock) {
            return period < 0 ? nextExecutionTime + period : nextExecutionTime - period;
        }
    }
}
