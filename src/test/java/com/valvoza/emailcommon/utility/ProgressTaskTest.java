package com.valvoza.emailcommon.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A progress task shows its dialog while it runs; the dialog goes away at the end, and only a
 * task that was not cancelled calls onSuccessTask.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressTaskTest {

	private String mResult;

	private class Task extends ProgressTask<Void, Void, String> {
		final CountDownLatch mRelease = new CountDownLatch(1);
		volatile boolean mEnded;

		Task(Activity activity, EmailAsyncTask.Tracker tracker) {
			super(activity, tracker);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				mRelease.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// cancelled
			}
			return "done";
		}

		@Override
		protected void onCancelled(String result) {
			super.onCancelled(result);
			mEnded = true;
		}

		@Override
		public void onSuccessTask(String result) {
			mResult = result;
			mEnded = true;
		}
	}

	private void idleUntilEnded(Task task) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!task.mEnded && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(task.mEnded);
	}

	@Test
	public void dialogShowsWhileRunningThenSuccessIsDelivered() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Task task = new Task(activity, null);
		task.executeParallel();

		Dialog shown = ShadowDialog.getLatestDialog();
		assertNotNull(shown);
		assertTrue(shown.isShowing());

		task.mRelease.countDown();
		idleUntilEnded(task);
		assertFalse(shown.isShowing());
		assertEquals("done", mResult);
	}

	@Test
	public void cancelledTaskDismissesDialogWithoutSuccess() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EmailAsyncTask.Tracker tracker = new EmailAsyncTask.Tracker();
		Task task = new Task(activity, tracker);
		task.executeParallel();
		Dialog shown = ShadowDialog.getLatestDialog();

		tracker.cancellAllInterrupt();
		idleUntilEnded(task);
		assertFalse(shown.isShowing());
		assertNull(mResult);
	}
}
