/*
 * Runs tasks on an executor and counts those not yet finished, so the creating thread can block in
 * waitFor until the count drops to zero. Each task is wrapped so that the owner thread is the
 * logger's primary thread while it runs. An exception from a task is logged, and the count is
 * still decremented.
 */
package org.galteza.pdf2;

import java.util.concurrent.ExecutorService;

import org.galteza.util.log.BFOLogger;

/**
 * <p>
 * A group of tasks being run in the background, plus methods to track them
 * </p>
 */
class TaskGroup
{
	private final ExecutorService executor;
	private final Thread ownerThread;
	private int pendingCount;
	
	public TaskGroup()
	{
		this(PDF.getExecutor());
	}

	public TaskGroup(ExecutorService executor)
	{
		this.executor = executor;
		this.ownerThread = Thread.currentThread();
	}
	
	public synchronized void submitTask(final Runnable runnable0)
	{
		pendingCount ++;
		executor.execute(new TrackedTask(runnable0));
	}

	private synchronized void taskFinished()
	{
		pendingCount --;
		notifyAll();
	}

	public synchronized void waitFor()
	{
		// The count is rechecked after every wakeup, and interruptions are swallowed, so this
		// returns only when the count reaches zero.
		while (pendingCount > 0) {
			try {
				wait();
			} catch (Exception e) {
			}
		}
	}
	
	private class TrackedTask implements Runnable
	{
		private final Runnable task;
		
		TrackedTask(Runnable task)
		{
			this.task = task;
		}
		
		@Override
		public void run()
		{
			BFOLogger.setPrimaryThread(ownerThread);
			try {
				task.run();
			} catch (Exception e) {
				PDF.LOGGER.error("Uncaught exception", e);
			} finally {
				// Clearing the primary thread and decrementing in finally ensures a failing task
				// cannot leave waitFor blocked forever.
				BFOLogger.setPrimaryThread(null);
				taskFinished();
			}
		}
	}
}
