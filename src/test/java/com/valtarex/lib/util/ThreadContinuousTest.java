package com.valtarex.lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

import org.junit.jupiter.api.Test;

/** Stop, stop-and-wait and suspend as ExecuteCmd's reader and the protocol threads use them. */
class ThreadContinuousTest {

    static class Counter extends ThreadContinuous {
        final AtomicInteger tasks = new AtomicInteger();
        final CountDownLatch cleanedUp = new CountDownLatch(1);

        Counter(long sleepMillis) {
            super(sleepMillis);
        }

        protected void performTask() {
            tasks.incrementAndGet();
        }

        protected void cleanup() {
            cleanedUp.countDown();
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void stopAndWaitEndsALongSleepAtOnce() throws Exception {
        Counter t = new Counter(60000); // KeepAliveThread's interval
        t.start();
        waitFor(() -> t.tasks.get() == 1);
        long start = System.nanoTime();
        t.stopThreadAndWait(8000);
        assertFalse(t.isAlive());
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
        assertEquals(1, t.tasks.get());
    }

    @Test
    void stopAndWaitRefusesANegativeWaitAndTheThreadItself() throws Exception {
        assertThrows(ExceptionInvalidArgument.class, () -> new Counter(5).stopThreadAndWait(-1));

        AtomicReference<Exception> refused = new AtomicReference<>();
        ThreadContinuous self = new ThreadContinuous(5) {
            protected void performTask() {
                try {
                    stopThreadAndWait(100);
                } catch (ExceptionInvalidArgument e) {
                    refused.set(e);
                    stopThread();
                }
            }
        };
        self.start();
        self.join(2000);
        assertFalse(self.isAlive());
        assertNotNull(refused.get());
    }

    @Test
    void suspendedThreadRunsNoTaskUntilResumedAndStillStops() throws Exception {
        Counter t = new Counter(5);
        t.start();
        waitFor(() -> t.tasks.get() >= 1);
        t.suspendThread();
        Thread.sleep(50);
        int n = t.tasks.get();
        Thread.sleep(100);
        assertEquals(n, t.tasks.get());

        t.resumeThread();
        waitFor(() -> t.tasks.get() > n);

        t.suspendThread();
        t.stopThreadAndWait(2000);
        assertFalse(t.isAlive());
        assertEquals(0, t.cleanedUp.getCount());
    }
}
