/*
 * Decides whether the device may run a sync now and returns a DeviceStateReturn reason rather than
 * a boolean. Checks run in a fixed order and the first failure wins: remote block, country, then
 * battery level, Wi-Fi, mobile network, charger and roaming rules read from the injected config
 * map. A country is accepted through a preferences override, the built-in set, or a
 * comma-separated list from the audit tracker. The sync type only selects whether the Wi-Fi and
 * charger checks run.
 */
package com.valvoza.booklib.systemvalidation;

import android.content.Context;

import com.google.common.base.Strings;
import com.valvoza.booklib.data.SyncType;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.billingmanager.AuditAndStateTracker;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.emailcommon.parseimpl.ParseUserData;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Validates if the Android state is capable of executing the current request
 *
 */
public class AndroidStateValidator implements ISystemStateValidator {
	static final String EVENT_NAME = "BookDeviceStateBlocked";
	/**
	 * Holds the countries that are always accepted, in lowercase, because SIM and network codes
	 * are lowercased with Locale.ENGLISH before lookup.
	 */
	private static final Set<String> mAplicableCountryCodesInLowercase  = new HashSet<String>(
			Arrays.asList(new String[]{"us"}));
	private static final Logger LOG = Logger.getLogger(AndroidStateValidator.class.getName());
	private final IAndroidStateValidationConfig mAndroidValidationConfig;
	private final IAndroidStateGetter mAndroidStateGetter;
	private Context mContext;

	private Preferences mPreferences;

	@Inject
	public AndroidStateValidator(IAndroidStateGetter androidStateGetter,
			IAndroidStateValidationConfig androidValidationConfig, Context context) {
		mAndroidStateGetter = androidStateGetter;
		mAndroidValidationConfig = androidValidationConfig;
		mContext = context;
		// Preferences are resolved once here and reused for the location override on every check.
		mPreferences = Preferences.getPreferences(mContext);
	}

	

	@Override
	public DeviceStateReturn checkDeviceStateForExecution(SyncType syncType){
		// Scan and report syncs need both the Wi-Fi and charger checks, while local syncs skip
		// both; any other type, including null, throws.
		if (syncType == SyncType.ScanForNewEmails || syncType == SyncType.SendReport){
			return isValidToExecute(true,true);
		}
		else if (syncType == SyncType.ScanLocalEmails || syncType == SyncType.SendReportAfterLocalSync){
			LOG.debug("using local device state req (no need for WIFI Chrger)");
			return isValidToExecute(false,false); 
		}
		else {
			throw new IllegalStateException("Unsupported sync type sent to checkDeviceStateForExecution " + syncType);
		}
	}

	@Override
	public DeviceStateReturn checkDeviceStateForExecutionSkipWifiCheck() {
		return isValidToExecute(true, false);
	}

