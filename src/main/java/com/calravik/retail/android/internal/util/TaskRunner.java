/*
 * Starts an AsyncTask on the shared pool instead of the default serial executor, and passes the
 * parameters on unchanged.
 */
package com.calravik.retail.android.internal.util;

import android.os.AsyncTask;

public final class TaskRunner {
    /** Runs the task on the shared thread pool, so several tasks may run at once. */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
