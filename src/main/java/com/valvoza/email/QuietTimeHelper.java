/*
 * Decides whether a notification may sound now for an account. It returns true at once when quiet
 * time is off for the account, or when the VIP override is on and the sender is in the VIP contact
 * store. Otherwise it places the stored start and end offsets around local midnight, including
 * windows that cross midnight, and returns false only while the current time lies strictly inside
 * that window.
 */
package com.valvoza.email;

import android.content.Context;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.vip.VipContactStore;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class QuietTimeHelper {

    private static Logger LOG = Logger.getLogger(QuietTimeHelper.class);

    public static boolean isNotQuietTime(Context context, long accountId, final String senderEmail) {
        Preferences prefs = Preferences.getPreferences(context);
        final boolean quietTimeEnabled = prefs.getNotificationQuietTimeEnabled(accountId);
        if (!quietTimeEnabled) {
            LogMF.debug(LOG, "enableAudioNotifications() - The audio notification is enabled - accountId = {0}", accountId);
            return true;
        }

        //we have now to see if the contact is VIP and this is allowed to sound
        final boolean vipSettingOverride = prefs.getNotificationQuietTimeVipOverride();
        if (vipSettingOverride && (senderEmail != null)) {
            //ok override is enabled
            final VipContactStore vipContactStore = VipContactStore.getInstance(context);
            if (vipContactStore.isExists(senderEmail)) {
                //this is a vip that can interrupt us!
                return true;
            }
        }

        // Both values are treated as milliseconds after local midnight and are added to a day's
        // midnight below.
        long startTimeOffset = prefs.getNotificationQuietTimeStarts(accountId);
        long endTimeOffset = prefs.getNotificationQuietTimeEnds(accountId);
        long currentTime = Calendar.getInstance().getTimeInMillis();

        long realStartTime = getTodayMillis() + startTimeOffset;
        long realStopTime;

        // When start is not before end, the window crosses midnight. For 22:00 to 07:00, at 23:30
        // the window is today 22:00 to tomorrow 07:00, and at 06:00 it is yesterday 22:00 to today
        // 07:00. Equal offsets give a full-day window.
        if (startTimeOffset < endTimeOffset) {
            realStopTime = getTodayMillis() + endTimeOffset;
        } else if (currentTime > realStartTime) {
            realStopTime = getTomorrowMillis() + endTimeOffset;
        } else {
            realStartTime = getYesterdayMillis() + startTimeOffset;
            realStopTime = getTodayMillis() + endTimeOffset;
        }

        // Strict comparisons leave the exact start and stop instants outside quiet time.
        if ((currentTime > realStartTime) && (currentTime < realStopTime)) {
            LogMF.info(
                    LOG,
                    "enableAudioNotifications() - The audio notification is disabled: accountId = {0}, currentTime = {1}, realStartTime = {2}, realStopTime = {3}",
                    accountId, currentTime, realStartTime, realStopTime);
            return false;
        }

        LogMF.debug(LOG, "enableAudioNotifications() - The audio notification is enabled - accountId = {0}", accountId);
        return true;
    }

    private static long getTomorrowMillis() {
        Calendar cal = getTodaysCalendar();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    private static long getYesterdayMillis() {
        Calendar cal = getTodaysCalendar();
        cal.add(Calendar.DAY_OF_YEAR, -1);
        return cal.getTimeInMillis();
    }

    private static long getTodayMillis() {
        Calendar cal = getTodaysCalendar();
        return cal.getTimeInMillis();
    }

    /**
     * Builds midnight of the current date in the default time zone; clear() zeroes the
     * milliseconds and the other fields that set() does not touch.
     */
    private static Calendar getTodaysCalendar() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Calendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.clear();
        cal.set(year, month, day, 0, 0, 0);
        return cal;
    }

    public static int getHoursFromTimestamp(long displayTimestamp) {
        return (int)(displayTimestamp / (3600 * 1000));
    }

    /**
     * For 27,000,000 ms the hour helper gives 7 and this gives 30, that is 07:30.
     */
    public static int getMinsFromTimestamp(long displayTimestamp) {
        return (int)((displayTimestamp % (3600 * 1000)) / (60 * 1000)); 
    }

}
