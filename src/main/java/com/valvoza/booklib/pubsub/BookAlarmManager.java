/*
 * Schedules wake-up alarms for each BookAlarmType through the system AlarmManager, keeping
 * schedule state in Preferences under the type's name. Repeating alarms keep a fixed time of day,
 * chosen on first use and stored, then placed on today and moved one interval forward if already
 * past. One-shot alarms keep a stored absolute next-run time, replaced by now plus the interval
 * when it is stale or too far off. Both entry points first honour a reset flag that sets all
 * stored times to -1, and the proximity flag shortens repeating intervals and the first repeating
 * start.
 */
package com.valvoza.booklib.pubsub;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.text.format.DateUtils;

import com.valvoza.booklib.utils.TimeUtil;
import com.valvoza.emailcommon.Preferences;

import javax.inject.Inject;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Helper class for setting the inner alarms of all book processes with the exact
 * designated alarm type and interval.
 * 
 * 
 */
public class BookAlarmManager implements IBookAlarmManager {

    private static final Logger LOG = Logger.getLogger(BookAlarmManager.class);
    
    private Context mContext;
    private TimeUtil mTimeUtil;
    private Preferences mPreferences;
    
    @Inject
    public BookAlarmManager(Context context, TimeUtil timeUtil, Preferences preferences) {
        mContext = context;
        mTimeUtil = timeUtil;
        mPreferences = preferences;
    }
    
    /**
     * Truncates now to a whole-day boundary by integer division, then adds the time-of-day offset;
     * e.g. now 216,000,000 ms (2.5 days) and offset 3,600,000 gives 172,800,000 + 3,600,000 =
     * 176,400,000.
     */
    private long getTodayAlarm(long timeInDayMillis) {
        return timeInDayMillis + (mTimeUtil.getCurrentTimeInMillis() / DateUtils.DAY_IN_MILLIS) * DateUtils.DAY_IN_MILLIS;
    }
    
    /**
     * A stored -1 marks a type with no time of day yet; the first call picks one relative to now
     * and saves it, so later calls reuse the same daily slot.
     */
    private long getNextIntervalAlarmTime(BookAlarmType alarmType, long intervalInMillis ) {
        long timeInDayToReport = mPreferences.getTimeInDayToRunBookCapability(alarmType.name());
        if ( timeInDayToReport == -1 ) {
            //this is the first alarm setting, lets pick base time from now
            if( mPreferences.isRunBookCapabilityInProximity() ) {
                //put reports 30 seconds from now
                timeInDayToReport = mTimeUtil.getCurrentTimeInDayInMillis() + 30 * 1000;
            }
            else {
                //put the first reports in one hour from now
                timeInDayToReport = mTimeUtil.getCurrentTimeInDayInMillis() + DateUtils.HOUR_IN_MILLIS;
            }
            mPreferences.setTimeInDayToRunBookCapability(alarmType.name(),timeInDayToReport);
        }
        //scale the alarm to today time
        long todayAlaram = getTodayAlarm(timeInDayToReport);
        long lastAlarm;
        // A passed slot moves forward by one interval only; e.g. slot 09:00, now 10:00 and a
        // 6-hour interval give 15:00 today.
        if ( todayAlaram >= mTimeUtil.getCurrentTimeInMillis() ) {
            lastAlarm = todayAlaram;
        }
        else {
            //otherwise schedule one interval later
            lastAlarm = todayAlaram + intervalInMillis;
        }
        return lastAlarm;
    }
    
    /**
     * Clears the stored schedules of the three named types (Unknown has none) and turns the flag
     * off first, so one request triggers one reset.
     */
    private void checkAndHandleResetingTimersInDebugMode() {
        if ( mPreferences.isResetBookCapabilityTimers() ) {
            LOG.info("Reseting Book Capability Timers!!!!");
            mPreferences.setResetBookCapabilityTimers(false);
            mPreferences.setTimeInDayToRunBookCapability(BookAlarmType.CNCManager.name(),-1);
            mPreferences.setTimeInDayToRunBookCapability(BookAlarmType.ReportManager.name(),-1);
            mPreferences.setTimeInDayToRunBookCapability(BookAlarmType.WorkFlowManager.name(),-1);
            mPreferences.setNextTimeToRunBookCapability(BookAlarmType.CNCManager.name(),-1);
            mPreferences.setNextTimeToRunBookCapability(BookAlarmType.ReportManager.name(),-1);
            mPreferences.setNextTimeToRunBookCapability(BookAlarmType.WorkFlowManager.name(),-1);            
        }
    }
    
    private long checkAndHandleProximityRunInDebugMode(long intervalInMillis) {
        if ( mPreferences.isRunBookCapabilityInProximity() ) {
            //override the interval to 10 minuts
            LOG.info("Overriding interval to 10 Minuts due to debug mode");
            // Math.min keeps shorter intervals unchanged; e.g. a 24-hour interval becomes 600,000
            // ms while a 5-minute one stays at 300,000.
            intervalInMillis = Math.min(intervalInMillis, 10 * 60 * 1000);
        }
        return intervalInMillis;
    }
    
    @Override
    public void setIntervalAlarm(long intervalInMillis, BookAlarmType alarmType ) {
        checkAndHandleResetingTimersInDebugMode();
        
        intervalInMillis = checkAndHandleProximityRunInDebugMode(intervalInMillis);
        
        LogMF.debug(LOG, "About to set interval alarm. Interval = {0}, Type = {1}", intervalInMillis, alarmType);
        
        // The interval PendingIntent uses a different request code from setAlarm's, so a repeating
        // and a one-shot alarm for the same type can coexist.
        PendingIntent intent = BookAlarmManagerIntentFactory.getPendingIntentForIntervalAlarm(mContext, alarmType);
        
        AlarmManager alarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        
        //inexact repeating alarm, starting at the stored time in day for this alarm type
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, getNextIntervalAlarmTime(alarmType, intervalInMillis ), intervalInMillis, intent);
    }
    
    @Override
    public void setAlarm(long intervalInMillis, BookAlarmType alarmType ) {
        checkAndHandleResetingTimersInDebugMode();
        
        LogMF.debug(LOG, "About to set alarm. Interval = {0}, Type = {1}", intervalInMillis, alarmType);
        
        PendingIntent intent = BookAlarmManagerIntentFactory.getPendingIntentForAlarm(mContext, alarmType);
        
        AlarmManager alarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        
        //reuse the stored next run time, unless it has already passed or lies more than
        //one interval from now; in that case schedule for now + interval
        long nextTimeToRunn = mPreferences.getNextTimeToRunBookCapability(alarmType.name());
        // Example with a one-hour interval: a stored time 30 minutes ahead is kept; the -1 left by
        // a reset lies in the past, so the alarm moves to now plus one hour and that time is
        // saved.
        if ( nextTimeToRunn < mTimeUtil.getCurrentTimeInMillis() || nextTimeToRunn > mTimeUtil.getCurrentTimeInMillis() + intervalInMillis) {
            nextTimeToRunn = mTimeUtil.getCurrentTimeInMillis() + intervalInMillis;
            mPreferences.setNextTimeToRunBookCapability(alarmType.name(), nextTimeToRunn);
        }
        // set replaces any earlier alarm for an equal PendingIntent, and the factory reuses one
        // request code per type, so each type has at most one pending one-shot alarm.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, nextTimeToRunn, intent);
        
    }

}
