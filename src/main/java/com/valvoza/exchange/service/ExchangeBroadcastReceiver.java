package com.valvoza.exchange.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that hands received broadcasts to the processor service.
 */
public class ExchangeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    	// Passes every received intent on unchanged; this receiver checks no action or extra
    	// itself.
    	ExchangeBroadcastProcessorService.processBroadcastIntent(context, intent);
    }
}