	@Override
	public DeviceStateReturn checkDeviceStateForExecutionSkipChargerCheck() {
		return isValidToExecute(false,true);
	}

	
	/**
	 * Battery, mobile network and roaming rules run whenever they are configured; the flags gate
	 * only the Wi-Fi and charger rules. With EmailDiscoverValidationConfig, a level of 40 while on
	 * Wi-Fi and AC returns BlockedTemoporatyDeviceState from the battery rule before any later
	 * rule is read.
	 */
	public DeviceStateReturn isValidToExecute(boolean checkChargerState, boolean checkWifiState) {
		if (LOG.isDebugEnabled()) LOG.debug("About to check android state");
		// The remote block is tested first, so a blocked install reports RemotelyBlocked even when
		// its location would also fail.
		if (BillingManager.getInstance(mContext).isBookBlocked()) {
			LOG.debug("Book is disabled");
			return DeviceStateReturn.RemotelyBlocked;
		}
		if (!isLocationAplicableForProcessing()){
			LOG.debug("LocationBlocked won't use book");
			return DeviceStateReturn.BlockedLocation;
		}
		Map<String, Integer> configs = mAndroidValidationConfig.getConfigurationSettings();
		if (LOG.isTraceEnabled()) LOG.trace("Configuration = [" + configs.toString() + "]");
		// A missing key skips this rule; a level of -1 from the getter falls below any positive
		// threshold and blocks.
		Integer batteryLevel = configs.get(IAndroidStateValidationConfig.BATTERY_LEVEL_KEY);
		if (batteryLevel != null){
			if (mAndroidStateGetter.getBatteryLevel() < batteryLevel){
				return DeviceStateReturn.BlockedTemoporatyDeviceState;
			}
		}
		if (checkWifiState){
				// The value works three ways: 1 requires Wi-Fi, 0 forbids it, and any other value
				// or a missing key accepts either state.
				Integer isConnectedToWifi = configs.get(IAndroidStateValidationConfig.IS_CONNECTED_TO_WIFI_KEY);
				if (isConnectedToWifi != null){
					if (mAndroidStateGetter.isConnectedToWifi() && isConnectedToWifi == 0){
						return DeviceStateReturn.BlockedTemoporatyDeviceState;
					}
					else if (!mAndroidStateGetter.isConnectedToWifi() && isConnectedToWifi == 1){
						return DeviceStateReturn.BlockedTemoporatyDeviceState;
					}
				}
		}
			// The same three-way rule is applied to a mobile connection;
			// EmailDiscoverValidationConfig sets no value for this key, so there the rule is
			// skipped.
			Integer isConnectedToNetwork = configs.get(IAndroidStateValidationConfig.IS_CONNECTED_TO_NETWORK_KEY);
			if (isConnectedToNetwork != null){
				if (mAndroidStateGetter.isConnectedToMobile() && isConnectedToNetwork == 0){
					return DeviceStateReturn.BlockedTemoporatyDeviceState;
				}
				else if (!mAndroidStateGetter.isConnectedToMobile() && isConnectedToNetwork == 1){
					return DeviceStateReturn.BlockedTemoporatyDeviceState;
				}
			}
		if (checkChargerState){
			Integer isPluggedToAcRequeried = configs.get(IAndroidStateValidationConfig.BATTERY_PLUGGED_AC_KEY);
			Integer isPluggedToUsbRequeried = configs.get(IAndroidStateValidationConfig.BATTERY_PLUGGED_USB_KEY);
			// Blocks only when at least one charger type is required and none of the required
			// types is currently charging. With AC and USB both required, either one passes, while
			// wireless charging does not count.
			if ((intToBool(isPluggedToAcRequeried) || intToBool(isPluggedToUsbRequeried)) &&
					!((mAndroidStateGetter.isChargingAC() && intToBool(isPluggedToAcRequeried)) ||
							(mAndroidStateGetter.isChargingUsb() && intToBool(isPluggedToUsbRequeried)))){
				return DeviceStateReturn.BlockedTemoporatyDeviceState;
			}
		}
		Integer isNotOnRoamingRequired = configs.get(IAndroidStateValidationConfig.IS_NOT_ON_ROAMING_KEY);
		// A nonzero value forbids roaming, and a missing or zero value ignores it.
		if (intToBool(isNotOnRoamingRequired) == true && mAndroidStateGetter.isOnRoaming()){
			return DeviceStateReturn.BlockedTemoporatyDeviceState;
		}
		return DeviceStateReturn.ValidToExecute;
	}

	/**
	 * null and 0 map to false and any other value maps to true, so a missing key never demands a
	 * condition.
	 */
	private boolean intToBool(Integer value) {
		if (value == null) return false;
		return value != 0;
	}

	@Override
	public boolean isLocationAplicableForProcessing() {
		// When this preference is enabled, every location is accepted and both country lookups are
		// skipped.
		boolean overrideLocation = mPreferences.isEnableBookCapability();
		if (overrideLocation){
			return true;
		}
		String simProviderCountry = mAndroidStateGetter.getSimProviderCountryCode();
		String netProviderCountry = ParseUserData.fetchNetLocation(mContext);
		boolean isPredefinedLocationConrained = isCountryContained(simProviderCountry, netProviderCountry, mAplicableCountryCodesInLowercase);
		if (isPredefinedLocationConrained){
			return true;
		}
		// This list is consulted only for countries outside the built-in set; entries must be
		// lowercase codes without spaces, since they are matched exactly against the lowercased
		// country.
		String[] bookLocationArray = AuditAndStateTracker.getInstance(mContext).getCouponContentByFeature("BOOK_LOCATIONS").split(",");
		List<String> parseConfiguredLocations = Arrays.asList(bookLocationArray);
		return isCountryContained(simProviderCountry, netProviderCountry, parseConfiguredLocations);
	}



	/**
	 * A non-empty SIM country decides the answer, even when it is not in the list; the network
	 * location is used only when the SIM code is null or empty. Example: SIM "DE" with network
	 * "us" returns false against {us}.
	 */
	private boolean isCountryContained(String simProviderCountry, String netProviderCountry,
			Collection<String> aplicableCountryCodesInLowerCase) {
		if (aplicableCountryCodesInLowerCase == null) return false;
		if (!Strings.isNullOrEmpty(simProviderCountry)){
			return aplicableCountryCodesInLowerCase.contains(simProviderCountry.toLowerCase(Locale.ENGLISH));
		}
		else{
			//no sim country available, use the net location instead
			LOG.debug("Can't find sim location will try to use net location");
			return !Strings.isNullOrEmpty(netProviderCountry) && aplicableCountryCodesInLowerCase.contains(netProviderCountry.toLowerCase(Locale.ENGLISH));
		}
	}



	@Override
	public boolean isBookEnabled() {
		// Location is tested before the remote block here, the reverse of isValidToExecute, but
		// both must pass for a true result.
		return isLocationAplicableForProcessing() && !BillingManager.getInstance(mContext).isBookBlocked();
	}



	


}
