/*
 * Application subclass that, at startup, reads debug flags from Preferences, records the UI thread
 * and caches a localized decode-error message. It then enables or disables the app's mail
 * components on a background task, based on whether any account exists. setServicesEnabledSync
 * counts accounts through the content provider. setServicesEnabled then toggles activities and
 * services through PackageManager, starts or stops attachment downloads, starts the
 * notification-controller load service and schedules an engine wakeup. Static helpers expose the
 * UI-thread check, the cached message and a synchronized accounts-changed flag.
 */
package com.valvoza.email;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.valvoza.booklib.pubsub.BookIntentService;
import com.valvoza.email.activity.ShortcutPicker;
import com.valvoza.email.activity.ShortcutPickerTTS;
import com.valvoza.email.activity.compose.ComposeActivity;
import com.valvoza.email.engine.service.EngineDbLoadService;
import com.valvoza.email.engine.service.EngineService;
import com.valvoza.email.service.AttachmentDownloadService;
import com.valvoza.email.service.MailService;
import com.valvoza.email.service.NotificationControllerLoadService;
import com.valvoza.email.widget.WidgetConfiguration;
import com.valvoza.email.widget.WidgetUnreadCountConfiguration;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.TempDirectory;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.emailcommon.utility.Utility;

public class Email extends Application {

    /**
     * Debug logging flags.
     */
    public static boolean DEBUG = false;
    public static boolean DEBUG_EXCHANGE_FILE = false;

    public static boolean DEBUG_EXCHANGE = false;
    public static boolean DEBUG_EXCHANGE_VERBOSE = false;

    /**
     * If {@code true} graphics acceleration is inhibited.
     */
    public static boolean sDebugInhibitGraphicsAcceleration = false;

    /** The UI thread of the app.
     * Used to discern whether being called from a worker thread for example. */
    private static Thread sUiThread;

    /** Localized error message for message decode exceptions. */
    private static String sMessageDecodeErrorString;

    /**
     * Read and written only through the two synchronized accessors below, which share the class
     * lock.
     */
    private static boolean sAccountsChangedNotification = false;

    public static void setServicesEnabledAsync(final Context context) {
        // Moves the account query and component changes off the calling thread, so onCreate does
        // not wait on the content provider.
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                setServicesEnabledSync(context);
            }
        });
    }

    /**
     * Enabled exactly when the account query returns at least one row. A null cursor counts as no
     * accounts. If the query throws, the error is logged and false is returned, and the cursor is
     * always closed in the finally block.
     */
    public static boolean setServicesEnabledSync(Context context) {
        Cursor c = null;
        boolean enabled = false;
        try {
            c = context.getContentResolver().query(Account.CONTENT_URI, Account.ID_PROJECTION, null,
                            null, null);
            enabled = (c != null && c.getCount() > 0);
            setServicesEnabled(context, enabled);
        } catch (Exception e) {
            Log.e("Email", "setServicesEnabledSync() - fail", e);
        } finally {
            if (c != null) c.close();
        }
        return enabled;
    }

    private static void setServicesEnabled(Context context, boolean enabled) {
        PackageManager pm = context.getPackageManager();
        // Checked before the component is disabled further down, since afterwards its state would
        // no longer read as enabled.
        if (!enabled && pm.getComponentEnabledSetting(new ComponentName(context, MailService.class)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            // Terminate the mail service if we are disabling the last account
            MailService.actionReschedule(context);
        }
        pm.setComponentEnabledSetting(new ComponentName(context, ComposeActivity.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // TTS version of shortcut picker is enabled only if TTS is enabled
        pm.setComponentEnabledSetting(new ComponentName(context, ShortcutPickerTTS.class),
                enabled && Preferences.isTTSEnabled() ?
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        // The plain shortcut picker is always disabled
        pm.setComponentEnabledSetting(new ComponentName(context, ShortcutPicker.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // The mail service, attachment downloads and compose activity all follow the
        // account-derived flag.
        pm.setComponentEnabledSetting(new ComponentName(context, MailService.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(context, AttachmentDownloadService.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // Reads the state just written above, so when enabling, this schedules the service with
        // the delay constant rather than immediately.
        if (enabled && pm.getComponentEnabledSetting(new ComponentName(context, MailService.class)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            // Restart the mail service if we're re-enabling it
            MailService.actionReschedule(context, MailService.ALARM_RESCHEDULE_DELAY_IF_IMMEDIATE_MILLIS);
        }
        // The two widget configuration activities are enabled whether or not any account exists.
        pm.setComponentEnabledSetting(new ComponentName(context, WidgetConfiguration.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(context, WidgetUnreadCountConfiguration.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // Component state alone does not stop a running service, so the attachment service is also
        // started or stopped here.
        startOrStopService(enabled, context, new Intent(context, AttachmentDownloadService.class));
        
        // The enabled flag travels in the intent; the load service is started in both cases.
        Intent loadNotificationControllerIntent = NotificationControllerLoadService.getIntent(context, enabled);
        context.startService(loadNotificationControllerIntent);
        
        // Scheduled on every call, with or without accounts.
        EngineService.scheduleWakeup(context, true);

        pm.setComponentEnabledSetting(new ComponentName(context, EngineDbLoadService.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Scans the running processes and returns the name of the one with this pid, or an empty
     * string when none matches.
     */
    public static String getAppNameByPID(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }

    private static void startOrStopService(boolean enabled, Context context, Intent i) {
        if (enabled) {
            context.startService(i);
        } else {
            context.stopService(i);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs on the main thread, so this is the thread warnIfUiThread
        // compares against.
        sUiThread = Thread.currentThread();
        Preferences prefs = Preferences.getPreferences(this);
        DEBUG = prefs.getEnableDebugLogging();
        DEBUG_EXCHANGE_FILE = prefs.getEnableExchangeFileLogging();
        sDebugInhibitGraphicsAcceleration = prefs.getInhibitGraphicsAcceleration();
        // The debug flags are set before services are enabled below, so that code sees the stored
        // settings.
        Utility.LOG4J_TO_LOGCAT = prefs.getLog4jToLogcat();
        enableStrictMode(prefs.getEnableStrictMode());
        TempDirectory.setTempDirectory(this);

        // Cached so static callers without a Context can get the message.
        sMessageDecodeErrorString = getString(R.string.message_decode_error);

        setServicesEnabledAsync(this);
        BookIntentService.actionInit(this);
    }

    /**
     * Direct console logging method used for debugging
     */
    public static void log(String s) {
        Log.d("Email", s);
    }

    public static synchronized void setNotifyUiAccountsChanged(boolean setFlag) {
        sAccountsChangedNotification = setFlag;
    }

    public static synchronized boolean getNotifyUiAccountsChanged() {
        return sAccountsChangedNotification;
    }

    /**
     * Logs a warning with a stack trace when called on the UI thread.
     */
    public static void warnIfUiThread() {
        // Before onCreate, sUiThread is null, so equals returns false and nothing is logged.
        if (Thread.currentThread().equals(sUiThread)) {
                Log.w("Email", "Method called on the UI thread", new Exception("STACK TRACE"));
        }
    }

    /**
     * Returns a localized error message for message decode exceptions.
     */
    public static String getMessageDecodeErrorString() {
        // Returns an empty string until onCreate has cached the resource.
        return (sMessageDecodeErrorString != null) ? sMessageDecodeErrorString : "";
    }

    public static void enableStrictMode(boolean enabled) {
        Utility.enableStrictMode(enabled);
    }
}
