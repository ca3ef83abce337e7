/*
 * Sends screen views, events and metric events to Google Analytics through one of two trackers,
 * and stamps every hit with custom dimensions read from Preferences at the moment it is built. The
 * constructor picks the main tracker (the default one or the background ID) and also fetches a
 * separate TTS tracker. Names found in sReportsTTSList are routed to the TTS tracker and all other
 * names go to the main one. The event methods drop categories found in sReportsBlackList before
 * building anything. The short sendReport overloads all lead into the four-argument form, so the
 * same filtering and routing apply to them, and the map overloads send one event per entry.
 */
package com.valvoza.emailcommon.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Strings;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.R;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

class GoogleAnalyticsUtility{

	private static final Logger LOG = Logger.getLogger(GoogleAnalyticsUtility.class);
	
	/**
	 * Action used when a report carries a single parameter value, which is sent as the label.
	 */
	private static final String DEFAULT_PARAM = "PARAM";
	/**
	 * Each of these numbers is the slot index passed to setCustomDimension, and all seven slots
	 * are set on every hit built here.
	 */
	private static final int DISTRIBUTOR_DIMENSION_ID = 1;
	private static final int USER_ECOMMERCE_TYPE_DIMENSION_ID = 2;
	private static final int USER_ECOMMERCE_VENDOR_DIMENSION_ID = 3;
	private static final int SESSION_ECOMMERCE_TYPE_DIMENSION_ID = 4;
	private static final int SESSION_ECOMMERCE_VENDOR_DIMENSION_ID = 5;
	private static final int USER_BOOK_APROVED_MAIL_VOLUME = 6;
	private static final int USER_BOOK_SYNC_STATUS = 7;
	/**
	 * Exact-match category names. An event whose category is listed here is dropped by sendReport
	 * and sendMetricsReport, but screen reports are not filtered.
	 */
	private static final Set<String> sReportsBlackList;
	/**
	 * Exact names checked against a screen name or event category to send that hit to mTTSTracker
	 * instead of mTracker.
	 */
	private static final Set<String> sReportsTTSList;
	private Tracker mTracker;
	private Tracker mTTSTracker;
	private final Context mContext;
	private final Preferences mPrefs;
	
	static {
	    sReportsBlackList = new HashSet<String>();
	    sReportsBlackList.add("INST_7.5_account_created_GEN");
	    sReportsBlackList.add("daily_report_GEN");
	    sReportsBlackList.add("INST_3_account_setup_credentials_SCR_PAR");
	    sReportsBlackList.add("INST_0.1_user_eccomerce_type_info_GEN");
	    
	    sReportsTTSList = new HashSet<String>();
	    sReportsTTSList.add("tts_main_SCR");
	    sReportsTTSList.add("tts_eula_SCR");
	}
	
	GoogleAnalyticsUtility(Context aContext){
		this(aContext, false);
	}
	
	/**
	 * When useBackgeoundProperty is true, the main tracker is fetched with the ID from
	 * R.string.google_background_report. Otherwise the manager's default tracker is used. The TTS
	 * tracker is fetched in both cases.
	 */
	GoogleAnalyticsUtility(Context aContext, boolean useBackgeoundProperty){
		mContext = aContext;
		mPrefs = Preferences.getPreferences(mContext);
		
		if (!useBackgeoundProperty) {
			mTracker = GoogleAnalyticsTrackerManager.getInstance().getTracker(aContext);
		} else {
			String backgroundId = aContext.getString(R.string.google_background_report);
			mTracker = GoogleAnalyticsTrackerManager.getInstance().getTracker(aContext, backgroundId);
		}
		
		String ttsId = aContext.getString(R.string.google_tts_report);
		mTTSTracker = GoogleAnalyticsTrackerManager.getInstance().getTracker(aContext, ttsId);
	}

	void onStartSession(Activity activity) {
	}

	static void onStopSession(Activity activity) {
	}
	
