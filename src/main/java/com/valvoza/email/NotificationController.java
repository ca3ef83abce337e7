package com.valvoza.email;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;

import com.valvoza.email.activity.Welcome;
import com.valvoza.email.activity.pushmessages.PushDialogManager;
import com.valvoza.email.activity.setup.AccountSettings;
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.report.context.BaseActivity;
import com.valvoza.emailcommon.uniquenotifications.UniqueNotificationsStore;
import com.valvoza.emailcommon.utility.IntentUtilities;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the app's notifications: new mail in the inboxes (while watching for messages), a failed
 * login of an account, and the pushed popups of the backend.
 */
public class NotificationController {
    private static final Logger LOG = Logger.getLogger(NotificationController.class);

    private static final String CHANNEL_ID = "mail";
    private static final int NOTIFICATION_ID_BASE_NEW_MESSAGES = 0x10000000;
    private static final int NOTIFICATION_ID_BASE_LOGIN_WARNING = 0x20000000;
    private static final int NOTIFICATION_ID_BASE_PUSH = 0x30000000;

    /** The intent keys PushDialogManager.displayPushDialogFromNotificationIntentIfExist reads. */
    private static final String EXTRA_PUSH_NOTIFICATION_ID = "PUSH_NOTICATION_ID_EXTRA";
    private static final String EXTRA_PUSH_POPUP_ID = "EXTRA_PUSH_POPUP_ID";
    private static final String EXTRA_PUSH_POPUP_CONTENT_JSON = "PUSH_POPUP_CONTENT_JSON_EXTRA";

    private static final String[] MAX_ID_PROJECTION = { "max(_id)" };
    private static final String[] NEW_MESSAGE_PROJECTION = { "_id", "accountKey", "fromList", "subject" };
    /** Unread, loaded messages of the inboxes that came after the last one seen. */
    private static final String NEW_MESSAGE_SELECTION = "_id>? AND flagRead=0 AND flagLoaded IN (2,1)"
            + " AND mailboxKey IN (SELECT _id FROM Mailbox WHERE type=0)";

    private static NotificationController sInstance;

    private final Context mContext;
    private final NotificationManager mNotificationManager;
    private ContentObserver mMessageObserver;
    private HandlerThread mObserverThread;
    private long mLastSeenMessageId;

