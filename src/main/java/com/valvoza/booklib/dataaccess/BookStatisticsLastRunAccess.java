package com.valvoza.booklib.dataaccess;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;

/**
 * Stores the time of the last book statistics run in SharedPreferences.
 */
public class BookStatisticsLastRunAccess implements IBookStatisticsLastRunAccess {

	private static final String PREFERENCES_FILE = "BookStatistics.Prefs";
	private static final String PREFERENCES_KEY_LAST_BOOK_STATS_TIME = "LastBookStatsTime";

	private SharedPreferences mSharedPreferences;

	@Inject
	public BookStatisticsLastRunAccess(Context context) {
		mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	}

	@Override
	public long getLastBookStatsTime() {
		return mSharedPreferences.getLong(PREFERENCES_KEY_LAST_BOOK_STATS_TIME, 0);
	}

	@Override
	public void setLastBookStatTime(long time) {
		mSharedPreferences.edit().putLong(PREFERENCES_KEY_LAST_BOOK_STATS_TIME, time).commit();
	}
}