	/**
	 * Routing uses the exact name: "tts_main_SCR" goes to the TTS tracker and any other ID goes to
	 * the main tracker.
	 */
	void sendScreenReport(String reportId){
		Tracker currTracker;
		if (sReportsTTSList.contains(reportId)) {
			currTracker = mTTSTracker;
		} else {
			currTracker = mTracker;
		}
		
		currTracker.setScreenName(reportId); // changes the "current" screen, so that the next hit works
		currTracker.send(createInitializedViewBuilder().build());
	}
	
	void sendReport(String category, String action, String label) {
		sendReport(category, action, label, null);
	}
	
	void sendReport(String category, String action, Long value) {
		sendReport(category, action, null, value);
	}
	
	/**
	 * The category serves as the report ID for both the blacklist and the TTS routing. For
	 * example, "daily_report_GEN" returns without sending, and "tts_eula_SCR" goes to mTTSTracker.
	 */
	void sendReport(String category, String action, String label, Long value) {
		if (sReportsBlackList.contains(category)) {
			return;
		}
		HitBuilders.EventBuilder eventBuilder = getInitilizedEventbuilder(category, action,
				label, value);
		if (sReportsTTSList.contains(category)) {
			mTTSTracker.send(eventBuilder.build());
		} else {
			mTracker.send(eventBuilder.build());
		}
	}
	
	void sendMetricsReport(String category,
										String action,
										ReportConstants.CustomMetrics customMetrics,
										int metreicsValue){
		if (sReportsBlackList.contains(category)) {
			return;
		}
		// The metric value is sent twice, once as the event value and once as the custom metric.
		// For example, a metric with ordinal 2 and value 5 gives event value 5 and custom metric 3
		// set to 5.
		HitBuilders.EventBuilder eventBuilder = getInitilizedEventbuilder(category, action,
				null, Long.valueOf(metreicsValue));
		// Custom metric indices start at 1.
		eventBuilder.setCustomMetric(customMetrics.ordinal()+1,  metreicsValue);
		
		if (sReportsTTSList.contains(category)) {
			mTTSTracker.send(eventBuilder.build());
		} else {
			mTracker.send(eventBuilder.build());
		}
	}

	
	/**
	 * Starts from the dimension-stamped builder and always sets category and action. A null or
	 * empty label and a null value are left unset rather than sent as blanks.
	 */
	private HitBuilders.EventBuilder getInitilizedEventbuilder(String category,
												   String action,
												   String label,
												   Long value){
		HitBuilders.EventBuilder eventBuilder = createInitializedEventBuilder();
		eventBuilder.setCategory(category);
		eventBuilder.setAction(action);
		if(!Strings.isNullOrEmpty(label)){
			eventBuilder.setLabel(label);
		}
		if(value != null){
			eventBuilder.setValue(value);
		}
		
		return eventBuilder;
	}
				
	
	/**
	 * Sends an event with only a category; action, label and value are all null.
	 */
	void sendReport(String reportId){
		sendReport(reportId, null, null, null);
	}
	
	/**
	 * Example: sendReport("x", "abc") becomes category "x", action "PARAM" and label "abc".
	 */
	void sendReport(String reportId, String paramValue){
		sendReport(reportId, DEFAULT_PARAM, paramValue);
	}
	
	/**
	 * Each entry becomes its own event, with the key as action and the value as label. A map of
	 * three pairs sends three hits in the map's iteration order, and an empty map sends nothing.
	 */
	void sendReport(String reportId, Map<String, String> map){
		if(map == null){
			throw new NullPointerException("map parameter can't be null");
		}
		
		for (Map.Entry<String, String> entry : map.entrySet()) {
			sendReport(reportId, entry.getKey(), entry.getValue());
		}
	}

