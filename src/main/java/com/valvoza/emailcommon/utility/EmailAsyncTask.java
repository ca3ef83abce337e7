package com.valvoza.emailcommon.utility;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * An AsyncTask whose result goes to onSuccess, or to onCancelled when the task was cancelled.
 * A task started with a Tracker stays listed in it until it ends, so the owner of the tracker can
 * cancel every running task at once.
 */
public abstract class EmailAsyncTask<Params, Progress, Result> {

	/**
	 * Holds the tasks that were created with it and have not ended yet.
	 */
	public static class Tracker {
		private final ArrayList<EmailAsyncTask<?, ?, ?>> mTasks = new ArrayList<EmailAsyncTask<?, ?, ?>>();

		private synchronized void add(EmailAsyncTask<?, ?, ?> task) {
			mTasks.add(task);
		}

		private synchronized void remove(EmailAsyncTask<?, ?, ?> task) {
			mTasks.remove(task);
		}

		/**
		 * Cancels every tracked task, interrupting the ones that are running.
		 */
		public synchronized void cancellAllInterrupt() {
			for (EmailAsyncTask<?, ?, ?> task : mTasks) {
				task.mInnerTask.cancel(true);
			}
			mTasks.clear();
		}

		/**
		 * Cancels the tracked tasks of the same class as the given one, except that task.
		 */
		private synchronized void cancelOthers(EmailAsyncTask<?, ?, ?> current) {
			for (int i = mTasks.size() - 1; i >= 0; i--) {
				EmailAsyncTask<?, ?, ?> task = mTasks.get(i);
				if (task != current && task.getClass() == current.getClass()) {
					task.mInnerTask.cancel(true);
					mTasks.remove(i);
				}
			}
		}
	}

	private static final Executor PARALLEL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
	private static final Executor SERIAL_EXECUTOR = AsyncTask.SERIAL_EXECUTOR;

	private final Tracker mTracker;
	private final InnerTask<Params, Progress, Result> mInnerTask;

	/**
	 * @param tracker the tracker to list this task in, or null.
	 */
	public EmailAsyncTask(Tracker tracker) {
		mTracker = tracker;
		if (mTracker != null) {
			mTracker.add(this);
		}
		mInnerTask = new InnerTask<Params, Progress, Result>(this);
	}

	private static class InnerTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
		private final EmailAsyncTask<Params, Progress, Result> mOwner;

		public InnerTask(EmailAsyncTask<Params, Progress, Result> owner) {
			mOwner = owner;
		}

		@Override
		protected void onPreExecute() {
			mOwner.onPreExecute();
		}

		@Override
		protected Result doInBackground(Params... params) {
			return mOwner.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			mOwner.unregister();
			mOwner.onSuccess(result);
		}

		@Override
		protected void onCancelled(Result result) {
			mOwner.unregister();
			mOwner.onCancelled(result);
		}
	}

	private void unregister() {
		if (mTracker != null) {
			mTracker.remove(this);
		}
	}

	/**
	 * Runs on the calling thread just before the task is queued.
	 */
	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	/**
	 * Runs on the UI thread with the result, unless the task was cancelled.
	 */
	protected void onSuccess(Result result) {
	}

	/**
	 * Runs on the UI thread instead of onSuccess when the task was cancelled.
	 */
	protected void onCancelled(Result result) {
	}

	public final void cancel(boolean mayInterruptIfRunning) {
		mInnerTask.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return mInnerTask.isCancelled();
	}

	/**
	 * Runs the task on the thread pool, alongside other tasks.
	 */
	@SafeVarargs
	public final void executeParallel(Params... params) {
		mInnerTask.executeOnExecutor(PARALLEL_EXECUTOR, params);
	}

	/**
	 * Runs the task after the tasks queued before it with executeSerial have ended.
	 */
	@SafeVarargs
	public final void executeSerial(Params... params) {
		mInnerTask.executeOnExecutor(SERIAL_EXECUTOR, params);
	}

	/**
	 * Cancels the tasks of this task's class still listed in its tracker, then runs this one in
	 * parallel.
	 */
	@SafeVarargs
	public final void cancelPreviousAndExecuteParallel(Params... params) {
		if (mTracker != null) {
			mTracker.cancelOthers(this);
		}
		executeParallel(params);
	}

	public static void runAsyncParallel(Runnable runnable) {
		runAsyncInternal(PARALLEL_EXECUTOR, runnable);
	}

	public static void runAsyncSerial(Runnable runnable) {
		runAsyncInternal(SERIAL_EXECUTOR, runnable);
	}

	private static void runAsyncInternal(Executor executor, final Runnable runnable) {
		EmailAsyncTask<Void, Void, Void> task = new EmailAsyncTask<Void, Void, Void>(null) {
			@Override
			protected Void doInBackground(Void... params) {
				runnable.run();
				return null;
			}
		};
		task.mInnerTask.executeOnExecutor(executor);
	}
}
