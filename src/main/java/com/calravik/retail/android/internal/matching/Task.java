/*
 * A Runnable for the task queue; execute only forwards to run.
 */
package com.calravik.retail.android.internal.matching;

/** A piece of work for the SDK's task queue. */
public interface Task extends Runnable {
    default void execute() {
        run();
    }
}
