/*
 * Forwards each received broadcast, after a debug log, to the connected-to-charger action of
 * BookExternalInterfaceIntentService; nothing in the received intent is read.
 */
package com.valvoza.booklib.pubsub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valvoza.booklib.clients.BookExternalInterfaceIntentService;

public class BookConnectedToChargerReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Email","ConnectedToChargerReciver");
        BookExternalInterfaceIntentService.actionConnectedToCharger(context);
    }
        
}
