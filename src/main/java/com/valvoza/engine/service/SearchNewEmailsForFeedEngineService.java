/*
 * Runs background digestion on a worker thread and coalesces trigger requests, so repeated calls
 * while an intent is still waiting send no extra one. triggerBackgroudDigestionIfNeeded flips a
 * shared static flag from true to false and sends an intent carrying a marker string.
 * onHandleIntent sets the flag back to true, rejects intents without the marker, calls
 * BackgroundDigestionManager, then sleeps before the next queued intent is taken.
 */
package com.valvoza.engine.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class SearchNewEmailsForFeedEngineService extends IntentService {
	private static final String INTENT_VERIFIER_NAME = "INTENT_VERIFIER";
	private static final String INTENT_VERIFIER = "This intent is really sent internall from this class, don't ignore it.";
	private static Logger LOG = Logger.getLogger(SearchNewEmailsForFeedEngineService.class);
	
	private static final long DELAY_BETWEEN_ITERATIONS_MILLIS = 5000;
	
	/**
	 * True means no intent is waiting, so the next trigger may send one.
	 */
	private static volatile AtomicBoolean s_shouldLaunchIntent = new AtomicBoolean(true);
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LOG.info("destroy() - search new emails service destroyed!");
	}
	
	public SearchNewEmailsForFeedEngineService() {
		super("Find New Emails Service");
		
	}
	/**
	 * Runs background digestion only for intents sent by this class;
	 * use the static method triggerBackgroudDigestionIfNeeded instead of sending intents directly.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The flag is reset before any work, so a trigger that arrives during this run queues one
		// more run instead of being dropped.
		s_shouldLaunchIntent.set(true);
		if (!INTENT_VERIFIER.equals(intent.getStringExtra(INTENT_VERIFIER_NAME))) {
			LOG.warn("Intent invoked from outside the class. This is improper use of this class. Use the static method triggerBackgroudDigestionIfNeeded instead. We will not run background digestion.");
			return;
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("onHandleIntent - new task for serach new emails for feeding engine");
		}
		try {
			final Context applicationContext = getApplicationContext();
			BackgroundDigestionManager.getInstance().activateBackgroundDigestion(applicationContext);
		} catch (Exception e) {
			LOG.error("onHandleIntent - fail", e);
		}
		
		// Holds the worker thread for five seconds after each run, so queued runs start at least
		// that far apart.
		SystemClock.sleep(DELAY_BETWEEN_ITERATIONS_MILLIS);
	}
	
	/**
	 * Starts the background service unless an intent is already queued.
	 * @param context - context from which to spawn the intent if needed.
	 */
	public static void triggerBackgroudDigestionIfNeeded(Context context) {
	    // The flag is reset when the queued intent is handled.
		if (s_shouldLaunchIntent.compareAndSet(true, false)) {
			try {
				triggerIntent(context);
			} catch (RuntimeException e) {
				// Restoring the flag when startService throws lets a later trigger try again
				// rather than being blocked for good.
				s_shouldLaunchIntent.set(true);
				throw e;
			}
		} else if (LOG.isTraceEnabled()){
			LOG.trace("triggerBackgroudDigestionIfNeeded - igonring request trigger background digestion because there's already an intent in the queue (we're not losing any information, this is standard flow).");
		}
    }

	private static void triggerIntent(Context context) {
		final Intent msgIntent = new Intent(context, SearchNewEmailsForFeedEngineService.class);
		msgIntent.putExtra(SearchNewEmailsForFeedEngineService.INTENT_VERIFIER_NAME, SearchNewEmailsForFeedEngineService.INTENT_VERIFIER);
		context.startService(msgIntent);
	}   	  



}
