/*
 * Reads traffic counters by running cat on /proc/net/xt_qtaguid/stats, turning the header into a
 * NetworkTrafficInfoHeader and each following row into a NetworkTrafficInfo. collectNetworkInfo
 * keeps all rows or only mobile ones; the instance methods sum the mobile rows and compare them
 * with a total and timestamp kept in a SharedPreferences file. A saved total is subtracted only
 * when it was saved after the computed boot time, so a value saved before the last boot is
 * ignored. The singleton keeps the preferences opened from the first context passed to
 * getInstance, and later contexts are ignored.
 */
package com.valvoza.emailcommon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Calculate applications traffic based on the Android OS network statistics.
 */
public class NetworkTrafficManager {
	
	public static final String PREFERENCES_FILE = "Traffic.Info";
	private static final String SAVED_MOBILE_DATA_AMMOUNT = "saved_mobile_data";
	private static final String SAVED_MOBILE_DATA_TIME = "saved_mobile_data_time";
	
	private static Logger LOG = Logger.getLogger(NetworkTrafficManager.class);
	private static NetworkTrafficManager sInstance = null;

	/**
	 * Opened in MODE_MULTI_PROCESS so values saved by another process of the app are picked up on
	 * read.
	 */
	private SharedPreferences sPreferences = null;
	
	private NetworkTrafficManager(Context context) {
		sPreferences = context.getSharedPreferences(PREFERENCES_FILE,
				Context.MODE_MULTI_PROCESS);		
	}

	public synchronized static NetworkTrafficManager getInstance(Context ctx) {
		if (sInstance == null){
			sInstance = new NetworkTrafficManager(ctx);
		}
		return sInstance;
	}

	/**
	 * Returns last saved mobile data used
	 */
	public  long getLastSavedMobileDataUsed() {
		// Both values default to 0 when nothing was saved, which makes the time check in
		// getMobileDataUsedFromLastReport fail so the full total is returned.
		return sPreferences.getLong(SAVED_MOBILE_DATA_AMMOUNT, 0);
	}
	public  long getLastSavedMobileDataUsedTime() {
		return sPreferences.getLong(SAVED_MOBILE_DATA_TIME, 0);
	}
	/**
	 * Store mobile data used now
	 * @param mobileDataUsed
	 */
	 public void saveMobileDataUsed(long mobileDataUsed) {
		// Stamps the save with the current wall-clock time, which is later compared with the boot
		// time.
		sPreferences.edit().putLong(SAVED_MOBILE_DATA_AMMOUNT, mobileDataUsed).commit() ;
		sPreferences.edit().putLong(SAVED_MOBILE_DATA_TIME, System.currentTimeMillis()).commit() ;
	}
	/**
	 * Collect all status from device
	 */
	public ArrayList<NetworkTrafficInfo> collectNetworkStatus() {
		LogMF.info(LOG , 
			"collectNetworkStatus() - last booted time:{0}",getDate(getLastTimeDeviceBooted(),"d-M-yyyy hh:mm"));
		return collectNetworkInfo(false);
		
	}

	/**
	 * Returns the number of bytes used since last stored save.
	 * If no data was stored since last boot, we return the current number of bytes on OS.
	 *  otherwise, we calculate the difference between current mobile data on OS VS last stored one.
	 * @return - Change in mobile data used from last time mobile data was saved.
	 */
	public long getMobileDataUsedFromLastReport() {
		
		LogMF.info(LOG , 
			"getMobileDataUsedFromLastReport() - last booted time:{0}",getDate(getLastTimeDeviceBooted(),"d-M-yyyy hh:mm"));
		ArrayList<NetworkTrafficInfo> mobileDataStatusList = collectNetworkInfo(true);
		long totalMobileDataUsed  = getTotalNetworkBytesUsed(mobileDataStatusList);
		LogMF.info(LOG, "getMobileDataUsedFromLastReport() - otal used mobile data :{0} bytes", totalMobileDataUsed);
		// Example: boot at 700,000 ms, a save at 900,000 of 40,000 bytes, and a current total of
		// 50,000 return 10,000; a save at 600,000 would return 50,000.
		if (getLastSavedMobileDataUsedTime() > getLastTimeDeviceBooted())
		{
			return totalMobileDataUsed - getLastSavedMobileDataUsed();
		}
		return totalMobileDataUsed;
	}

	private long getTotalNetworkBytesUsed(
		ArrayList<NetworkTrafficInfo> netStatusList) {
		long totalDataUsed = 0;
		for (NetworkTrafficInfo networkTrafficInfo : netStatusList) 
		{
			totalDataUsed += networkTrafficInfo.getTotalBytesUsed();
		}
	return 	totalDataUsed;
	}
	
	private String getDate(long milliSeconds, String dateFormat) {
	    DateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);

	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(milliSeconds);
	    return formatter.format(calendar.getTime());
	}
	
	/**
	 * Boot time as wall-clock ms is now minus elapsedRealtime; e.g. now 1,000,000 and 300,000 ms
	 * since boot give 700,000.
	 */
	long getLastTimeDeviceBooted() {
		return System.currentTimeMillis() - SystemClock.elapsedRealtime();
	}

	public static ArrayList<NetworkTrafficInfo> collectNetworkInfo(boolean onlyMobileData ) {
		ArrayList<NetworkTrafficInfo> mobileTrafficInfo = new ArrayList<NetworkTrafficInfo>();
		Process process = null;
		BufferedReader bufferedReader = null;
		// Any exception, including one from parsing a row, is logged and ends the read; rows
		// collected before it are still returned.
		try {
			process = Runtime.getRuntime().exec("cat /proc/net/xt_qtaguid/stats");
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()),65536);
			String firstHeaderLine = bufferedReader.readLine();
			// Empty output yields an empty list; the finally block still closes the reader and
			// destroys the process.
			if (firstHeaderLine == null) {
				return mobileTrafficInfo;
			}
			NetworkTrafficInfoHeader netTrafficInfoHeader = new NetworkTrafficInfoHeader(firstHeaderLine);
			String line;
			while ((line = bufferedReader.readLine()) != null ) 
			{
				NetworkTrafficInfo networkInfo = new NetworkTrafficInfo(netTrafficInfoHeader,line); 
				// Mobile rows are kept in both modes; other rows only when onlyMobileData is
				// false, but they are logged at debug either way.
				if (networkInfo.isMobileData()) {
					LogMF.info(LOG , 
							"collectMobileNetworkInfo() - Mobile data -{0}", networkInfo.toString());
					mobileTrafficInfo.add(networkInfo);
				} else {
					// Add all network traffic if requested, such as Wifi, and so forth.
					if (!onlyMobileData) {
						mobileTrafficInfo.add(networkInfo);
					}
					LogMF.debug(LOG , 
							"collectMobileNetworkInfo() - Other -{0}", networkInfo.toString());
					
				}
			}            
		} catch (Exception e) {
			LOG.error("collectMobileNetworkInfo() - error", e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e) {
					LOG.error("collectMobileNetworkInfo() - close error", e);
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
		return mobileTrafficInfo;
	}


}
