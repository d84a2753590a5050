/*
 * A ThreadPoolExecutor that can hold back task starts. pause sets a flag; each worker checks it in
 * beforeExecute and waits on a condition until resume clears the flag and wakes all waiters. Tasks
 * that are already running are not stopped, and new tasks are still queued while paused.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread pool whose workers wait before starting their next task while it is paused.
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {
    private volatile boolean mPaused;
    private final ReentrantLock mPauseLock = new ReentrantLock();
    private final Condition mUnpaused = mPauseLock.newCondition();

    public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable task) {
        super.beforeExecute(thread, task);
        mPauseLock.lock();
        try {
            // The loop rechecks the flag after each wakeup, which covers spurious wakeups and a
            // pause that returns before the worker continues.
            while (mPaused) {
                mUnpaused.await();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait and restores the thread's interrupt flag; the task then
            // starts even though the pool is paused.
            thread.interrupt();
        } finally {
            mPauseLock.unlock();
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isRunning() {
        return !mPaused;
    }

    public void pause() {
        mPauseLock.lock();
        try {
            mPaused = true;
        } finally {
            mPauseLock.unlock();
        }
    }

    public void resume() {
        mPauseLock.lock();
        try {
            mPaused = false;
            mUnpaused.signalAll();
        } finally {
            mPauseLock.unlock();
        }
    }
}
