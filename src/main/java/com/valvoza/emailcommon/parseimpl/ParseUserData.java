package com.valvoza.emailcommon.parseimpl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.ads.CommercePosition;
import com.valvoza.emailcommon.ads.CommerceType;
import com.valvoza.emailcommon.ads.CommerceVendor;
import com.valvoza.emailcommon.ads.GetAdsTrackingStatus;
import com.valvoza.emailcommon.outbrain.GetUserIdResponse;
import com.valvoza.emailcommon.utility.Utility;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * User general data - not related to a single day
 * @note: Do not access the data until Parse client is initialized  
 */
public class ParseUserData {
  
  /**
   * Parse class name under which every user row is stored and queried.
   */
  public static final String CLASS_NAME = "UserData";
  
  private static final Logger log = Logger.getLogger(ParseUsageData.class);
  
  /**
   * 4 * 60 * 60 * 1000 = 14,400,000 ms, so at most one IP country lookup every 4 hours when none
   * is stored.
   */
  private static final long NET_LOCATION_REFRESH_TIME_GAP_TRIGER = 4 * 60 * 60 * 1000;
  
  private static final String APP_VERSSION_COLUMN = "version";
  private static final String TTS_EULA_ACCEPTED_COLUMN = "ttsEulaAccepted";
  private static final String ADS_COLUMN = "ads";
  private static final String TTS_ENABLED_COLUMN = "tts_enabled";
  private static final String EX_BYPASS_COLUMN = "exchangeBypass";
  private static final String DISTRIBUTOR_ID = "distributorId";
  private static final String USER_COMMERCE_VENDOR_ID = "UserCommerceVendor";
  private static final String USER_COMMERCE_TYPE_ID = "UserCommerceType";
  private static final String DEFAULT_LOCAL = "defaultLocal";
  private static final String SIM_OPEARATOR_COUNTRY = "simOperatorCountry";
  private static final String IS_OPT_OUT = "isOptOut";
  private static final String FIRST_INSTALLATED_TIME_COLUMN = "firstInstallatedTime";
  private static final String MAILWISE_ID_COLUMN = "mailwiseID";
  private static final String TTS_DEFAULT_LANG = "ttsDefaultLang";
  private static final String COMMERCE_POSITION_COLUMN = "commercePosition";
  private static final String IP_COUNTRY = "netCountryCode";
  
