package com.valvoza.booklib.data;

import android.content.SharedPreferences;

import com.valvoza.booklib.utils.TimeUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps SharedPreferences storage for settings related to the filtering in controller
 */
public class FilterSettings {

  private static final String PREFERENCES_KEY_FILTERING_CONFIGURATION = "FilteringConfig";
  private static final String PREFERENCES_KEY_INTERESTING_SENDERS     = "Sender";
  private static final String PREFERENCES_KEY_LAST_UPDATE_TIME        = "LastTimeUpdate";

  private SharedPreferences   mSharedPreferences;

  private TimeUtil            mTimeUtil;

  /**
   * @param sharedPreferences
   * @param timeUtil
   */
  public FilterSettings(SharedPreferences sharedPreferences, TimeUtil timeUtil) {
    super();
    mSharedPreferences = sharedPreferences;
    mTimeUtil = timeUtil;
  }

  /**
   * Sets the timestamp of the latest update to the current time in millis perspective
   */
  void setLatestUpdateTimestamp() {
    mSharedPreferences.edit().putLong(PREFERENCES_KEY_LAST_UPDATE_TIME, mTimeUtil.getCurrentTimeInMillis()).commit();
  }

  /**
   * @return the latest timestamp whereupon settings were updated. 0 if an update wasn't found
   */
  public long getLatestUpdateTimestamp() {
    // note - in order to know that an update hasn't been made we are using "0" as an indication -
    // thus passing "0" as default value for the get call
    return mSharedPreferences.getLong(PREFERENCES_KEY_LAST_UPDATE_TIME, 0);
  }

  /**
   * @return the stored set of interesting senders, empty if none was stored
   */
  public Set<String> getInterestingSenders() {
    // An empty set is returned when nothing is stored. The returned set belongs to
    // SharedPreferences and should not be changed in place.
    return mSharedPreferences.getStringSet(PREFERENCES_KEY_INTERESTING_SENDERS, new HashSet<String>());
  }

  public void setInterestingSenders(Set<String> sendersList) {
    Set<String> currentInterestingSenders = getInterestingSenders();
    // The timestamp moves only when the set differs, so storing the same senders again leaves the
    // update time as it was.
    if (!currentInterestingSenders.equals(sendersList)) {
      // commit() writes synchronously; the sender set and the timestamp are written in two
      // separate commits.
      mSharedPreferences.edit().putStringSet(PREFERENCES_KEY_INTERESTING_SENDERS, sendersList).commit();
      setLatestUpdateTimestamp();
    }
  }

  public String getFilteringConfiguration() {
    return mSharedPreferences.getString(PREFERENCES_KEY_FILTERING_CONFIGURATION, "");
  }

  public void setFilteringConfiguration(String regEx) {
    String currentRegEx = getFilteringConfiguration();
    if (currentRegEx != regEx) {
      mSharedPreferences.edit().putString(PREFERENCES_KEY_FILTERING_CONFIGURATION, regEx).commit();
    }
    setLatestUpdateTimestamp();
  }
}
