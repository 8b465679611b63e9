package org.galteza.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * An {@link ExecutorService} that executes tasks within the current thread. This can be
 * useful if you want to keep to the Executor API, but only want to run everything in a single
 * thread for debugging or in environments where threading is either not available or expensive.
 */
public class CurrentThreadExecutorService implements ExecutorService {

    /**
     * Tasks that are running or queued by invokeAll. It is a synchronized list, so other threads
     * can read it while a task runs.
     */
    private List<Callable<?>> pending;
    private boolean shutdown;

    /**
     * Create a new CurrentThreadExecutor that executes all tasks within the current
     * thread
     */
    public CurrentThreadExecutorService() {
        this.pending = Collections.synchronizedList(new LinkedList<Callable<?>>());
    }
    
    /**
     * Wait until no tasks are pending or the timeout expires
     * @return true if no tasks are pending
     */
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        long end = System.currentTimeMillis() + unit.toMillis(timeout);
        while (!pending.isEmpty() && System.currentTimeMillis() < end) {
            synchronized(this) {
                try {
                    // Waits only for the remaining time, woken when a task ends. The loop
                    // re-checks pending and the deadline after each wake.
                    long left = end - System.currentTimeMillis();
                    if (left > 0 && !pending.isEmpty()) {
                        wait(left);
                    }
                } catch (InterruptedException e) {
                    
                }
            }
        }
        return pending.isEmpty();
    }

    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) {
        // Every task is listed as pending before the first one runs, so the later tasks count as
        // outstanding until their turn.
        pending.addAll(tasks);
        List l = new ArrayList();
        for (Iterator<? extends Callable<T>> it=tasks.iterator();it.hasNext();) {
            Callable<T> t = it.next();
            l.add(submit(t));
            finished(t);
        }
        return l;
    }

    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) {
        // The timeout is ignored because each task runs to completion in the caller's thread.
        return invokeAll(tasks);
    }

    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws ExecutionException {
        if (tasks.isEmpty()) {
            // ExecutorService requires an empty collection to be rejected.
            throw new IllegalArgumentException();
        } else {
            Throwable ex = null;
            for (Iterator<? extends Callable<T>> it=tasks.iterator();it.hasNext();) {
                Callable<T> t = it.next();
                pending.add(t);
                try {
                    // The first task that completes normally supplies the result, and later tasks
                    // never run. If all tasks fail, the last failure is wrapped.
                    return t.call();
                } catch (Throwable e) {
                    ex = e;
                } finally {
                    finished(t);
                }
            }
            throw new ExecutionException(ex);
        }
    }

    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws ExecutionException {
        return invokeAny(tasks);
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public boolean isTerminated() {
        return shutdown && pending.isEmpty();
    }

    public void shutdown() {
        shutdown = true;
    }

    public List<Runnable> shutdownNow() {
        shutdown();
        return null;
    }

    public <T> Future<T> submit(Callable<T> call) {
        // Runs the task synchronously, so the returned future is always done. An Exception is
        // stored in the future instead of being thrown.
        try {
            pending.add(call);
            T t = call.call();
            return new CompletedFuture<T>(t, null);
        } catch (Exception ex) {
            return new CompletedFuture<T>(null, ex);
        } finally {
            finished(call);
        }
    }

    // Removes a task from pending and wakes the threads in awaitTermination
    private synchronized void finished(Callable<?> task) {
        pending.remove(task);
        notifyAll();
    }

    public void execute(Runnable command) {
        // An exception from command ends up in the discarded future, so execute does not report
        // it; Errors still propagate.
        submit(command);
    }
    
    public Future<?> submit(Runnable command) {
        return submit(Executors.callable(command));
    }
    
    public <T> Future<T> submit(Runnable command, T val) {
        return submit(Executors.callable(command,val));
    }
}
