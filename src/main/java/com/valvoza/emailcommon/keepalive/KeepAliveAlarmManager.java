package com.valvoza.emailcommon.keepalive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valvoza.emailcommon.parseimpl.ParseSharedPreferences;

import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This class manages the daily alarm used to trigger the keep alive check.
 * First time the alarm is set, the time in the day is selected randomly and stored in shared preferences.
 */
public class KeepAliveAlarmManager {

	private static final Logger LOG = Logger.getLogger(KeepAliveAlarmManager.class);
	
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
	
	/**
	 * Sets up the repeating alarm and, if not selected yet, randomly selects which 
	 * time in day will keep alive be checked.
	 * @param context
	 */
	private static void setAlarm(Context context) {
	    //Notice, alarm intent is unique by intent's filter and requestCode
		Intent intent = new Intent(context, KeepAliveAlarmReceiver.class);
		// With the same intent and request code the same PendingIntent comes back, so a forced
		// reset replaces the earlier repeating alarm instead of adding a second one.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		//We always check if time in day is already set. If not, we set and persist random time in day w'll check keep alive
	    ParseSharedPreferences sharePref = ParseSharedPreferences.getParseSharedPreferences(context);
	    // The random second is drawn only once and persisted, so every later reschedule keeps the
	    // same time of day.
	    if (!sharePref.isKeepAliveTimeSet()) {
	    	int timeInSecondsToday = getRandomTimeInDay();
	    	sharePref.setKeepAliveTimeInDayToReport(timeInSecondsToday);
	    }
	    
	    int timeInSecondsToAdd = sharePref.getKeepAliveTimeInDayToReport();
	    long nextAlarm = getNextAlarmTime(context);
	    
        // Set the alarm to start at first alarm time
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The first firing is the next occurrence of the stored second, and it repeats every 24
        // hours after that.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, nextAlarm, AlarmManager.INTERVAL_DAY, alarmIntent);

        LogMF.info(LOG, "About to setup alarm in timestamp{0},time in seconds in day={1}", nextAlarm, timeInSecondsToAdd);

	    //Mark we have set the alarm
	    sharePref.setKeepAliveAlarm();

	}

    /**
     * Sets up the alarm for keep alive check unless already set up earlier
     * 
     * @param context
     * @param forceAlarm - if set, will set the alarm even if it was already set.
     */
    public static void setAlarmIfNeeded(Context context, boolean forceAlarm) {
        // forceAlarm skips the stored flag, so setAlarm runs again and the schedule is recomputed
        // from now.
        if (!forceAlarm && isAlarmAlreadySet(context)) {
            LogMF.info(LOG, "setAlarmIfNeeded() - keep alive alarm already set.force={0}",forceAlarm);
        } else {
            setAlarm(context);
        }
    }

	public static long getCalculateLastAlarmTime(Context context) {
		ParseSharedPreferences sharePref = ParseSharedPreferences.getParseSharedPreferences(context);
	    int timeInSecondsToAdd = sharePref.getKeepAliveTimeInDayToReport();
		
		long todayAlaram = getTodayAlarm(context, timeInSecondsToAdd);
		// Returns today's slot if it has already passed (equality counts as passed), otherwise
		// yesterday's. Example: slot 10:00 UTC, now 08:00 UTC gives yesterday 10:00 UTC.
		return todayAlaram <= System.currentTimeMillis() ? todayAlaram : todayAlaram - AlarmManager.INTERVAL_DAY;
	}

	private static long getNextAlarmTime(Context context) {
		ParseSharedPreferences sharePref = ParseSharedPreferences.getParseSharedPreferences(context);
	    int timeInSecondsToAdd = sharePref.getKeepAliveTimeInDayToReport();
		
		long todayAlaram = getTodayAlarm(context, timeInSecondsToAdd);
		// Returns today's slot if it is still ahead (equality counts as ahead), otherwise
		// tomorrow's. Example: slot 10:00 UTC, now 11:00 UTC gives tomorrow 10:00 UTC.
		return todayAlaram >= System.currentTimeMillis() ? todayAlaram : todayAlaram + AlarmManager.INTERVAL_DAY;
	}

    private static boolean isAlarmAlreadySet(Context context) {
        ParseSharedPreferences sharePref = ParseSharedPreferences.getParseSharedPreferences(context);
        return sharePref.isKeepAliveAlarmSet();
    }
	
	private static long getTodayAlarm(Context context, int timeInSecondsToAdd) {
		long currentTime = System.currentTimeMillis();
		
	    GregorianCalendar cal = new GregorianCalendar(UTC_TIMEZONE);
	    cal.setTimeInMillis(currentTime);
	    // Midnight is taken in UTC, not the device time zone, so the local hour of the alarm moves
	    // with the user's zone.
	    cal.set(GregorianCalendar.HOUR, 0);
	    cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
	    cal.set(GregorianCalendar.MINUTE, 0);
	    cal.set(GregorianCalendar.SECOND, 0);
	    // Example: 37800 seconds after midnight gives 10:30:00 UTC.
	    cal.add(GregorianCalendar.SECOND, timeInSecondsToAdd);
	    
	    return cal.getTimeInMillis();
	}
	
	private static int getRandomTimeInDay() {
		Random randomGenerator = new Random();
		// Yields 0 to 86399, so any second of the UTC day can be chosen.
		return randomGenerator.nextInt(60*60*24);
	}
        
}
