// Stand-in for com.coolerfall.download (not served by any registry): a small download manager
// over OkHttp. Requests run on a thread pool by priority, are retried on failure and report to
// their callback on the main thread; files go to the app's external Downloads folder.
package com.coolerfall.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DownloadManager {
    private final Context context;
    private final OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final AtomicInteger sequence = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());

    public DownloadManager(Context context, OkHttpClient client) {
        this.context = context.getApplicationContext();
        this.client = client;
        executor.allowCoreThreadTimeOut(true);
    }

    /** Queues the request and returns its download id. */
    public int add(DownloadRequest request) {
        Task task = new Task(nextId.getAndIncrement(), request);
        tasks.put(task.id, task);
        executor.execute(task);
        return task.id;
    }

    public boolean isDownloading(int downloadId) {
        return tasks.containsKey(downloadId);
    }

    public void cancel(int downloadId) {
        Task task = tasks.remove(downloadId);
        if (task != null) {
            task.canceled = true;
            executor.remove(task);
            Call call = task.call;
            if (call != null) {
                call.cancel();
            }
        }
    }

    private final class Task implements Runnable, Comparable<Task> {
        final int id;
        final int order = sequence.getAndIncrement();
        final DownloadRequest request;
        volatile boolean canceled;
        volatile Call call;

        Task(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }

        @Override
        public int compareTo(Task other) {
            int cmp = other.request.priority.compareTo(request.priority);
            return cmp != 0 ? cmp : Integer.compare(order, other.order);
        }

        @Override
        public void run() {
            DownloadCallback callback = request.callback;
            // Each download is written to a file named .coolerfall_ plus its id in the app's
            // external Downloads folder. This differs from the library, where the request sets the
            // destination file path; the path is only returned through onSuccess.
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ".coolerfall_" + id);
            int status = 0;
            String error = null;
            for (int attempt = 0; attempt <= request.retryTime && !canceled; attempt++) {
                if (attempt > 0) {
                    post(() -> callback.onRetry(id));
                    try {
                        Thread.sleep(request.retryIntervalMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                call = client.newCall(new Request.Builder().url(request.url).build());
                try (Response response = call.execute()) {
                    status = response.code();
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        error = response.message();
                        continue;
                    }
                    final long total = body.contentLength();
                    post(() -> callback.onStart(id, total));
                    long written = 0;
                    long lastReport = 0;
                    file.getParentFile().mkdirs();
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                            written += n;
                            long now = System.currentTimeMillis();
                            if (now - lastReport >= request.progressIntervalMillis) {
                                lastReport = now;
                                final long done = written;
                                post(() -> callback.onProgress(id, done, total));
                            }
                        }
                    }
                    final long done = written;
                    post(() -> callback.onProgress(id, done, total));
                    if (tasks.remove(id) != null) {
                        post(() -> callback.onSuccess(id, file.getAbsolutePath()));
                    }
                    return;
                } catch (IOException e) {
                    error = e.getMessage();
                }
            }
            file.delete();
            if (tasks.remove(id) != null) {
                final int code = status;
                final String message = error;
                post(() -> callback.onFailure(id, code, message));
            }
        }

        private void post(Runnable runnable) {
            if (!canceled && request.callback != null) {
                mainHandler.post(runnable);
            }
        }
    }
}
