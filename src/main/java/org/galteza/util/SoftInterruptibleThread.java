package org.galteza.util;

/**
 * A Thread that can be asked to stop long work without {@link Thread#interrupt} and the
 * InterruptedExceptions it causes: {@link #softInterrupt} sets a flag that decoders check
 * with {@link #isSoftInterrupted} between steps, giving up early when it is set.
 */
public class SoftInterruptibleThread extends Thread {

    private volatile boolean softInterrupted;

    public SoftInterruptibleThread(Runnable r) {
        super(r);
    }

    /**
     * Ask the work on this thread to stop
     */
    public void softInterrupt() {
        softInterrupted = true;
    }

    /**
     * Return true if {@link #softInterrupt} has been called
     */
    public boolean isSoftInterrupted() {
        return softInterrupted;
    }
}
