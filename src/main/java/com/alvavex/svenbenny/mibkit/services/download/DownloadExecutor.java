/*
 * Runs download tasks one at a time on a single worker thread and keeps track of which task is
 * running. beforeExecute adds each task to activeTasks and afterExecute removes it. This lets the
 * find methods look for a matching metadata or vertical download, first among running tasks and
 * then among queued ones. After each task, afterExecute checks its outcome, reports a cancellation
 * to the owning service, checks the connection and may notify queueCompleteListener. Every
 * submitted runnable must be a PrioritizedDownloadTask, because both hooks and the queue scans
 * cast to that type.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.PausableThreadPoolExecutor;

import app.download.tasks.DownloadRunnable;
import app.download.tasks.MetadataDownloadRunnable;
import app.download.tasks.PrioritizedDownloadTask;
import app.download.tasks.VerticalDownloadRunnable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class DownloadExecutor extends PausableThreadPoolExecutor {

    public final MIBDownloadService service;
    /**
     * Optional; when null, afterExecute skips the completion notice.
     */
    public OnQueueComplete queueCompleteListener;
    /**
     * The collection of tasks that are currently running.
     */
    public ConcurrentLinkedQueue<PrioritizedDownloadTask> activeTasks;

    public DownloadExecutor(MIBDownloadService service, BlockingQueue<Runnable> workQueue) {
        // Core and maximum pool size are both 1, so a queued task waits until the one running task
        // ends. The queue passed in decides the order in which waiting tasks are taken.
        super(1, 1, 0L, TimeUnit.SECONDS, workQueue);
        this.service = service;
        activeTasks = new ConcurrentLinkedQueue<>();
    }

    /**
     * Returns the first task whose runnable is a MetadataDownloadRunnable for issueUrl, or null if
     * none matches. Running tasks are checked before queued ones. issueUrl must be non-null
     * because equals is called on it.
     */
    public final PrioritizedDownloadTask findMetadataTask(String issueUrl) {
        for (PrioritizedDownloadTask task : activeTasks) {
            DownloadRunnable runnable = task.runnable;
            if (MetadataDownloadRunnable.class.isInstance(runnable) && issueUrl.equals(runnable.issueUrl)) {
                return task;
            }
        }
        // Any queued entry that is not a PrioritizedDownloadTask makes this cast throw
        // ClassCastException.
        for (Runnable runnable : getQueue()) {
            PrioritizedDownloadTask task = (PrioritizedDownloadTask) runnable;
            DownloadRunnable downloadRunnable = task.runnable;
            if (MetadataDownloadRunnable.class.isInstance(downloadRunnable) && issueUrl.equals(downloadRunnable.issueUrl)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Uses the same two-stage search as findMetadataTask, but a match needs both issueUrl and
     * verticalKey to equal the VerticalDownloadRunnable's fields. Both arguments must be non-null.
     */
    public final PrioritizedDownloadTask findVerticalTask(String issueUrl, String verticalKey) {
        for (PrioritizedDownloadTask task : activeTasks) {
            DownloadRunnable downloadRunnable = task.runnable;
            if (VerticalDownloadRunnable.class.isInstance(downloadRunnable)) {
                VerticalDownloadRunnable runnable = (VerticalDownloadRunnable) downloadRunnable;
                if (issueUrl.equals(runnable.issueUrl) && verticalKey.equals(runnable.verticalKey)) {
                    return task;
                }
            }
        }
        for (Runnable runnable : getQueue()) {
            PrioritizedDownloadTask task = (PrioritizedDownloadTask) runnable;
            if (VerticalDownloadRunnable.class.isInstance(task.runnable)) {
                VerticalDownloadRunnable verticalRunnable = (VerticalDownloadRunnable) task.runnable;
                if (issueUrl.equals(verticalRunnable.issueUrl) && verticalKey.equals(verticalRunnable.verticalKey)) {
                    return task;
                }
            }
        }
        return null;
    }

    @Override
    public final void afterExecute(Runnable task, Throwable throwable) {
        super.afterExecute(task, throwable);
        if (!(task instanceof PrioritizedDownloadTask)) {
            throw new IllegalArgumentException();
        }

        // The task is removed before the outcome checks, so the listener test below sees it as no
        // longer active.
        activeTasks.remove(task);

        PrioritizedDownloadTask completedTask = (PrioritizedDownloadTask) task;
        try {
            // The task has already finished here, so get does not wait; it only rethrows the
            // stored failure or cancellation.
            completedTask.get();
        } catch (InterruptedException e) {
            LogUtils.e("DownloadExecutor", "Execution was interrupted", e);
        } catch (ExecutionException e) {
            LogUtils.e("DownloadExecutor", "Execution failed", e);
        } catch (CancellationException e) {
            // A cancelled task is reported to the service as failed, with reason code 4.
            service.failDownloadFutureTask(completedTask, 4);
        } finally {
            // This runs whatever the outcome, so the connection is checked after every task.
            if (!service.isConnectionAvailable()) {
                service.setConnectionAvailable(false);
                service.onDisconnected();
            }
        }

        // notify the listener unless queued tasks are waiting while no task is active
        if (null != queueCompleteListener && !hasQueuedTasksOnly()) {
            // With a single worker nothing else is active at this point, so the call happens only
            // once the queue is empty. For example, with two tasks queued, finishing the first
            // leaves one waiting and skips the call; finishing the second makes it.
            queueCompleteListener.onQueueComplete();
        }


    }

    @Override
    public final void beforeExecute(Thread thread, Runnable task) {
        // If this hook throws, the pool does not run the task.
        if (!(task instanceof PrioritizedDownloadTask)) {
            throw new IllegalArgumentException();
        }

        // The task is registered before its run begins, so the find methods see it as soon as it
        // leaves the queue.
        activeTasks.add((PrioritizedDownloadTask) task);
        super.beforeExecute(thread, task);
    }

    /**
     * Check whether tasks are waiting in the queue while no task is active.
     *
     * @return true if the queue holds tasks and no task is active, otherwise false
     */
    public final boolean hasQueuedTasksOnly() {
        return !getQueue().isEmpty() && activeTasks.isEmpty();
    }

    /**
     * The callback interface that notifies the download manager when the executor has completed its tasks.
     */
    public interface OnQueueComplete {
        /**
         * Called after a task has finished, unless queued tasks are waiting while no task is active.
         */
        void onQueueComplete();
    }
}
