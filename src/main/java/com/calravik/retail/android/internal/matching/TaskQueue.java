/*
 * Runs tasks one after another on a background HandlerThread named "plot", which the first
 * enqueueAndStart creates lazily. Callers add tasks to a shared list under that list's lock and
 * post an empty message. The handler then opens a database connection, drains the list, runs each
 * task outside the lock and closes the connection. hasPendingWork combines the running flag with
 * the list to report whether work remains.
 */
package com.calravik.retail.android.internal.matching;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteClosable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calravik.retail.android.internal.service.database.DatabaseProvider;
import com.calravik.retail.android.internal.util.Logger;

import java.util.LinkedList;

public class TaskQueue implements TaskSink {
	/**
	 * Holds the queued tasks and also serves as the lock for every queue access, both in the
	 * enqueue methods and in the handler.
	 */
	private final LinkedList<Task> tasks = new LinkedList<Task>();
	/**
	 * Null until the looper thread is ready; onLooperPrepared sets it from that thread.
	 */
	private Handler handler;
	private HandlerThread thread;
	private final DatabaseProvider dispatcher;
	private final Context context;
	/**
	 * True while the handler drains tasks with the database open.
	 */
	private boolean running = false;

	public TaskQueue(final DatabaseProvider dispatcher, final Context context) {
		this.context = context;
		this.dispatcher = dispatcher;
	}

	public static Handler setHandler(final TaskQueue queue, final Handler handler) {
		queue.handler = handler;
		return handler;
	}

	public static Object getLock(final TaskQueue queue) {
		return queue.tasks;
	}

	public static LinkedList<Task> getTasks(final TaskQueue queue) {
		return queue.tasks;
	}

	public static DatabaseProvider getDispatcher(final TaskQueue queue) {
		return queue.dispatcher;
	}

	/**
	 * Always returns false after clearing the flag.
	 */
	public static boolean clearRunning(final TaskQueue queue) {
		queue.running = false;
		return false;
	}

	public static Context getContext(final TaskQueue queue) {
		return queue.context;
	}

	public static Handler getHandler(final TaskQueue queue) {
		return queue.handler;
	}

	@Override
	public final void enqueueAndStart(final Task task) {
		synchronized(this.tasks) {
			// Creating the thread under the list lock keeps two concurrent callers from each
			// starting one.
			startThread();
			this.tasks.add(task);
		}
		notifyHandler();
	}

	private void startThread() {
		if(this.thread != null) {
			return;
		}
		this.thread = new LooperThread();
		this.thread.start();
	}

	/*
		Checks if there is still work to do.
	 */
	@Override
	public final boolean hasPendingWork() {
		return this.running || this.tasks.isEmpty() == false;
	}

	@Override
	public final void enqueue(final Task task) {
		synchronized(this.tasks) {
			this.tasks.add(task);
		}

		// Does not create the thread, so if none exists yet the task waits until an
		// enqueueAndStart starts one.
		notifyHandler();
	}

	public final class LooperThread extends HandlerThread {
		public LooperThread() {
			super("plot");
		}

		@SuppressLint("HandlerLeak")
		@Override
		public final void onLooperPrepared() {
			TaskQueue.setHandler(TaskQueue.this, new Handler() {
				@Override
				public final void handleMessage(final Message msg) {
					// getLock returns the tasks list, the same monitor that enqueue
					// synchronizes on.
					synchronized(TaskQueue.getLock(TaskQueue.this)) {
						// A batch can produce several messages, and a later one finds the list
						// already drained and returns without opening the database.
						if(TaskQueue.getTasks(TaskQueue.this).isEmpty()) {
							return;
						}
					}

					try {
						// Runs all queued tasks while one database connection is open.
						SQLiteClosable db = null;
						try {
							db = TaskQueue.getDispatcher(TaskQueue.this).openDatabase();
							running = true;
							while(true) {
								final Task task;
								// Each task is taken from the list under the lock but runs outside
								// it, so enqueuing from a task or another thread is not held up by
								// a running task.
								synchronized(TaskQueue.getLock(TaskQueue.this)) {
									if(TaskQueue.getTasks(TaskQueue.this).isEmpty()) {
										break;
									} else {
										task = TaskQueue.getTasks(TaskQueue.this).removeFirst();
									}
								}

								// If a task throws, the loop stops, the finally block still closes
								// the database, and the remaining tasks wait for the next message.
								task.execute();
							}
						} finally {
							try {
								if(db != null) {
									db.close();
									// running is cleared only when a database was opened and then
									// closed without an exception.
									clearRunning(TaskQueue.this);
								}
							} catch(final Exception e) {
								Logger.log(getContext(TaskQueue.this), "Plot/BasicDatabaseInitializationService", "Failed to close DB connection", e);
							}
						}
					} catch(final Throwable e) {
						Logger.log(getContext(TaskQueue.this), "Plot/BasicDatabaseInitializationService", "Unhandled exception in onPostExecute", e);
					}
				}
			});

			// Drains any tasks queued before the handler existed, since notifyHandler posts
			// nothing while the handler is null.
			getHandler(TaskQueue.this).sendEmptyMessage(0);
		}
	}

	private void notifyHandler() {
		// Before the looper is ready no message is posted; onLooperPrepared sends one instead.
		if(this.handler != null) {
			this.handler.sendEmptyMessage(0);
		}
	}
}
