package org.galteza.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A {@link java.util.concurrent.Future} that is always completed
 *
 * @param <T> the type of the future object
 */
public class CompletedFuture<T> implements Future<T> {
    
    private final T value;
    /**
     * When non-null, get throws it wrapped in an ExecutionException and value is never returned.
     */
    private final Throwable error;

    /**
     * Create a new CompletedFuture with the given value
     * @param value the value
     */
    public CompletedFuture(T value) {
        this(value, null);
    }
    
    /**
     * Create a new CompletedFuture, optionally specifying an {@link Exception}
     * to throw when {@link #get()} is called
     * @param value the value
     * @param error an error to throw, or null if no error
     */
    public CompletedFuture(T value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    /**
     * Already complete, so cancellation always fails.
     */
    public boolean cancel(boolean mayInterrupt) {
        return false;
    }

    public boolean isCancelled() {
        return false;
    }

    public boolean isDone() {
        return true;
    }

    public T get() throws ExecutionException {
        if (error != null)
            throw new ExecutionException(error);
        return value;
    }

    /**
     * Never waits; the timeout is ignored.
     */
    public T get(long timeout, TimeUnit unit) throws ExecutionException {
        return get();
    }
}
