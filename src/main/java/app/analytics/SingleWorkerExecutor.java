/*
 * Runs queued tasks on at most one worker thread, which exits after thirty seconds without work.
 */
package app.analytics;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SingleWorkerExecutor extends ThreadPoolExecutor {
    public SingleWorkerExecutor(BlockingQueue queue) {
        super(0, 1, 30L, TimeUnit.SECONDS, queue);
    }
}
