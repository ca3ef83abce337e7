package com.valvoza.booklib.pubsub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This class is the Broadcast Receiver which will be called when alarms in that process
 * expires, which in turn starts a intent service call to handle in next step the required
 * alarm type
 * 
 * 
 */
public class BookAlarmBroadcastReceiver extends BroadcastReceiver {

    private static final Logger LOG = Logger.getLogger(BookAlarmBroadcastReceiver.class);
    
    /**
     * onReceive runs on the main thread, so the work is passed straight to BookIntentService. A
     * missing or out-of-range extra arrives here as Unknown.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        BookAlarmType alarmType = BookAlarmManagerIntentFactory.getAlarmTypeFromIntent(intent);
        LogMF.debug(LOG, "BookAlarmBroadcastReceiver recived alarm {0}", alarmType);
        BookIntentService.onAlarm(context, alarmType);
    }

}
