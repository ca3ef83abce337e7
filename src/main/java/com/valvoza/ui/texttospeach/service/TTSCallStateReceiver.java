package com.valvoza.ui.texttospeach.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Pauses reading aloud when the phone rings or a call is made, by sending the call actions of
 * {@link TTSService} (which stops again at once when nothing is being read).
 */
public class TTSCallStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            TTSService.outgoingCallAction(context);
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)
                && TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            TTSService.incomingCallAction(context);
        }
    }
}
