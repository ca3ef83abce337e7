/*
 * Builds broadcast PendingIntents that deliver a BookAlarmType's ordinal to
 * BookAlarmBroadcastReceiver, and decodes that ordinal when the broadcast arrives. Request codes
 * are the ordinal plus one of two offsets, so one-shot and repeating alarms of the same type get
 * distinct PendingIntents, and FLAG_UPDATE_CURRENT reuses a matching one while refreshing its
 * extras.
 */
package com.valvoza.booklib.pubsub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A helper class that contains some helper method to construct intents for different type of
 * alarms of the book system
 * 
 * 
 */
public class BookAlarmManagerIntentFactory {

    private static final int INTERVAL_ALARM_OFFSET = 102112;
    private static final int ALARM_OFFSET = 1232112;

    private static final String EXTRA_ALARM_TYPE = "AlarmType.extra";
    
    public static PendingIntent getPendingIntentForAlarm(Context context, BookAlarmType alarmType) {
        return getPendingIntentByAlarmType(context, alarmType, alarmType.ordinal() + ALARM_OFFSET);
    }
    
    public static PendingIntent getPendingIntentForIntervalAlarm(Context context, BookAlarmType alarmType) {
        return getPendingIntentByAlarmType(context, alarmType, alarmType.ordinal() + INTERVAL_ALARM_OFFSET);
    }
    
    public static PendingIntent getPendingIntentByAlarmType(Context context, BookAlarmType alarmType, int alarmId) {
        Intent notificationMessageIntent = new Intent(context, BookAlarmBroadcastReceiver.class);
        notificationMessageIntent.putExtra(EXTRA_ALARM_TYPE, alarmType.ordinal());
        return PendingIntent.getBroadcast(context, alarmId, notificationMessageIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Missing extras, or an ordinal outside the enum, which values() indexing throws on, yield
     * Unknown; an absent key reads as 0, which is WorkFlowManager.
     */
    public static BookAlarmType getAlarmTypeFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return BookAlarmType.Unknown;
        }
        int alarmtype = extras.getInt(EXTRA_ALARM_TYPE);
        try {
            return BookAlarmType.values()[alarmtype];
        }
        catch ( Exception e) {
            return BookAlarmType.Unknown;
        }
    }
}
