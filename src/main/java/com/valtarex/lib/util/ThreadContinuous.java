package com.valtarex.lib.util;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

/**
 * A thread that calls performTask() again and again, sleeping the sleep time between two calls,
 * until stopThread() is called; then it calls cleanup() and ends. Stopping is cooperative: a
 * task that is running finishes, a sleeping or suspended thread wakes at once.
 */
public abstract class ThreadContinuous extends Thread
{
    public static boolean stopFlag = false;

    public static boolean alternateFlow = false;

    public static int instanceCount = 0;

    private volatile long sleepTime;

    /**
     * This is volatile so the loop sees a stop without taking the lock. It is still set under the
     * lock, so notifyAll cannot fall between a check and a wait.
     */
    private volatile boolean stopRequested = false;

    private boolean suspended = false;

    private final Object lock = new Object();

    public ThreadContinuous(long sleepTime)
    {
        this.sleepTime = sleepTime;
    }

    protected abstract void performTask();

    protected void cleanup()
    {
    }

    public void run()
    {
        try {
            while (!stopRequested) {
                synchronized (lock) {
                    // A loop rather than an if, so a spurious wakeup keeps the thread suspended
                    // while a stop releases it.
                    while (suspended && !stopRequested)
                        lock.wait();
                }
                // Checked again after waking, so a stop during suspension never runs one more
                // task.
                if (stopRequested)
                    break;
                performTask();
                synchronized (lock) {
                    // A zero or negative sleep time runs tasks back to back. The > 0 test matters
                    // because wait(0) would block until notified.
                    if (sleepTime > 0 && !stopRequested)
                        lock.wait(sleepTime);
                }
            }
        }
        catch (InterruptedException e) {
            // interrupted from outside: end like a stop
        }
        finally {
            // Runs on every exit, including when performTask throws.
            cleanup();
        }
    }

    public void setSleepTime(long sleepTime)
    {
        this.sleepTime = sleepTime;
    }

    public void stopThread()
    {
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
        }
    }

    public void stopThreadAndWait(long millis) throws ExceptionInvalidArgument
    {
        // A negative timeout would make join throw, and a thread joining itself would wait
        // forever. A timeout of 0 waits without limit.
        if (millis < 0 || Thread.currentThread() == this)
            throw new ExceptionInvalidArgument();
        stopThread();
        try {
            join(millis);
        }
        catch (InterruptedException e) {
            // Restores the interrupt status for the caller, and the thread may still be running.
            Thread.currentThread().interrupt();
        }
    }

    public void suspendThread()
    {
        synchronized (lock) {
            // Takes effect before the next task, and a task already running finishes first.
            suspended = true;
        }
    }

    public void resumeThread()
    {
        synchronized (lock) {
            suspended = false;
            lock.notifyAll();
        }
    }
}
