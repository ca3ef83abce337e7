package com.valvoza.emailcommon.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A trigger calls its callback with its id and interval once the interval has passed; a new
 * trigger replaces the current one, and a pending one starts after it.
 */
public class TimeoutTriggerTest {

	private final List<String> mFired = Collections.synchronizedList(new ArrayList<String>());

	private TimeoutTrigger createTrigger(final CountDownLatch latch) {
		return TimeoutTrigger.createAndStartTimeoutTrigger(new IIntLongCallbale() {
			@Override
			public void run(int triggerId, long timeout) {
				mFired.add(triggerId + ":" + timeout);
				latch.countDown();
			}
		});
	}

	@Test
	public void firesWithItsIdAfterTheInterval() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		TimeoutTrigger trigger = createTrigger(latch);
		long start = System.currentTimeMillis();
		trigger.startTrigger(7, 100);

		assertTrue(latch.await(5, TimeUnit.SECONDS));
		assertTrue(System.currentTimeMillis() - start >= 100);
		assertEquals("[7:100]", mFired.toString());
		trigger.closeWithoutFiringCurrentTrigger();
	}

	@Test
	public void newTriggerReplacesCurrentAndPendingRunsAfterIt() throws Exception {
		CountDownLatch latch = new CountDownLatch(2);
		TimeoutTrigger trigger = createTrigger(latch);
		trigger.startTrigger(1, 5000);
		trigger.startTrigger(2, 50);
		trigger.startTriggerAfterCurrentTriggerExpires(3, 50);

		assertTrue(latch.await(5, TimeUnit.SECONDS));
		assertEquals("[2:50, 3:50]", mFired.toString());
		trigger.closeWithoutFiringCurrentTrigger();
	}

	@Test
	public void closeAndFireFiresAtOnceWithZeroInterval() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		TimeoutTrigger trigger = createTrigger(latch);
		trigger.startTrigger(4, 60000);
		Thread.sleep(50); // the worker is waiting for the trigger
		trigger.closeAndFireCurrentTriggerImmediately();

		assertTrue(latch.await(5, TimeUnit.SECONDS));
		assertEquals("[4:0]", mFired.toString());
	}

	@Test
	public void restartableTriggerRunsOnlyTheLastTask() throws Exception {
		final CountDownLatch latch = new CountDownLatch(1);
		RestartableThreadTimeoutTrigger trigger = new RestartableThreadTimeoutTrigger();
		trigger.startTrigger(new Runnable() {
			@Override
			public void run() {
				mFired.add("first");
			}
		}, 50);
		trigger.startTrigger(new Runnable() {
			@Override
			public void run() {
				mFired.add("second");
				latch.countDown();
			}
		}, 100);

		assertTrue(latch.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		assertEquals("[second]", mFired.toString());
	}
}
