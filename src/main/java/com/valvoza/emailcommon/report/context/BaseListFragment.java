/*
 * ListFragment base that, in onCreate, creates an AnalyticsManager from the host activity and the
 * subclass's base report id. It starts the base report in onStart, stops it in onStop, and
 * forwards every logging call to that manager. Because the manager exists only once onCreate has
 * run, logging calls made from the list fragment must come after it.
 */
package com.valvoza.emailcommon.report.context;

import android.app.ListFragment;
import android.os.Bundle;

import com.valvoza.emailcommon.report.AnalyticsManager;
import com.valvoza.emailcommon.report.IAnalyticsElement;
import com.valvoza.emailcommon.report.IAnalyticsManager;

import java.util.Map;

public abstract class BaseListFragment extends ListFragment implements IAnalyticsElement {

    /**
     * Null until onCreate; a new manager replaces it each time onCreate runs for this instance.
     */
    private  IAnalyticsManager mAnalyticsManager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity returns the host activity here, since a fragment is attached before onCreate
        // is called.
        mAnalyticsManager = new AnalyticsManager(getActivity(), getBaseReportId());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Matched by stopBaseReport in onStop, bracketing the time the fragment is started.
        mAnalyticsManager.startBaseReport();
    }
    @Override
    public void onStop() {
        super.onStop();
        mAnalyticsManager.stopBaseReport();
    }

    @Override
    public void logTimedEvent(String eventName, boolean isStart) {

        // Each method below forwards its arguments unchanged to the manager.
        mAnalyticsManager.logTimedEvent(eventName , isStart);
    }

    @Override
    public void logEvent(String eventName) {

        mAnalyticsManager.logEvent(eventName);
    }

    @Override
    public void logEvent(String eventName, String dimension) {

        mAnalyticsManager.logEvent(eventName , dimension);
    }

    @Override
    public void logEvent(String eventName, String dimentionName, String dimentionValue) {

        mAnalyticsManager.logEvent(eventName, dimentionName, dimentionValue);

    }

    @Override
    public void logEvent(String eventName, Map<String, String> extraKeysValues) {

        mAnalyticsManager.logEvent(eventName, extraKeysValues);

    }

    /**
     * The boolean is passed through untouched; the manager decides what it selects.
     */
    @Override
    public void logEvent(String eventName, Map<String, Long> extraKeys2Counter, boolean setDimensionFromExtraKeysValues) {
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
    public void logEvent(String eventName, String eventLabel, String dimension, Long counter) {

        mAnalyticsManager.logEvent(eventName, eventLabel, dimension, counter);

    }

}
