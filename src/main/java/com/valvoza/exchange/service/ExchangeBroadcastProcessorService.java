package com.valvoza.exchange.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.valvoza.emailcommon.service.EmailServiceUtils;

import org.apache.log4j.Logger;

/**
 * Handles the broadcasts ExchangeBroadcastReceiver gets, off the main thread: after a boot the
 * Exchange service is started.
 */
public class ExchangeBroadcastProcessorService extends IntentService {
    private static final Logger LOG = Logger.getLogger(ExchangeBroadcastProcessorService.class);

    private static final String EXTRA_BROADCAST_INTENT = "broadcast_intent";

    public ExchangeBroadcastProcessorService() {
        super("ExchangeBroadcastProcessorService");
    }

    public static void processBroadcastIntent(Context context, Intent broadcastIntent) {
        Intent intent = new Intent(context, ExchangeBroadcastProcessorService.class);
        intent.putExtra(EXTRA_BROADCAST_INTENT, broadcastIntent);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent = intent.getParcelableExtra(EXTRA_BROADCAST_INTENT);
        String action = broadcastIntent == null ? null : broadcastIntent.getAction();
        LOG.info("onHandleIntent() - broadcast " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            EmailServiceUtils.startExchangeService(this);
        }
    }
}
