/*
 * Activity base that runs a session analytics manager for each screen, and for the screen built as
 * main it also reports usage and retention events. onCreate resolves a user id and the shared
 * preferences. Both must be set before onStart, which either opens a main session and runs the two
 * reports or opens a plain session. onStop closes the session in both cases. The reports read and
 * update counters and timestamps kept in Preferences, so each app start changes what the next
 * start reports, and every logging method forwards to the one session manager.
 */
package com.valvoza.emailcommon.report.context;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.keepalive.KeepAliveAlarmManager;
import com.valvoza.emailcommon.parseimpl.ParseUsageData;
import com.valvoza.emailcommon.report.IAnalyticsElement;
import com.valvoza.emailcommon.report.ISessionAnalyticsManager;
import com.valvoza.emailcommon.report.SessionAnalyticsManager;
import com.valvoza.emailcommon.utility.IntentUtilities;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class BaseActivity extends Activity implements IAnalyticsElement{


    /**
     * Days 0 through this value after install are checked one by one; from the next day on only
     * week or month marks are reported.
     */
    private static final int DAYS_TO_SEND_REPORT_BEFORE = 2;
    private static final int DAYS_IN_WEEK = 7;// using 7 as the same as 1 week
    private static final int DAYS_IN_MONTH = 30;// using 30 as the same as 1 month
    /**
     * 86,400,000 ms; elapsed times divided by this are floored to whole days.
     */
    private static final long ONE_DAY_MILIS = 1000L * 60 * 60 * 24;


    /**
     * Set only by the constructor; true sends onStart down the main-session path, with its reports
     * and keep-alive setup.
     */
    private boolean mIsMainActivity = false;
    protected final String EXTRA_FIRST_LAUNCH_TIME = "FIRST_LAUNCH";

    private ISessionAnalyticsManager mAnalyticsManager;

    private Preferences mPrefs = null;

    private static Logger LOG = Logger.getLogger(BaseActivity.class);

    /**
     * These three values are matched against the intent's action source and are also the keys of
     * the counter event's map.
     */
    public static final String SOURCE_LAUNCHER = "Launcher";
    public static final String SOURCE_NOTIFICATION = "Notification";
    public static final String SOURCE_SHORTCUT = "Shortcut";

    /**
     * Subclasses pass true for the screen that counts as the app's entry point; the no-argument
     * form passes false.
     */
    public BaseActivity(boolean isMainActivity){
        mIsMainActivity = isMainActivity;
    }
    public BaseActivity(){
        this(false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String userId = null;
        // If reading the device id throws, userId stays null and the preferences UID below is used
        // instead.
        try{
            userId = Device.getDeviceId(this);
        }
        catch(Exception ex)
        {
            //keep the userId null
        }
        // mPrefs must be set here because the reports that run from onStart read and write it.
        mPrefs = Preferences.getPreferences(this);
        if (userId == null)
        {
            userId = mPrefs.getDeviceUID();
        }

        mAnalyticsManager = new SessionAnalyticsManager(getBaseReportId(), this,
                userId);
    }
    @Override
    protected void onStart() {
        super.onStart();
        if (mIsMainActivity) {
            mAnalyticsManager.onStartMainSession();
            // Exceptions are caught inside this call, so a failing report does not stop the
            // last-opened time and keep-alive setup below from running.
            reportUserActivityIfNeeded();

            Preferences.getPreferences(this).setAppLastOpened();
            ParseUsageData.startKeepAliveifParseUpdateNeeded(this);
            KeepAliveAlarmManager.setAlarmIfNeeded(this, false);
        }
        else
        {
            mAnalyticsManager.onStartSession();
        }
    }
    private void reportUserActivityIfNeeded() {
        try{
            // The daily check runs first; if it throws, the usage counter is neither incremented
            // nor reported on this start.
            reportUserDailyActivityIfNeeded();
            reportUserUsageActivityIfNeeded();
        }
        catch (Exception ex){
            LOG.debug("reportUserActivityIfNeeded failed", ex);
        }
    }
    private void reportUserUsageActivityIfNeeded()
    {
        Intent intent = getIntent();
        String source = IntentUtilities.getActionSource(intent);

        // An intent with no source leaves all three counters untouched.
        if (TextUtils.isEmpty(source))
        {
            //no source info
            return;
        }

        // A source other than these three is neither counted nor reported.
        if (source.equals(SOURCE_LAUNCHER)){
            mPrefs.increaseStartedFromLauncherCounter();
        } else if (source.equals(SOURCE_NOTIFICATION)){
            mPrefs.increaseStartedFromNotificationCounter();
        } else if (source.equals(SOURCE_SHORTCUT)){
            mPrefs.increaseStartedFromShortcutCounter();
        } else {
            return;
        }

        long fromLauncher = mPrefs.getStartedFromLauncherCounter();
        long fromNotification = mPrefs.getStartedFromNotificationCounter();
        long fromShortcut = mPrefs.getStartedFromShortcutCounter();

        long sum = fromLauncher + fromNotification + fromShortcut;


        // Reports at totals 1 to 5, at 10, at 50 and at every multiple of 100. For example,
        // counters of 70, 20 and 10 give 100, so all three counts and the sum are sent, while 99
        // or 101 would send nothing.
        if ( (sum >= 1 && sum <= 5)
                || (sum == 10)
                || (sum == 50)
                || (sum % 100 == 0)){
            Map<String, Long> extraValues = new HashMap<String, Long>();
            extraValues.put(SOURCE_LAUNCHER, fromLauncher);
            extraValues.put(SOURCE_NOTIFICATION, fromNotification);
            extraValues.put(SOURCE_SHORTCUT, fromShortcut);
            extraValues.put("Sum", sum);


            logEvent("app_opened_counter_GEN_PAR", extraValues, true);
        }



    }

    private void reportUserDailyActivityIfNeeded() {
        long firstRunTimeMilis = mPrefs.getFirstRunTimer();
        long lastReportTimeMilis = mPrefs.getLastUserActivityReportTime();

        long currentTimeMilis = System.currentTimeMillis();
        // Zero is treated as no first-run time, and no retention event is sent.
        if (firstRunTimeMilis == 0L)
        {
            //no first run time in preferences
            return;
        }

        // Both differences are counted from first run and floored to whole days; a stored report
        // time earlier than first run gives a count of zero or less, which lets the first check
        // send.
        int daysPassedAfterInstall = (int)((currentTimeMilis - firstRunTimeMilis) / ONE_DAY_MILIS);
        int daysPassedAfterLastReport = (int)((lastReportTimeMilis - firstRunTimeMilis) / ONE_DAY_MILIS);

        //report only the first DAYS_TO_SEND_REPORT_BEFORE days
        if (daysPassedAfterInstall <= DAYS_TO_SEND_REPORT_BEFORE)
        {
            if (daysPassedAfterLastReport < daysPassedAfterInstall)
            {
                sendUserDailyActivityEventToAnalytics(daysPassedAfterInstall);
            }
            //do nothing, report already sent today
            return;
        }


        //report the month count if needed
        int numberOfMonthsPassed = daysPassedAfterInstall / DAYS_IN_MONTH;
        int numberOfMonthAlreadyReported = daysPassedAfterLastReport / DAYS_IN_MONTH;

        // Example: day 45 with the last report at day 14 gives months 1 and 0, so 30 is sent; a
        // last report at day 35 gives 1 and 1, and nothing is sent. Once a month has passed the
        // method always returns here, so weekly marks stop.
        if (numberOfMonthsPassed > 0)
        {
            if (numberOfMonthsPassed > numberOfMonthAlreadyReported)
            {
                sendUserDailyActivityEventToAnalytics(numberOfMonthsPassed * DAYS_IN_MONTH);
            }

            //do nothing, already reported this month
            return;
        }

        // Reached only for days 3 to 29; for example, day 15 with the last report at day 8 gives
        // weeks 2 and 1, so 14 is sent.
        int numberOfWeeksPassed = daysPassedAfterInstall / DAYS_IN_WEEK;
        int numberOfWeeksAlreadyReported = daysPassedAfterLastReport / DAYS_IN_WEEK;


        if (numberOfWeeksPassed > numberOfWeeksAlreadyReported)
        {
            sendUserDailyActivityEventToAnalytics(numberOfWeeksPassed * DAYS_IN_WEEK);
        }



    }

    private void sendUserDailyActivityEventToAnalytics(long daysPassed) {
        logEvent("active_user_retention_day_count_GEN",
                "user_activity_days", Long.toString(daysPassed));


        // The stamp is written after the event is logged; the checks above divide the stored
        // report time into days, weeks and months, so this stamp is what keeps a mark from being
        // sent again.
        mPrefs.setLastUserActivityReportTime();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Main and non-main screens both end with onStopSession, closing whichever session onStart
        // opened.
        mAnalyticsManager.onStopSession();

    }

    /**
     * Every IAnalyticsElement method below forwards its arguments unchanged to the manager built
     * in onCreate, so none may be called before onCreate runs.
     */
    @Override
    public void logTimedEvent(String eventName, boolean isStart) {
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
    public void logEvent(String eventName, String dimensionName, String dimentionValue) {
        mAnalyticsManager.logEvent(eventName, dimensionName, dimentionValue);

    }

    @Override
    public void logEvent(String eventName, Map<String, String> extraKeysValues) {
        mAnalyticsManager.logEvent(eventName, extraKeysValues);
    }

    @Override
    public void logEvent(String eventName, Map<String, Long> extraKeys2Counter, boolean setDimensionFromExtraKeysValues) {
        mAnalyticsManager.logEvent(eventName, extraKeys2Counter, setDimensionFromExtraKeysValues);
    }

    @Override
    public void logError(String reportId, String message, String errorClass) {
        mAnalyticsManager.logError(reportId, message, errorClass);
    }

    @Override
    public void logEvent(String eventName, String dimensionName, Long count) {
        mAnalyticsManager.logEvent(eventName, dimensionName, count);
    }

    @Override
    public void logEvent(String eventName, String eventLabel , String dimension, Long count) {
        mAnalyticsManager.logEvent(eventName, eventLabel, dimension, count);
    }
}
