/*
 * Dialog base that gives each dialog an AnalyticsManager keyed by the subclass's base report id.
 * It opens the base report when the dialog starts, closes it when it stops, and forwards logging
 * calls to that manager.
 */
package com.valvoza.emailcommon.report.context;

import android.app.Dialog;
import android.content.Context;

import com.valvoza.emailcommon.report.AnalyticsManager;
import com.valvoza.emailcommon.report.IAnalyticsElement;
import com.valvoza.emailcommon.report.IAnalyticsManager;

import java.util.Map;

public abstract class BaseDialog extends Dialog implements IAnalyticsElement{
    /**
     * Built during construction, so it exists before any lifecycle or logging call.
     */
    private final IAnalyticsManager mAnalyticsManager;


    public BaseDialog(Context context) {
        super(context);
        // getBaseReportId runs before the subclass's own field initializers, so its implementation
        // must not depend on subclass instance fields.
        mAnalyticsManager = new AnalyticsManager(context, getBaseReportId());
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        mAnalyticsManager = new AnalyticsManager(context, getBaseReportId());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start is matched by stopBaseReport in onStop.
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

    @Override
    public void logError(String reportId, String message, String errorClass) {


        mAnalyticsManager.logError(reportId, message, errorClass);
    }


}
