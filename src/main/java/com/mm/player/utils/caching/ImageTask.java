/*
 * Runs one piece of image work once. executeOnExecutor moves the task from PENDING to RUNNING and
 * hands doInBackground to an executor thread, which records itself in worker while it runs. When
 * doInBackground returns, the result is posted to the main looper, where the status becomes
 * FINISHED and the cancelled flag picks the callback. cancel can come from any thread: it only
 * sets the flag and may interrupt the recorded worker.
 */
package com.mm.player.utils.caching;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Background task for the image loader: doInBackground runs on TASK_EXECUTOR (or the given
 * executor), then handleResult or, once cancelled, handleCancel runs on the main thread.
 */
public abstract class ImageTask<Params, Progress, Result> {

	public enum TaskStatus {
		PENDING, RUNNING, FINISHED
	}

	/**
	 * Daemon threads keep an idle pool from holding the JVM open. A cached pool creates threads on
	 * demand and reuses idle ones.
	 */
	public static final ExecutorService TASK_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageTask");
			thread.setDaemon(true);
			return thread;
		}
	});

	private volatile TaskStatus status = TaskStatus.PENDING;
	private volatile boolean cancelled = false;
	private volatile Thread worker;

	protected abstract Result doInBackground(Params... params);

	protected void handleResult(Result result) {
	}

	protected void handleCancel(Result result) {
	}

	@SafeVarargs
	public final ImageTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
		// A task is single-use: any second call throws, whatever the first call's outcome.
		if (status != TaskStatus.PENDING)
			throw new IllegalStateException("Task already " + status);
		status = TaskStatus.RUNNING;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				worker = Thread.currentThread();
				final Result result;
				try {
					result = doInBackground(params);
				} finally {
					worker = null;
					// Clearing worker first and then the interrupt status stops a late cancel from
					// leaving the pooled thread interrupted for the next task.
					Thread.interrupted();
				}
				// If doInBackground throws, the finally block still runs but nothing is posted, so
				// the status stays RUNNING and neither callback is called.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						status = TaskStatus.FINISHED;
						if (cancelled)
							handleCancel(result);
						else
							handleResult(result);
					}
				});
			}
		});
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		Thread thread = worker;
		if (mayInterruptIfRunning && thread != null)
			thread.interrupt();
		// Always returns true, even after the task finished. The callback choice changes only if
		// the flag is set before the posted main-thread runnable runs.
		return true;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final TaskStatus getStatus() {
		return status;
	}
}
