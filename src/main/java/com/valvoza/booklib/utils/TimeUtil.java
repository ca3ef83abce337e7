package com.valvoza.booklib.utils;

import android.text.format.DateUtils;

import javax.inject.Inject;

public class TimeUtil {
  @Inject
  public TimeUtil() {
  }

  public long getCurrentTimeInMillis(){
    return System.currentTimeMillis();
  }

  /**
   * Return the current time of the day in Millis
   */
  public long getCurrentTimeInDayInMillis() {
    // Milliseconds since midnight UTC, as epoch time counts from UTC; e.g. 90,000,000 gives
    // 3,600,000, which is 01:00 UTC.
    return System.currentTimeMillis() % DateUtils.DAY_IN_MILLIS;
  }
}