    /**
     * Works like the String map form, except that each value is sent as the numeric event value.
     */
    void sendReport(String reportId, Map<String, Long> map, boolean shouldUseStringValues){
        if(map == null){
            throw new NullPointerException("map parameter can't be null");
        }

        for (Map.Entry<String, Long> entry : map.entrySet()) {
            sendReport(reportId, entry.getKey(), entry.getValue());
        }
    }

	/**
	 * This only acts when the launching intent has data. Campaign parameters come from the whole
	 * URI, and any failure is logged at debug and swallowed.
	 */
	void sendInstallStatsIfNeeded(Activity activity){
		 Intent intent = activity.getIntent();
		 
		 Uri uri = intent.getData();
		 
		 if (uri == null)
		    return;
		    
		 try {

			 // Campaign fields are parsed from the full URI string and sent with an app view,
			 // always on the main tracker.
			 mTracker.send(createInitializedViewBuilder().setCampaignParamsFromUrl(uri.toString()).build());
	     } catch (Exception ex) {
	    	 if (LOG.isDebugEnabled()) {
	    		 LOG.debug("Failed to parse refferrer map from uri. Probably not google play store URI");
	    	 }
	     }
		 
	}
	
	/**
	 * Reads every dimension from Preferences on each call. Dimensions 4 and 5 get the same
	 * commerce type and vendor values as 2 and 3. A null from any getter throws here, through
	 * toString() or name(), before a hit is sent.
	 */
	private HitBuilders.AppViewBuilder createInitializedViewBuilder(){
		HitBuilders.AppViewBuilder eventBuilder = new HitBuilders.AppViewBuilder();
		eventBuilder.setCustomDimension(DISTRIBUTOR_DIMENSION_ID, mPrefs.getDistributorId());
		eventBuilder.setCustomDimension(USER_ECOMMERCE_TYPE_DIMENSION_ID,
				mPrefs.getUserCommerceType().toString());
		eventBuilder.setCustomDimension(USER_ECOMMERCE_VENDOR_DIMENSION_ID,
				mPrefs.getUserCommerceVendor().toString());
		eventBuilder.setCustomDimension(SESSION_ECOMMERCE_TYPE_DIMENSION_ID,
				mPrefs.getUserCommerceType().toString());
		eventBuilder.setCustomDimension(SESSION_ECOMMERCE_VENDOR_DIMENSION_ID,
				mPrefs.getUserCommerceVendor().toString());
		eventBuilder.setCustomDimension(USER_BOOK_APROVED_MAIL_VOLUME, mPrefs.getUserBookApprovedVolume().name());
		eventBuilder.setCustomDimension(USER_BOOK_SYNC_STATUS, mPrefs.getBookSyncStatus().name());
		return eventBuilder;
	}
	
	/**
	 * Sets the same seven dimensions as createInitializedViewBuilder, so the two must change
	 * together for screens and events to carry matching values.
	 */
	private HitBuilders.EventBuilder createInitializedEventBuilder(){
		HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
		eventBuilder.setCustomDimension(DISTRIBUTOR_DIMENSION_ID, mPrefs.getDistributorId());
		eventBuilder.setCustomDimension(USER_ECOMMERCE_TYPE_DIMENSION_ID,
				mPrefs.getUserCommerceType().toString());
		eventBuilder.setCustomDimension(USER_ECOMMERCE_VENDOR_DIMENSION_ID,
				mPrefs.getUserCommerceVendor().toString());
		eventBuilder.setCustomDimension(SESSION_ECOMMERCE_TYPE_DIMENSION_ID,
				mPrefs.getUserCommerceType().toString());
		eventBuilder.setCustomDimension(SESSION_ECOMMERCE_VENDOR_DIMENSION_ID,
				mPrefs.getUserCommerceVendor().toString());
		eventBuilder.setCustomDimension(USER_BOOK_APROVED_MAIL_VOLUME, mPrefs.getUserBookApprovedVolume().name());
		eventBuilder.setCustomDimension(USER_BOOK_SYNC_STATUS, mPrefs.getBookSyncStatus().name());
		return eventBuilder;
	}
}
