/*
 * Wraps a DownloadRunnable in a FutureTask that yields no result. Tasks are ordered by one packed
 * 64-bit priority.
 */
package app.download.tasks;

import java.util.concurrent.FutureTask;

/**
 * A download in the service's priority queue. priority packs the issue priority into the high 32
 * bits and the task's own priority into the low 32 bits; higher values run first.
 */
public class PrioritizedDownloadTask extends FutureTask<Void> implements Comparable<PrioritizedDownloadTask> {
    public final DownloadRunnable runnable;
    public volatile long priority;

    public PrioritizedDownloadTask(DownloadRunnable runnable, long priority) {
        super(runnable, null);
        this.runnable = runnable;
        this.priority = priority;
    }

    /** The issue priority (high half). */
    public int getPriority() {
        return (int) (priority >> 32);
    }

    /** Sets the issue priority (high half), keeping the task's own priority. */
    public void setPriority(int issuePriority) {
        // For example, a priority of 0x0000000200000007 with issuePriority 5 becomes
        // 0x0000000500000007. The mask drops the old high half before the OR.
        priority = ((long) issuePriority) << 32 | (priority & 0xFFFFFFFFL);
    }

    @Override
    public int compareTo(PrioritizedDownloadTask other) {
        // The arguments are swapped, so a higher priority compares as smaller and comes first in
        // an ascending queue.
        return Long.compare(other.priority, priority);
    }
}
