/*
 * Relays an activity's session lifecycle and events to several analytics services. Start and stop
 * calls fan out to static per-service helpers, a helper instance held in a field, and an
 * AnalyticsManager built from the base report id. Every logEvent, logTimedEvent and logError call
 * is passed straight to that AnalyticsManager. onStartSession reports nothing unless a user id was
 * given, and onStartMainSession runs it and then adds install stats and two more services.
 */
package com.valvoza.emailcommon.report;

import android.app.Activity;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class responsible to report the session events to the analytics services.
 */
public class SessionAnalyticsManager implements ISessionAnalyticsManager {

    private static Logger LOG =  Logger.getLogger(SessionAnalyticsManager.class);

    /**
     * A null user id turns onStartSession into a no-op.
     */
    private final String mUserId;
    private final IAnalyticsManager mAnalyticsManager;
    private final Activity mActivity;
    private GoogleAnalyticsUtility mGoogleAnalyticsUtility;

    public SessionAnalyticsManager(String baseReportId, Activity activity, String userId) {
        mAnalyticsManager = new AnalyticsManager(activity, baseReportId);
        mActivity = activity;
        mUserId = userId;
        mGoogleAnalyticsUtility = new GoogleAnalyticsUtility(activity);
    }
    
    @Override
    public void onStartSession() {
    	
    	if (mUserId == null) {
			LOG.error("onStartActivity because mUserId is not set");
			return;
		}
    	
		// One try covers all three starts, so an exception in an earlier call skips the later
		// ones, including the base report.
		try {
			FlurryAnalyticsUtility.onStartSession(mActivity, mUserId);
			mGoogleAnalyticsUtility.onStartSession(mActivity);
			mAnalyticsManager.startBaseReport();
		} catch (Exception e) {
			LOG.error("onStartActivity failed",e);
		}    	
    }
    
    @Override
	public void onStartMainSession(){
		try {
			// When the user id is null, onStartSession returns quietly, but the calls below still
			// run and pass that null user id on.
			onStartSession();
			mGoogleAnalyticsUtility.sendInstallStatsIfNeeded(mActivity);
			AppsFlyerAnalyticsUtility.onSessionStart(mActivity,mUserId);
            FacebookAnalyticsUtility.onSessionStart(mActivity,mUserId);
		} catch (Exception e) {
			LOG.error("onStartMainSession failed",e);
		}
	}

    @Override
    public void onStopSession() {
        try {
            // The base report is stopped first; an exception from any call here skips the calls
            // after it.
            mAnalyticsManager.stopBaseReport();
            FlurryAnalyticsUtility.onEndSession(mActivity);
            GoogleAnalyticsUtility.onStopSession(mActivity);
        } catch (Exception e) {
            LOG.error("onStopActivity failed",e);
        }
    }
    
    @Override
    public String getBaseReportId() { 
    	return mAnalyticsManager.getBaseReportId();
    }
        
    /**
     * The delegating methods from here on add no checks or exception handling, so errors from the
     * AnalyticsManager reach the caller.
     */
    @Override
    public void logTimedEvent(String reportId, boolean startTiming) {
        mAnalyticsManager.logTimedEvent(reportId, startTiming);
    }
        
    @Override
    public void logEvent(String reportId) {
        mAnalyticsManager.logEvent(reportId);
    }

    @Override
    public void logEvent(String reportId, String paramValue) {
        mAnalyticsManager.logEvent(reportId, paramValue);
    }

    @Override
    public void logEvent(String reportId, String paramName, String paramValue) {
        mAnalyticsManager.logEvent(reportId, paramName, paramValue);
    }

    @Override
    public void logEvent(String reportId, Map<String, String> params) {
        mAnalyticsManager.logEvent(reportId, params);
    }

    @Override
    public void logEvent(String reportId, final Map<String, Long> params, boolean includeClaspedTime) {
        mAnalyticsManager.logEvent(reportId, params, includeClaspedTime);

    }

    @Override
    public void logError(String reportId, String errorMessage, String errorClass) {
        mAnalyticsManager.logError(reportId, errorMessage, errorClass);
    }

    @Override
    public void logEvent(String reportId, String key, Long value) {
        mAnalyticsManager.logEvent(reportId, key, value);
    }

    @Override
    public void logEvent(String reportId, String key1, String value1, Long value2) {
        mAnalyticsManager.logEvent(reportId, key1, value1, value2);
    }
}
