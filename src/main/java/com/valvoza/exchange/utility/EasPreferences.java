package com.valvoza.exchange.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper class to manage application shared preferences
 */
public class EasPreferences {
	
    public static final String PREFERENCES_FILE = "EMail.EAS";
    private final SharedPreferences mSharedPreferences;
    
	/** A key used in preferences for storing the maximal value to search in EAS */
    private static final String MAX_VALUES_TO_SEARCH_IN_EXCHANGE = "MaxValuesToSearchInExchange";

    /** A key used in preferences for storing the minimal value to search in EAS */
    private static final String MIN_VALUES_TO_SEARCH_IN_EXCHANGE = "MinValuesToSearchInExchange";


    private EasPreferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }
    
    private static EasPreferences sInstace;
    
    /**
     * @param context
     * @return instance of message preferences
     */
    public static EasPreferences getInstance(Context context) {
        // The first caller's context opens the preferences file; contexts passed on later calls
        // are ignored.
        if (sInstace == null)
            sInstace = new EasPreferences(context);
        return sInstace;
    }
    
	private String getKey(long accountId, String key) {
		// The key is the account id followed by the name, e.g. account 7 gives
		// "7MaxValuesToSearchInExchange", so each account keeps its own values.
		return accountId + key;
	}
	
	/**
	 * @return the stored maximal number of mail entries to query in a partial search, or defaultVal if none is stored
	 */
	public int getEasExtendedSearchTargetCount(long accountId, int defaultVal){
		return mSharedPreferences.getInt(getKey(accountId, MAX_VALUES_TO_SEARCH_IN_EXCHANGE), defaultVal);
	}
	public void setEasExtendedSearchTargetCount(long accountId, int val){
		// apply() writes to disk asynchronously, but a getter called right after already sees the
		// new value.
		mSharedPreferences.edit().putInt(getKey(accountId, MAX_VALUES_TO_SEARCH_IN_EXCHANGE), val).apply();
	}
	
	/**
	 * @return the stored minimal number of mail entries to query in a partial search, or defaultVal if none is stored
	 */
	public int getEasExtendedSearchMinTargetCount(long accountId, int defaultVal){
		return mSharedPreferences.getInt(getKey(accountId, MIN_VALUES_TO_SEARCH_IN_EXCHANGE), defaultVal);
	}
	public void setEasExtendedSearchMinTargetCount(long accountId, int val){
		mSharedPreferences.edit().putInt(getKey(accountId, MIN_VALUES_TO_SEARCH_IN_EXCHANGE), val).apply();
	}
	
	
	
}
