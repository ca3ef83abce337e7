package com.valvoza.emailcommon.provider;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This singleton manages the last sort order for conversations.
 * It is used to make sure when the UI is opened we show the last values that user used.
 * The order is kept in memory and persisted in shared preferences.
 *
 */
public class SortOrderManager {
	

	/**
	 * Persisted by ordinal, so reordering, inserting or removing constants changes what stored
	 * values mean.
	 */
	public static enum SortOrder {
		Date,
		Unread,
		Star,
		Attachment,
		Date_Oldest,
	}
	
	private static final String PREFS_NAME = "com.valvoza.emailcommon.provider.SortOrderManager";
	private static final String SORT_ORDER = "sort_order";
	static private final SortOrderManager s_instance = new SortOrderManager();
	
	private Context m_context = null;

	/**
	 * Each call replaces the stored context, so preference reads and writes use the context from
	 * the latest call.
	 */
	static final synchronized public SortOrderManager getInstance(Context context) {

		s_instance.m_context = context;		
		
		return s_instance;
	}
	
	/**
	 * The current order, loaded lazily from the shared preferences
	 */
	private SortOrder mCurrrentOrder = null;
	
	
	public SortOrder getCurrentSortOrder() {
		// Loaded only once. After that, setSortOrder() keeps memory and preferences in step.
		if(mCurrrentOrder == null) {
			mCurrrentOrder = loadSortOrderPrefs();
		}
		return mCurrrentOrder;
	}

	public void setSortOrder(SortOrder orderBy) {
		mCurrrentOrder = orderBy;
		saveSortOrderPrefs(orderBy);
	}

	private void saveSortOrderPrefs(SortOrder orderBy) {
		SharedPreferences sp = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// commit() writes synchronously before returning.
		sp.edit().putInt(SORT_ORDER, orderBy.ordinal()).commit();
	}

	private SortOrder loadSortOrderPrefs() {
		SharedPreferences sp = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Date is the default when nothing has been saved yet.
		int sortOrderOrdinal = sp.getInt(SORT_ORDER, SortOrder.Date.ordinal());
		return SortOrder.values()[sortOrderOrdinal];
	}
}
