/*
 * Checks that CurrentThreadExecutorService keeps its running tasks counted right: a task that
 * throws is reported through its Future and still lets the executor terminate, and
 * awaitTermination returns once a task running on another thread ends.
 */
package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CurrentThreadExecutorServiceTest {

    @Test
    void aFailedTaskLeavesNothingPending() throws Exception {
        CurrentThreadExecutorService executor = new CurrentThreadExecutorService();
        assertEquals("done", executor.submit(() -> "done").get());
        Future<Object> failed = executor.submit(() -> { throw new IllegalStateException("no"); });
        // The task's exception reaches the caller only wrapped in ExecutionException from get.
        assertInstanceOf(IllegalStateException.class, assertThrows(ExecutionException.class, failed::get).getCause());
        executor.shutdown();
        assertTrue(executor.awaitTermination(1, TimeUnit.SECONDS));
        assertTrue(executor.isTerminated());
    }

    @Test
    void awaitTerminationWakesWhenTheRunningTaskEnds() throws Exception {
        CurrentThreadExecutorService executor = new CurrentThreadExecutorService();
        CountDownLatch started = new CountDownLatch(1);
        Thread worker = new Thread(() -> executor.submit(() -> { started.countDown(); Thread.sleep(200); return null; }));
        worker.start();
        // Waiting on the latch makes sure the task is running before awaitTermination is called.
        started.await();
        long start = System.currentTimeMillis();
        assertTrue(executor.awaitTermination(30, TimeUnit.SECONDS));
        // The task ends after 200 ms; a return well inside the 30-second timeout shows the waiter
        // was woken, not timed out.
        assertTrue(System.currentTimeMillis() - start < 10000);
        worker.join();
    }
}
