package org.galteza.util;

/**
 * A task that a {@link Timer} runs once or repeatedly.
 */
public abstract class TimerTask implements Runnable {

    /** The state once a one-shot task has run; before that it is 0, and 1 once scheduled */
    static final int EXECUTED = 2;

    /** Guards state, nextExecutionTime and period */
    final Object lock = new Object();
    int state;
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
}
