package com.valvoza.email.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.valvoza.emailcommon.provider.EmailContent;

/**
 * Updates the launcher's unread badge whenever the unread count may have changed, and after the
 * device starts. Settings enable it only while the badge is shown.
 */
public class LauncherUnreadCountReceiver extends BroadcastReceiver {
    /** Sent to the app's own receivers when messages changed, so unread counts may differ. */
    public static final String ACTION_UNREAD_COUNT_CHANGED =
            "com.valvoza.email.intent.action.UNREAD_COUNT_CHANGED";

    private static ContentObserver sMessageObserver;

    /**
     * Watches the messages for the rest of the process: each change sends
     * ACTION_UNREAD_COUNT_CHANGED to the app's receivers (this one and the widgets).
     */
    public static synchronized void watchUnreadCount(Context context) {
        if (sMessageObserver != null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        sMessageObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                appContext.sendBroadcast(new Intent(ACTION_UNREAD_COUNT_CHANGED)
                        .setPackage(appContext.getPackageName()));
            }
        };
        appContext.getContentResolver().registerContentObserver(
                EmailContent.Message.NOTIFIER_URI, true, sMessageObserver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateLauncherUnreadBadgeIntentService.updateUnreadBadge(context);
    }
}
