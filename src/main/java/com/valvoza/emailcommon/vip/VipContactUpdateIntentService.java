package com.valvoza.emailcommon.vip;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.valvoza.emailcommon.provider.Conversation;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate
 * handler thread.
 */
public class VipContactUpdateIntentService extends IntentService {

    /**
     * Starts this service. If the service is already performing a task this
     * action will be queued.
     *
     * @see IntentService
     */
    public static void actionStart(Context context) {
        // Each call queues one more intent, and the IntentService handles them one after another
        // on its worker thread.
        Intent intent = new Intent(context, VipContactUpdateIntentService.class);
        context.startService(intent);
    }

    public VipContactUpdateIntentService() {
        super("VipContactUpdateIntentService");
    }

    public VipContactUpdateIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Sends an update with no values and no selection to the highlights URI; the provider
        // decides what to recompute.
        getContentResolver().update(Conversation.CONTENT_URI_UPDATE_HIGHLIGHTS, null, null, null);
    }

}
