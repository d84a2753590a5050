/*
 * Runs work in the AsyncTask shape on a plain thread: a hook before the work, the work itself on a
 * new thread, then the result posted to the main thread. Each execute call starts its own thread,
 * and there is no cancellation.
 */
package com.alvavex.svenbenny.applib.util

import android.os.Handler
import android.os.Looper

/**
 * Background work in the AsyncTask shape: onPreExecute and onPostExecute run on the main thread,
 * doInBackground on a worker thread.
 */
abstract class CoroutineTask<Params, Progress, Result> {
    /**
     * Bound to the main looper, so onPostExecute runs on the main thread whichever thread calls
     * execute.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    open fun onPreExecute() {}

    abstract fun doInBackground(vararg params: Params): Result?

    open fun onPostExecute(result: Result?) {}

    fun execute(vararg params: Params) {
        // Runs synchronously on the thread that calls execute, before the worker starts.
        onPreExecute()
        Thread {
            val result = doInBackground(*params)
            // A null result is passed on as is.
            mHandler.post { onPostExecute(result) }
        }.start()
    }
}
