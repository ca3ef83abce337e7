/*
 * PreferenceActivity base that opens a SessionAnalyticsManager session while the screen is
 * started, closes it when the screen stops, and forwards every logging call to that manager. It
 * has no main-screen mode, reads no preferences and sends no usage or retention events. The
 * manager is built in onCreate from the subclass's base report id and the device id, so all other
 * calls depend on onCreate having run first.
 */
package com.valvoza.emailcommon.report.context;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.report.IAnalyticsElement;
import com.valvoza.emailcommon.report.SessionAnalyticsManager;

import java.util.Map;

public abstract class BasePreferenceActivity extends PreferenceActivity implements IAnalyticsElement {

    /**
     * Held as the concrete SessionAnalyticsManager type; null until onCreate.
     */
    private SessionAnalyticsManager mAnalyticsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userId = null;
        // If the device id lookup throws, userId stays null and is passed to the manager as it is;
        // this screen has no preferences fallback.
        try{
            userId = Device.getDeviceId(this);
        }
        catch(Exception ex)
        {
            //keep the userId null
        }
        mAnalyticsManager = new SessionAnalyticsManager(getBaseReportId(), this,
                userId);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Always the plain session start, even though the screen is an activity; onStopSession in
        // onStop closes it.
        mAnalyticsManager.onStartSession();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAnalyticsManager.onStopSession();
    }

    @Override
    public void logTimedEvent(String eventName, boolean isStart) {
        // Each method below forwards its arguments unchanged to the session manager.
        mAnalyticsManager.logTimedEvent(eventName, isStart);
    }

    @Override
    public void logEvent(String eventName) {
        mAnalyticsManager.logEvent(eventName);
    }

    @Override
    public void logEvent(String eventName, String dimension) {
        mAnalyticsManager.logEvent(eventName, dimension);
    }

    @Override
    public void logEvent(String eventName, String dimentionName, String dimentionValue) {
        mAnalyticsManager.logEvent(eventName, dimentionName, dimentionValue);
    }

    @Override
    public void logEvent(String eventName, Map<String, String> extraKeysValues) {
        mAnalyticsManager.logEvent(eventName, extraKeysValues);
    }

    @Override
    public void logEvent(String eventName, Map<String, Long> extraKeys2Counter, boolean setDimensionFromExtraKeysValues) {
        // The boolean is passed through untouched; the manager decides what it selects.
        mAnalyticsManager.logEvent(eventName, extraKeys2Counter, setDimensionFromExtraKeysValues);
    }

    @Override
    public void logError(String reportId, String message, String errorClass) {
        mAnalyticsManager.logError(reportId, message, errorClass);
    }

    @Override
    public void logEvent(String eventName, String dimensionName, Long counter) {
        mAnalyticsManager.logEvent(eventName, dimensionName, counter);
    }

    @Override
    public void logEvent(String eventName, String eventLabel , String dimension, Long counter) {
        mAnalyticsManager.logEvent(eventName, eventLabel, dimension, counter);
    }

}
