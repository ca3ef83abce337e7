package com.valvoza.emailcommon.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tasks run in the background and hand their result to onSuccess on the UI thread; a tracker
 * cancels them, and a cancelled task reports to onCancelled instead.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailAsyncTaskTest {

	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());

	/** Idles the UI thread until the events list has the given size. */
	private void idleUntilEvents(int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (mEvents.size() < count && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertEquals(mEvents.toString(), count, mEvents.size());
	}

	private class BlockingTask extends EmailAsyncTask<String, Void, String> {
		final CountDownLatch mStarted = new CountDownLatch(1);

		BlockingTask(Tracker tracker) {
			super(tracker);
		}

		@Override
		protected String doInBackground(String... params) {
			mStarted.countDown();
			try {
				Thread.sleep(10000);
				return "slept";
			} catch (InterruptedException e) {
				mEvents.add("interrupted " + params[0]);
				return "interrupted";
			}
		}

		@Override
		protected void onSuccess(String result) {
			mEvents.add("success " + result);
		}

		@Override
		protected void onCancelled(String result) {
			mEvents.add("cancelled " + result);
		}
	}

	@Test
	public void runsInBackgroundAndDeliversResultOnUiThread() throws Exception {
		final Thread uiThread = Thread.currentThread();
		new EmailAsyncTask<Long, Void, Long>(new EmailAsyncTask.Tracker()) {
			@Override
			protected Long doInBackground(Long... params) {
				mEvents.add("background " + (Thread.currentThread() != uiThread));
				return params[0] + params[1];
			}

			@Override
			protected void onSuccess(Long result) {
				mEvents.add("success " + result + " " + (Thread.currentThread() == uiThread));
			}
		}.executeParallel(2L, 3L);

		idleUntilEvents(2);
		assertEquals("background true", mEvents.get(0));
		assertEquals("success 5 true", mEvents.get(1));
	}

	@Test
	public void trackerCancelsAndInterruptsRunningTasks() throws Exception {
		EmailAsyncTask.Tracker tracker = new EmailAsyncTask.Tracker();
		BlockingTask task = new BlockingTask(tracker);
		task.executeParallel("a");
		assertTrue(task.mStarted.await(5, TimeUnit.SECONDS));

		tracker.cancellAllInterrupt();

		idleUntilEvents(2);
		assertEquals("interrupted a", mEvents.get(0));
		assertEquals("cancelled interrupted", mEvents.get(1));
		assertTrue(task.isCancelled());
	}

	@Test
	public void cancelPreviousCancelsOnlyEarlierTasksOfTheSameClass() throws Exception {
		EmailAsyncTask.Tracker tracker = new EmailAsyncTask.Tracker();
		BlockingTask first = new BlockingTask(tracker);
		first.executeParallel("first");
		assertTrue(first.mStarted.await(5, TimeUnit.SECONDS));
		EmailAsyncTask<Void, Void, Void> other = new EmailAsyncTask<Void, Void, Void>(tracker) {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		};

		BlockingTask second = new BlockingTask(tracker);
		second.cancelPreviousAndExecuteParallel("second");
		assertTrue(second.mStarted.await(5, TimeUnit.SECONDS));

		idleUntilEvents(2);
		assertEquals("interrupted first", mEvents.get(0));
		assertEquals("cancelled interrupted", mEvents.get(1));
		assertFalse(second.isCancelled());
		assertFalse(other.isCancelled());
		tracker.cancellAllInterrupt();
		assertTrue(second.isCancelled());
		assertTrue(other.isCancelled());
	}

	@Test
	public void runAsyncSerialRunsInOrder() throws Exception {
		final CountDownLatch done = new CountDownLatch(3);
		for (int i = 0; i < 3; i++) {
			final int index = i;
			EmailAsyncTask.runAsyncSerial(new Runnable() {
				@Override
				public void run() {
					mEvents.add("run " + index);
					done.countDown();
				}
			});
		}
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals("[run 0, run 1, run 2]", mEvents.toString());
	}
}