    private NotificationController(Context context) {
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.notification_channel_mail), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static synchronized NotificationController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationController(context);
        }
        return sInstance;
    }

    /**
     * Turns the watch for new inbox messages on or off. Messages already stored when the watch
     * starts raise no notification.
     */
    public synchronized void watchForMessages(boolean watch) {
        LogMF.info(LOG, "watchForMessages() - watch = {0}", watch);
        if (watch == (mMessageObserver != null)) {
            return;
        }
        if (!watch) {
            mContext.getContentResolver().unregisterContentObserver(mMessageObserver);
            mMessageObserver = null;
            mObserverThread.quit();
            mObserverThread = null;
            return;
        }
        mLastSeenMessageId = queryMaxMessageId();
        mObserverThread = new HandlerThread("NotificationController");
        mObserverThread.start();
        mMessageObserver = new ContentObserver(new Handler(mObserverThread.getLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                notifyNewMessages();
            }
        };
        mContext.getContentResolver().registerContentObserver(EmailContent.CONTENT_NOTIFIER_URI, true,
                mMessageObserver);
    }

    private long queryMaxMessageId() {
        Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI, MAX_ID_PROJECTION,
                null, null, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * One notification per account for the inbox messages that arrived since the last look: the
     * sender and subject of the latest, and how many came.
     */
    synchronized void notifyNewMessages() {
        Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI, NEW_MESSAGE_PROJECTION,
                NEW_MESSAGE_SELECTION, new String[] { String.valueOf(mLastSeenMessageId) }, "_id ASC");
        if (c == null) {
            return;
        }
        android.util.LongSparseArray<String[]> latestByAccount = new android.util.LongSparseArray<String[]>();
        android.util.LongSparseArray<Integer> countByAccount = new android.util.LongSparseArray<Integer>();
        try {
            while (c.moveToNext()) {
                mLastSeenMessageId = Math.max(mLastSeenMessageId, c.getLong(0));
                long accountId = c.getLong(1);
                latestByAccount.put(accountId, new String[] { c.getString(2), c.getString(3) });
                countByAccount.put(accountId, countByAccount.get(accountId, 0) + 1);
            }
        } finally {
            c.close();
        }
        for (int i = 0; i < latestByAccount.size(); i++) {
            long accountId = latestByAccount.keyAt(i);
            String[] latest = latestByAccount.valueAt(i);
            showNewMessagesNotification(accountId, Address.unpackFirst(latest[0]), latest[1],
                    countByAccount.get(accountId));
        }
    }

    private void showNewMessagesNotification(long accountId, Address sender, String subject, int count) {
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) {
            return;
        }
        String senderEmail = sender == null ? null : sender.getAddress();
        String title = count == 1 && sender != null ? sender.toFriendly()
                : mContext.getString(R.string.notification_new_messages_fmt, count);

        Intent intent = Welcome.createOpenAccountInboxIntent(mContext, accountId);
        intent.putExtra(IntentUtilities.EXTRA_ACTION_SOURCE, BaseActivity.SOURCE_NOTIFICATION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Notification.Builder builder = newBuilder(title, subject, intent, (int) accountId)
                .setSubText(account.mEmailAddress)
                .setNumber(count);
        // Quiet time keeps the notification silent unless its VIP override lets the sender through;
        // a sender with a unique sound rings with it (or stays silent when it has none).
        if (QuietTimeHelper.isNotQuietTime(mContext, accountId, senderEmail)) {
            UniqueNotificationsStore uniqueNotifications = UniqueNotificationsStore.getInstance(mContext);
            String sound;
            if (senderEmail != null && uniqueNotifications.isExists(senderEmail)) {
                sound = uniqueNotifications.getContactNotificationUri(senderEmail);
            } else {
                sound = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
            }
            if (sound != null) {
                builder.setSound(Uri.parse(sound));
            }
        }
        LogMF.info(LOG, "showNewMessagesNotification() - accountId = {0}, count = {1}", accountId, count);
        mNotificationManager.notify(NOTIFICATION_ID_BASE_NEW_MESSAGES + (int) accountId, builder.build());
    }

    public void showLoginFailedNotification(long accountId) {
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) {
            return;
        }
        LogMF.info(LOG, "showLoginFailedNotification() - accountId = {0}", accountId);
        Intent intent = AccountSettings.createAccountSettingsIntent(mContext, accountId, account.mDisplayName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification.Builder builder = newBuilder(mContext.getString(R.string.login_failed_notification_title),
                mContext.getString(R.string.login_failed_notification_text_fmt, account.mEmailAddress), intent,
                NOTIFICATION_ID_BASE_LOGIN_WARNING + (int) accountId);
        mNotificationManager.notify(NOTIFICATION_ID_BASE_LOGIN_WARNING + (int) accountId, builder.build());
    }

    public void cancelLoginFailedNotification(long accountId) {
        mNotificationManager.cancel(NOTIFICATION_ID_BASE_LOGIN_WARNING + (int) accountId);
    }

    /**
     * Shows a pushed popup as a notification; opening it starts the app, which shows the popup.
     *
     * @param notificationId the backend's id of the notification
     * @param contentJson the popup content, with its "title" and "body1"; may be null
     * @param popupId the kind of popup (see PushDialogManager)
     */
    public void showPushNotification(int notificationId, String contentJson, Integer popupId) {
        String title = mContext.getString(R.string.app_name);
        String body = null;
        if (contentJson != null) {
            try {
                JSONObject content = new JSONObject(contentJson);
                title = content.optString(PushDialogManager.JSON_TITLE, title);
                body = content.optString(PushDialogManager.JSON_BODY, null);
            } catch (JSONException e) {
                LOG.error("showPushNotification() - bad popup content", e);
            }
        }
        LogMF.info(LOG, "showPushNotification() - notificationId = {0}, popupId = {1}", notificationId, popupId);
        Intent intent = Welcome.createOpenAccountInboxIntent(mContext, -1);
        intent.putExtra(EXTRA_PUSH_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_PUSH_POPUP_ID, popupId == null ? 3 : popupId);
        intent.putExtra(EXTRA_PUSH_POPUP_CONTENT_JSON, contentJson);
        intent.putExtra(IntentUtilities.EXTRA_ACTION_SOURCE, BaseActivity.SOURCE_NOTIFICATION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification.Builder builder = newBuilder(title, TextUtils.isEmpty(body) ? null : body, intent,
                NOTIFICATION_ID_BASE_PUSH + notificationId);
        mNotificationManager.notify(NOTIFICATION_ID_BASE_PUSH + notificationId, builder.build());
    }

    @SuppressWarnings("deprecation")
    private Notification.Builder newBuilder(String title, String text, Intent intent, int requestCode) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(mContext, CHANNEL_ID) : new Notification.Builder(mContext);
        return builder.setSmallIcon(R.drawable.ic_notification_mail)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mContext, requestCode, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
