/*
 * Wraps one private SharedPreferences file as a process-wide singleton that holds keep-alive
 * report settings and the popup content strings written by the push popup fetch. The Context
 * passed to the first getParseSharedPreferences call decides which preferences file is used for
 * the rest of the process. Keep-alive values are written with commit, which blocks until stored,
 * while popup content and the local update day use apply, which writes in the background. The last
 * local update day is also cached in a static field, read once when the instance is built.
 */
package com.valvoza.emailcommon.parseimpl;

import android.content.Context;
import android.content.SharedPreferences;

public class ParseSharedPreferences{

	private static ParseSharedPreferences sParseSharedPreferences;
	private final SharedPreferences mPreferences;
	
	private static final String KEEP_ALIVE_TIME_IN_DAY_TO_REPORT = "keep_alive_time_in_day_to_report";
	private static final String KEEP_ALIVE_LAST_REPORT = "keep_alive_last_successful_report_time";
	private static final String GENERIC_PUSH_POPUP_CONTENT = "push_popup";
	private static final String ADD_ACCOUNT_POPUP_CONTENT = "add_account_popup_content";
	private static final String KEEP_ALIVE_ALARM_SET = "keep_alive_alarm_set";
	private static final String FILE_NAME = "Parse.Store";

	private static final String KEEP_ALIVE_LAST_UPDATED_YEAR = "keep_alive_last_updated_year";
	private static final String KEEP_ALIVE_LAST_UPDATED_PARSE_YEARLYBIT_OBJECT_ID = "keep_alive_last_updated_parse_yearlybiy_object_id";
	private static final String KEEP_ALIVE_LAST_LOCAL_UPDATE_IN_DAYS = "keep_alive_last_local_update";
	private static final String PLEASE_UPGRADE_POPUP_CONTENT = "please_upgrade_popup_content";
	private static final String DONATION_POPUP_CONTENT = "donation_popup_content";
	private static final String DONATION_POPUP_SHOULD_SHOW = "DONATION_POPUP_SHOULD_SHOW";
	/**
	 * Cache of the value stored under KEEP_ALIVE_LAST_LOCAL_UPDATE_IN_DAYS. Its getter reads only
	 * this field, so the value must be changed through setLastUpdatedInParseOpenDayInMilis to stay
	 * in step with the file.
	 */
	private static long mLastKeepaliveLocalUpdateInDays;
	

	private ParseSharedPreferences(Context context){
		mPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		mLastKeepaliveLocalUpdateInDays = mPreferences.getLong(KEEP_ALIVE_LAST_LOCAL_UPDATE_IN_DAYS, 0);
	}
	
	/**
	 * Synchronised so that concurrent first calls cannot build two instances.
	 */
	public static synchronized ParseSharedPreferences getParseSharedPreferences(Context context){
		if (sParseSharedPreferences == null){
			sParseSharedPreferences = new ParseSharedPreferences(context);
		}
		
		return sParseSharedPreferences;
	}
	
	/**
	 * Gives raw access to the same file, so any keys written through it share a namespace with the
	 * constants above.
	 */
	public static synchronized SharedPreferences getSharedPreferences(Context context) {
		return getParseSharedPreferences(context).mPreferences;
	}
	
	public void setKeepAliveTimeInDayToReport(int keepAliveTimeInDayToReport){
		mPreferences.edit().putInt(KEEP_ALIVE_TIME_IN_DAY_TO_REPORT, keepAliveTimeInDayToReport).commit();
	}
	
	public int getKeepAliveTimeInDayToReport(){
		// -1 means no time has been stored, which isKeepAliveTimeSet relies on.
		return mPreferences.getInt(KEEP_ALIVE_TIME_IN_DAY_TO_REPORT, -1);
	}
	
	public void setKeepAliveLastUsageReportTime(long lastKeepAliveReportTime){
		mPreferences.edit().putLong(KEEP_ALIVE_LAST_REPORT, lastKeepAliveReportTime).commit();
	}
	
	public long getKeepAliveLastUsageReportTime(){
		return mPreferences.getLong(KEEP_ALIVE_LAST_REPORT, -1);
	}
	
