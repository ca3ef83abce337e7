package com.valvoza.email.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.valvoza.email.R;
import com.valvoza.email.activity.Welcome;
import com.valvoza.email.service.LauncherUnreadCountReceiver;
import com.valvoza.email.service.UpdateLauncherUnreadBadgeIntentService;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;

/**
 * The mailbox widget: an account's name, its unread count and its newest inbox messages. A tap
 * opens the account's inbox. WidgetConfiguration picks the account of each widget.
 */
public class EmailWidgetProvider extends AppWidgetProvider {
    private static final String WIDGET_PREFERENCES = "widgets";
    private static final String PREFERENCE_ACCOUNT_ID = "accountId_";

    private static final int[] MESSAGE_VIEW_IDS = {
        R.id.widget_message_1, R.id.widget_message_2, R.id.widget_message_3
    };
    private static final String[] MESSAGE_PROJECTION = { "displayName", "subject" };

    static void setAccountId(Context context, int appWidgetId, long accountId) {
        getWidgetPreferences(context).edit()
                .putLong(PREFERENCE_ACCOUNT_ID + appWidgetId, accountId).apply();
    }

    /** @return the widget's account, or -1 when the widget is not configured */
    static long getAccountId(Context context, int appWidgetId) {
        return getWidgetPreferences(context).getLong(PREFERENCE_ACCOUNT_ID + appWidgetId, -1);
    }

    private static SharedPreferences getWidgetPreferences(Context context) {
        return context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Tapping the view opens the account's inbox. */
    static void setOpenInboxOnClick(Context context, RemoteViews views, int viewId,
            int appWidgetId, long accountId) {
        final Intent intent = Welcome.createOpenAccountInboxIntent(context, accountId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(viewId, PendingIntent.getActivity(context, appWidgetId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        final long accountId = getAccountId(context, appWidgetId);
        final Account account = accountId == -1 ? null
                : Account.restoreAccountWithId(context, accountId);
        if (account == null) {
            return;
        }
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_email);
        views.setTextViewText(R.id.widget_account_name, account.getDisplayName());
        views.setTextViewText(R.id.widget_unread_count, context.getString(
                R.string.widget_unread_count_fmt,
                UpdateLauncherUnreadBadgeIntentService.countUnreadInboxMessages(context, account.mId)));
        for (int viewId : MESSAGE_VIEW_IDS) {
            views.setTextViewText(viewId, "");
        }
        final long inboxId = Mailbox.findMailboxOfType(context, account.mId, Mailbox.TYPE_INBOX);
        final Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                MESSAGE_PROJECTION, "mailboxKey=?", new String[] { Long.toString(inboxId) },
                "timeStamp DESC");
        if (c != null) {
            try {
                for (int i = 0; i < MESSAGE_VIEW_IDS.length && c.moveToNext(); i++) {
                    views.setTextViewText(MESSAGE_VIEW_IDS[i], context.getString(
                            R.string.widget_message_fmt, c.getString(0), c.getString(1)));
                }
            } finally {
                c.close();
            }
        }
        setOpenInboxOnClick(context, views, R.id.widget_email, appWidgetId, account.mId);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LauncherUnreadCountReceiver.watchUnreadCount(context);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LauncherUnreadCountReceiver.ACTION_UNREAD_COUNT_CHANGED.equals(intent.getAction())) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, getClass())));
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        final SharedPreferences.Editor editor = getWidgetPreferences(context).edit();
        for (int appWidgetId : appWidgetIds) {
            editor.remove(PREFERENCE_ACCOUNT_ID + appWidgetId);
        }
        editor.apply();
    }
}
