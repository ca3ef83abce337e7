/*
 * Process-wide cache of Google Analytics trackers keyed by id. The "Main" id builds a tracker from
 * an XML configuration chosen by the tablet flag, with advertising-id collection on. Any other id
 * is passed to newTracker as a tracking id. All access is synchronized on the singleton, so each
 * id gets exactly one tracker.
 */
package com.valvoza.emailcommon.report;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.valvoza.emailcommon.R;

import java.util.HashMap;

class GoogleAnalyticsTrackerManager {
	private static final String MAIN_TRACKER_ID = "Main";
	/**
	 * Trackers are never removed, so each id keeps its first tracker for the life of the
	 * singleton.
	 */
	private HashMap<String, Tracker> mTrackers = new HashMap<String, Tracker>();
	private static GoogleAnalyticsTrackerManager sInstance;

	private GoogleAnalyticsTrackerManager() {

	}

	/**
	 * The instance is created lazily on first call, and the method is synchronized so concurrent
	 * first calls share one instance.
	 */
	public static synchronized GoogleAnalyticsTrackerManager getInstance() {
		if ( sInstance == null )
		{
			sInstance = new GoogleAnalyticsTrackerManager();
		}
		return sInstance;
	}

	public Tracker getTracker(Context context) {
		synchronized (this) {
			return getTracker(context,MAIN_TRACKER_ID);
		}

	}

	/**
	 * The tracker is created only on the first request for an id, and later calls return the
	 * cached one, even with a different context.
	 */
	public synchronized Tracker getTracker(Context context, String trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			// The application context is used for the analytics instance so that the cached
			// trackers do not hold the caller's shorter-lived context.
			Context appContext = context.getApplicationContext();
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
			analytics.getLogger().setLogLevel(3);
			Tracker t = null;
			
			if ( trackerId.equals(MAIN_TRACKER_ID) )
			{
				// The tablet flag is read from the caller's context resources and selects the
				// 600dp analytics configuration.
				boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
				if (isTablet)
				{
					t = analytics.newTracker(R.xml.analytics600dp);
				}
				else
				{
					t = analytics.newTracker(R.xml.analytics);
				}
				
				t.enableAdvertisingIdCollection(true);
			}
			else
			{
				t = analytics.newTracker(trackerId);
			}
			mTrackers.put(trackerId, t);
		}

		return mTrackers.get(trackerId);
	}
}