  /**
   * Runs only when the keep-alive helper asks for a save. Each column is written only through the
   * helpers, so an unchanged value leaves the object clean and no save happens.
   */
  public static void updateAndSendToParseIfNeededStatic(Context context, String mailwiseId) {
    log.debug("Requsted to update User Date in Parse");
    if (ParseKeepAliveHelper.isKeepaliveSaveToParseNeeded(context)) {
      ParseObject userData = getFirstOrCreate(mailwiseId);
      try {
        ParseHelper.updatePraseObjectIfNeeded(userData, APP_VERSSION_COLUMN, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
      } catch (PackageManager.NameNotFoundException e) {
        log.error("Failed updating version name in parse", e);
      }
      Preferences prefs = Preferences.getPreferences(context);
      ParseHelper.updatePraseObjectIfNeeded(userData, ADS_COLUMN, prefs.isAdsEnabled());
      // Written only when the column is empty, so the first stored install time is kept.
      updatePraseDateIfColumnIsEmpty(userData, FIRST_INSTALLATED_TIME_COLUMN, new Date(Utility.getFirstInstallationMillis(context.getPackageManager(), context.getPackageName())));
      ParseHelper.updatePraseObjectIfNeeded(userData, TTS_ENABLED_COLUMN, Preferences.isTTSEnabled());
      ParseHelper.updatePraseObjectIfNeeded(userData, TTS_EULA_ACCEPTED_COLUMN, prefs.isTTSEulaAccepted());
      CommercePosition commrecePosition = prefs.getCommercePosition();
      String commrecePositionLabel = commrecePosition != null ? commrecePosition.name() : null;
      ParseHelper.updatePraseObjectIfNeeded(userData, COMMERCE_POSITION_COLUMN, commrecePositionLabel);
      ParseHelper.updatePraseObjectIfNeeded(userData, ParseUserData.TTS_DEFAULT_LANG, prefs.getDefaultTTSLang());
      ParseHelper.updatePraseObjectIfNeeded(userData, DISTRIBUTOR_ID, prefs.getDistributorId());
      // A null lookup result leaves any stored country as is.
      getAndUpdateNetLocation(userData);
      CommerceVendor userCommerceVendor = prefs.getUserCommerceVendor();
      if (userCommerceVendor != null) {
        ParseHelper.updatePraseObjectIfNeeded(userData, ParseUserData.USER_COMMERCE_VENDOR_ID, userCommerceVendor.name());
      }
      CommerceType userCommerceType = prefs.getUserCommerceType();
      if (userCommerceType != null) {
        ParseHelper.updatePraseObjectIfNeeded(userData, ParseUserData.USER_COMMERCE_TYPE_ID, userCommerceType.name());
      }
      // Unknown and Failed are not written, so a status that could not be read never overwrites a
      // known one.
      GetUserIdResponse.UserAdsTrackingStatus adsStatus = GetAdsTrackingStatus.getUserAdsTrackingStatus(context);
      ParseHelper.updatePraseObjectIfNeeded(userData, ParseUserData.DEFAULT_LOCAL, Locale.getDefault().toString());
      String simProviderCountry = getSimProviderCountry(context);
      // An empty SIM country is not written, so a stored value is not cleared.
      if (simProviderCountry != null && !simProviderCountry.isEmpty()) {
        ParseHelper.updatePraseObjectIfNeeded(userData, ParseUserData.SIM_OPEARATOR_COUNTRY, simProviderCountry);
      }
      if (adsStatus != GetUserIdResponse.UserAdsTrackingStatus.Unknown && adsStatus != GetUserIdResponse.UserAdsTrackingStatus.Failed) {
        ParseHelper.updatePraseObjectIfNeeded(userData, ParseUserData.IS_OPT_OUT, adsStatus.toString());
      }
      ParseHelper.updatePraseObjectIfNeeded(userData, EX_BYPASS_COLUMN, prefs.isExchangeBypassCodeEntered());
      // the last thing to do before we call save
      if (userData.isDirty()) {
        // in case this is a new one (can happen for example if we did not get the device id during the main life cycle)
        ParseHelper.updatePraseObjectIfNeeded(userData, MAILWISE_ID_COLUMN, mailwiseId);
        // let's save!
        if (ParseHelper.saveWithAcl(userData)) {
          log.info("Saved new user data to Parse");
        } else {
          try {
            // On a failed server save the changes are pinned locally, so they are not lost.
            userData.pin();
            log.info("Faile to save to server - Updated new user data locally in Parse");
          } catch (ParseException e) {
            log.error("User data failed to update", e);
          }
        }
      }
    }
  }

  /**
   * Returns the looked-up code, which may be null. The column is only updated when the code is
   * non-null.
   */
  private static String getAndUpdateNetLocation(ParseObject userData) {
    String ipCountry = Utility.getCountryCodeByIP();
    if (ipCountry != null) {
      ParseHelper.updatePraseObjectIfNeeded(userData, IP_COUNTRY, ipCountry);
    }
    return ipCountry;
  }

  
  /**
   * Never returns null. It tries the local datastore, then the server, and otherwise creates and
   * pins a new object keyed by the id. Any query error other than not-found also ends in a new
   * object.
   */
  private static ParseObject getFirstOrCreate(String mailwiseId) {
    ParseQuery<ParseObject> query = new ParseQuery(CLASS_NAME);
    query.whereEqualTo(MAILWISE_ID_COLUMN, mailwiseId);
    // first try to get from local store
    query.fromLocalDatastore();
    ParseObject userData = null;
    try {
      // our goal here is to find if this is a new user or existing one so let's try the first faster localdatastore
      userData = query.getFirst();
    } catch (ParseException e1) {
      if (e1.getCode() == ParseException.OBJECT_NOT_FOUND) {
        log.info("User no found locally - we should check on server");
      } else {
        log.error("Failed query from local data store", e1);
      }
    }
    if (userData == null) {
      // ok try and get from the server (if this is just a case where we moved to a new device for example
      ParseQuery<ParseObject> queryFromServer = new ParseQuery(CLASS_NAME);
      queryFromServer.whereEqualTo(MAILWISE_ID_COLUMN, mailwiseId);
      try {
        userData = queryFromServer.getFirst();
        // The server copy is pinned so the next call finds it locally.
        userData.pin();
      } catch (ParseException e) {
        // if this is the case its quite obvious - we will create a new object
        if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
          log.info("User no found - we should create one a new one"); 
        } else {
          log.error("Failed query from server ", e);
        }
      }
    }
    if (userData == null) {
      // ok, this is a *new* user so we need to create a new object
      userData = new ParseObject(CLASS_NAME);
      userData.put(MAILWISE_ID_COLUMN, mailwiseId);
      // let's store it in the local datastore to get it faster next time
      try {
        userData.pin();
      } catch (ParseException e) {
        log.error("Failed pin newly created object", e);
      }
    }
    return userData;
  }
  
