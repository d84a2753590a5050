/*
 * Each run starts a new thread for one request. The result is made on that thread and read only
 * inside the runnable posted to the handler.
 */
package com.calravik.retail.android.internal.service.http;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the request on a worker thread and hands the result to the callback on the handler's
 * looper.
 */
public final class RequestRunnable implements Runnable {
    private final HttpRequestExecutor executor;
    private final HttpRequest request;
    private final ResponseCallback callback;
    private final Handler handler;

    public RequestRunnable(HttpRequestExecutor executor, HttpRequest request, ResponseCallback callback, Handler handler, Looper looper) {
        this.executor = executor;
        this.request = request;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void run() {
        // A new thread per run, so running the same instance twice sends the request twice.
        new Thread("plot-http") {
            @Override
            public void run() {
                // The result is read only after it has been posted, so success, data and error all
                // come from the same finished call.
                final HttpRequestExecutor.HttpResult result = HttpRequestExecutor.run(executor, request);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success the response must be present, because get is called on it. On
                        // failure both values are passed on as optionals.
                        if (result.success) {
                            callback.onResponse(result.data.get());
                        } else {
                            callback.onFailure(result.data, result.error);
                        }
                    }
                });
            }
        }.start();
    }
}
