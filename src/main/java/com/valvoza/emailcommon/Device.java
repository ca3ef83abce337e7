/*
 * Builds one device identifier and caches it in a static field for the process and in a file named
 * deviceName in the app's files directory across runs. The id is the fixed prefix plus a hash of
 * the telephony device id, or else a hash of the build serial and ANDROID_ID followed by "A", with
 * a time-based value only if that yields null. getExchangeDeviceIdForAccount prefers an id stored
 * on the account and otherwise uses the cached id, swapping its prefix for
 * SECURED_CONNECTION_DEVICE_ID_PREFIX unless a bypass code was entered.
 */
package com.valvoza.emailcommon;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valvoza.emailcommon.utility.Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

public class Device {
	public static final long DEFAULT_ACCOUNT = -1;
	
    private static final String DEVICE_ID_PREFIX = "Mailwise";
    
    private static String sDeviceId = null;
    
	/** Replaces {@link #DEVICE_ID_PREFIX} in the default device id when no bypass code was entered */
	protected static final CharSequence SECURED_CONNECTION_DEVICE_ID_PREFIX = "MailWiseSafe";

    private static Logger LOG = Logger.getLogger(Device.class);
    
    /**
     * Return the device ID, computing it on first use
     * @param context
     * @return
     * @throws IOException
     */
    public static synchronized String getDeviceId(Context context) throws IOException {
        // Only one thread computes the id; afterwards the cached string is returned without
        // reading the file.
        if (sDeviceId == null) {
            sDeviceId = getDeviceIdInternal(context);
        }
        return sDeviceId;
    }
    
    /**
     * Read the device ID from its cache file, or calculate it and store it there.
     * @param context
     * @return
     * @throws IOException 
     */
    private static String getDeviceIdInternal(Context context) throws IOException {
        if (context == null) throw new IllegalStateException("getDeviceId requires a Context");
        // Only the file's first line is used; an empty file reads as null and is rewritten below.
        File f = context.getFileStreamPath("deviceName");
        if (f.exists()) {
            if (f.canRead()) {
                BufferedReader rdr = new BufferedReader(new FileReader(f), 128);
                String id = rdr.readLine();
                rdr.close();
                if (id != null) return id;
                // A failed delete is only logged, since the FileWriter below truncates the file
                // anyway.
                if (!f.delete()) {
                    Log.e("Email", "Can't delete null deviceName file; try overwrite."); 
                }
            } else {
                Log.w("Email", f.getAbsolutePath() + ": File exists, but can't read?  Trying to remove.");
                if (!f.delete()) {
                    Log.w("Email", "Remove failed. Tring to overwrite.");                                
                }
            }
        }
        // The file is truncated before the id is computed; if a later step throws, the empty file
        // reads as null next time and the id is rebuilt.
        BufferedWriter w = new BufferedWriter(new FileWriter(f), 128);
        final String consistentDeviceId = getConsistentDeviceId(context);
        final String id;
		if (null != consistentDeviceId) {
			id = getDeviceIdPrefix() + consistentDeviceId;
		} else {
			// Fall back to a time-based id
			id = getDeviceIdPrefix() + System.currentTimeMillis();
		}
        w.write(id);
        w.close();
        return id;
    }    
    
    public static String getDeviceIdPrefix() {
		return DEVICE_ID_PREFIX;
	}

	/**
	 * Concatenates the build serial, when non-null, and ANDROID_ID, when non-empty; with neither
	 * it returns the empty string.
	 */
	private static String getAlternateDeviceId(Context context) {
		String uniqeInstallationId = "";
		if (null != android.os.Build.SERIAL) {
			uniqeInstallationId = android.os.Build.SERIAL;
		}
		String androidID = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		if (null != androidID && !androidID.isEmpty()) {
			uniqeInstallationId += androidID;
		}
		return uniqeInstallationId;
	}    
		   
    public static String getConsistentDeviceId(Context context) {
    	
        String deviceId = getTelephonydeviceId(context);
        
		if (null != deviceId && !deviceId.isEmpty()) {
			return Utility.getMediumHash(deviceId);
		}
		deviceId = getAlternateDeviceId(context);
		return Utility.getMediumHash(deviceId) + "A";
    }

    /**
     * Returns null when the telephony service is missing, when getDeviceId throws, or when it
     * reports no id.
     */
    private static String getTelephonydeviceId(Context context) {
		String deviceId;
		try {
            TelephonyManager tm =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return null;
            }
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            Log.d("Email", "Error in TelephonyManager.getDeviceId(): " + e.getMessage());
            return null;
        }

        if (deviceId == null) {
        	return null;
        }
		return deviceId;
	}

	/**
	 * Always hashes the serial and ANDROID_ID source and adds DEVICE_ID_PREFIX before the hash and
	 * "B" after it.
	 */
	public static String getAlternateId(Context context) {
		final String deviceId = getAlternateDeviceId(context);
		return DEVICE_ID_PREFIX + Utility.getMediumHash(deviceId) + "B";
	}

	/**
	 * An IOException from the cache file gives null; otherwise, without an entered bypass code,
	 * each occurrence of the prefix is swapped, e.g. "Mailwise1234" becomes "MailWiseSafe1234".
	 */
	private static String getDefaultDeviceId(Context context) {
		String deviceId;
		try {
			deviceId = getDeviceId(context);
		} catch (IOException e) {
			deviceId = null;
		}
		if ((null != deviceId) && !Preferences.getPreferences(context).isExchangeBypassCodeEntered()) {
			// No bypass code was entered, use the secured connection prefix
			final String deviceIdPrefix = getDeviceIdPrefix();
			deviceId = deviceId.replace(deviceIdPrefix, SECURED_CONNECTION_DEVICE_ID_PREFIX);
		}
		return deviceId;
	}

	/**
	 * Falls back to the default id when no account has this id or the account stores none.
	 */
	private static String getDeviceIdFromAccount(long accountId, Context context) {
		String deviceId = null;
		com.valvoza.emailcommon.provider.Account account = com.valvoza.emailcommon.provider.Account
				.restoreAccountWithId(context, accountId);
	    if (account != null) {
	    	deviceId = account.getAccountDeviceId();
	    }
		if (null == deviceId) {
			deviceId = getDefaultDeviceId(context);
		}
		return deviceId;
	}   

	
	/**
	 * The result may be null; it is logged with the bypass flag at debug level.
	 */
	public static String getExchangeDeviceIdForAccount(long accountId, Context context) {
		final String deviceId;
		
		if (accountId == Device.DEFAULT_ACCOUNT) {
			deviceId = getDefaultDeviceId(context);
		} else {
			deviceId =  getDeviceIdFromAccount(accountId, context);
		}
	    LOG.debug("getDeviceId - accountId = " + accountId + ", deviceId = " + deviceId
	    		+ ", id bypass result = " + Preferences.getPreferences(context).isExchangeBypassCodeEntered());
		return deviceId;
		
	}
}
