/*
 * Runs push-notification display requests on the worker thread of an IntentService. Each incoming
 * intent is checked for a non-empty action. For the single recognised action, the JSON content,
 * notification id and popup id are read from extras whose keys come from string resources, and
 * these are handed to the NotificationController singleton. Any other action is only logged.
 */
package com.valvoza.email;

import android.app.IntentService;
import android.content.Intent;

import com.google.common.base.Strings;
import com.valvoza.emailcommon.parseimpl.ParsePushPopupHelper;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class PushNotificationIntentService extends IntentService {
    private static final Logger LOG = Logger.getLogger(PushNotificationIntentService.class);

    public PushNotificationIntentService(String name) {
        super(name);
    }

    /**
     * No-argument form, which Android needs to create the service itself; it names the worker
     * thread after the class.
     */
    public PushNotificationIntentService() {
        super("PushNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        LogMF.info(LOG, "PushNotificationIntentService::onHandleIntent() - handled new action: {0}", action);
        if (Strings.isNullOrEmpty(action)) {
            LOG.error("PushNotificationIntentService failed to handle the intent. The action can't be null");
            return;
        }
        if ("com.valvoza.email.PushNotificationIntentService.DISPLAY_PUSH_NOTIFICATION".equals(action)) {
            handleDisplayPushNotifications(intent);
        } else {
            LogMF.error(LOG, "PushNotificationIntentService failed to handle the intent. Unknown action {0}",
                    new Object[] { action });
        }
        LogMF.info(LOG, "PushNotificationIntentService::onHandleIntent() - Action handled succesfully: {0}",
                action);
    }

    private void handleDisplayPushNotifications(Intent intent) {
        String notificationContentJson = intent.getStringExtra(getApplicationContext().getString(
                R.string.extra_notification_push_popup_content_json));
        // Defaults to -1 when the extra is absent; the popup id below instead defaults to the
        // generic dialog id.
        int receivedPopupId = intent
                .getIntExtra(getApplicationContext().getString(R.string.extra_push_notification_id_suffix), -1);
        Integer popupId = intent.getIntExtra(getApplicationContext().getString(R.string.extra_push_popup_id),
                ParsePushPopupHelper.GENERIC_DIALOG_ID);
        // The JSON string is passed on as read and is null if the extra was not set.
        NotificationController.getInstance(getApplicationContext()).showPushNotification(receivedPopupId,
                notificationContentJson, popupId);
    }
}