  // sometime we don't update so we won't know that it is dirty easly
  public static void updatePraseDateIfColumnIsEmpty(ParseObject userData, String columnName, Date existingObjectDate) {
    Object date = userData.get(columnName);
    // if there isn't a value, just assign one
    if (date == null) {
      userData.put(columnName, existingObjectDate);
    }
  }
  
  private static String getSimProviderCountry(Context context) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service gives null; callers treat null and empty alike.
    return tm == null ? null : tm.getSimCountryIso();
  }
  
  /**
   * Call this method only when you are sure the parse is initialized
   * @see ParseHelper
   * @return The last recognized IP location - empty string (or null) if no IP location was found
   */
  public static String fetchNetLocation(Context context) {
    if (!ParseHelper.isInitilized()) {
      log.error("fetchNetLocation failed - Parse isn't initilized");
      return "";
    }
    String deviceId;
    try {
      // The device id is used as the mailwise id key for the user row.
      deviceId = Device.getDeviceId(context);
    } catch (IOException e) {
      LogMF.error(log, e, "fetchNetLocation failed - can't get the device id", null);
      return "";
    }
    ParseObject userData = getFirstOrCreate(deviceId);
    // A stored non-empty country is returned at once, without the 4-hour check.
    String existingNetLocation = userData.getString(IP_COUNTRY);
    if (existingNetLocation != null && !existingNetLocation.isEmpty()) {
      return existingNetLocation;
    }
    // ok no net location (or at least an empty one) lets check if we are in a good time for refresh
    Preferences prefs = Preferences.getPreferences(context);
    long lastGeoLocationCheckTime = prefs.getLastNetLocationCheckTime();
    long now = System.currentTimeMillis();
    if (now < lastGeoLocationCheckTime) {
      // we probably fiddled the time to be able to get more hinting from the server (than in the past)
      lastGeoLocationCheckTime = 0;
    }
    // Example: last check at 10:00 and now 15:00 is 5 h > 4 h, so a refresh runs; at 13:00 it
    // returns "".
    if (now - lastGeoLocationCheckTime > ParseUserData.NET_LOCATION_REFRESH_TIME_GAP_TRIGER) {
      // long enough - refresh the net location
      String netLocation = getAndUpdateNetLocation(userData);
      try {
        // failure to pin doesn't really matter in this officer - next time we will get it locally
        userData.pin();
      } catch (ParseException e) {
        LogMF.error(log, e, "fetchNetLocation failed to pin the updated parse object", null);
      }
      // The time is stored even when the lookup gave null, so a failed lookup is not retried for 4
      // hours.
      prefs.setLastNetLocationCheckTime(now);
      return netLocation;
    } else {
      return "";
    }
  }
}
