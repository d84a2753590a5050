/*
 * Queue contract for background tasks. enqueue adds a task without starting it, while the default
 * execute and dispatch both add and start; hasPendingTasks forwards to hasPendingWork.
 */
package com.calravik.retail.android.internal.matching;

/** Runs tasks one after another in the background. */
public interface TaskSink {
    void enqueueAndStart(Task task);

    void enqueue(Task task);

    boolean hasPendingWork();

    default void execute(Task task) {
        enqueueAndStart(task);
    }

    default void dispatch(Task task) {
        enqueueAndStart(task);
    }

    default boolean hasPendingTasks() {
        return hasPendingWork();
    }
}