	public boolean isKeepAliveTimeSet() {
		return getKeepAliveTimeInDayToReport() != -1;
	}

	/**
	 * Stores a flag only; no alarm is scheduled here, and nothing in this class clears it.
	 */
	public void setKeepAliveAlarm() {
		mPreferences.edit().putBoolean(KEEP_ALIVE_ALARM_SET, true).commit();
	}
	
	public boolean isKeepAliveAlarmSet(){
		return mPreferences.getBoolean(KEEP_ALIVE_ALARM_SET, false);
	}

	public void setLastSavedKeepAliveBitsYearValue(int year) {
		mPreferences.edit().putInt(KEEP_ALIVE_LAST_UPDATED_YEAR, year).commit();
	}
	
	public void setLastSavedYearlyBitObjectId(String parseObjectToSaveID) {
		mPreferences.edit().putString(KEEP_ALIVE_LAST_UPDATED_PARSE_YEARLYBIT_OBJECT_ID, parseObjectToSaveID).commit();
	}
	
	public int getYearLastSavedKeepAliveBits(){
		// 0 when no year was saved; the object id getter below defaults to an empty string
		// instead.
		return mPreferences.getInt(KEEP_ALIVE_LAST_UPDATED_YEAR, 0);
	}
	
	public String getLastSavedYearlyBitObjectId(){
		return mPreferences.getString(KEEP_ALIVE_LAST_UPDATED_PARSE_YEARLYBIT_OBJECT_ID, "");
	}

	public long getLastUpdatedInParseOpenDayInDays() {
		return mLastKeepaliveLocalUpdateInDays;
	}

	/**
	 * Converts milliseconds to whole days since the epoch by integer division by 86,400,000. For
	 * example, 172,900,000 ms gives 2, so any time within the same day stores the same value.
	 */
	public void setLastUpdatedInParseOpenDayInMilis(long openDay) {
		mLastKeepaliveLocalUpdateInDays = openDay / (24*3600*1000);
		mPreferences.edit().putLong(KEEP_ALIVE_LAST_LOCAL_UPDATE_IN_DAYS, mLastKeepaliveLocalUpdateInDays).apply();
	}

	public String getGenericPushMessageContentValue() {
		// The content getters return null when the fetch has not stored a value for that popup
		// type.
		return mPreferences.getString(GENERIC_PUSH_POPUP_CONTENT, null);
	}

	public void setGenericPushMessageContentValue(String genericContentStr) {
		mPreferences.edit().putString(GENERIC_PUSH_POPUP_CONTENT, genericContentStr).apply();
	}

	public String getAddAccountPushMessageContentValue() {
		return mPreferences.getString(ADD_ACCOUNT_POPUP_CONTENT, null);
	}

	public void setAddAccountPushMessageContentValue(String addAccountContentStr) {
		 mPreferences.edit().putString(ADD_ACCOUNT_POPUP_CONTENT,
				 addAccountContentStr).apply();
	}

	public void setPleaseUpgradePushMessageContentValue(
			String pleaseUpgradeContentStr) {
		mPreferences.edit().putString(PLEASE_UPGRADE_POPUP_CONTENT,
				pleaseUpgradeContentStr).apply();
	}

	public String getPleaseUpgradePushMessageContentValue() {
		return mPreferences.getString(PLEASE_UPGRADE_POPUP_CONTENT, null);
	}

	public void setDonationPushMessageContentValue(
			String donationContentStr) {
		mPreferences.edit().putString(DONATION_POPUP_CONTENT,
				donationContentStr).apply();
	}

	public String getDonationPushMessageContentValue() {
		return mPreferences.getString(DONATION_POPUP_CONTENT, null);
	}

	public void setShouldShowDonation(boolean b) {
		mPreferences.edit().putBoolean(DONATION_POPUP_SHOULD_SHOW, b).apply();
	}

	public boolean getShouldShowDonation() {
		return mPreferences.getBoolean(DONATION_POPUP_SHOULD_SHOW, false);
	}
	
}
