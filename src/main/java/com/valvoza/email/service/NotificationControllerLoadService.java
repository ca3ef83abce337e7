package com.valvoza.email.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.valvoza.email.NotificationController;

/**
 * Loads the NotificationController in the app's process, and turns its watch for new messages on
 * while accounts exist and off when none is left.
 */
public class NotificationControllerLoadService extends IntentService {
    private static final String EXTRA_WATCH_FOR_MESSAGES = "watch_for_messages";

    public NotificationControllerLoadService() {
        super("NotificationControllerLoadService");
    }

    public static Intent getIntent(Context context, boolean watchForMessages) {
        final Intent intent = new Intent(context, NotificationControllerLoadService.class);
        intent.putExtra(EXTRA_WATCH_FOR_MESSAGES, watchForMessages);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationController.getInstance(this).watchForMessages(
                intent.getBooleanExtra(EXTRA_WATCH_FOR_MESSAGES, false));
    }
}
