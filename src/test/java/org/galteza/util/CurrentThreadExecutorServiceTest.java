package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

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
        assertInstanceOf(IllegalStateException.class, assertThrows(ExecutionException.class, failed::get).getCause());
        executor.shutdown();
        assertTrue(executor.awaitTermination(1, TimeUnit.SECONDS));
        assertTrue(executor.isTerminated());
    }
}
