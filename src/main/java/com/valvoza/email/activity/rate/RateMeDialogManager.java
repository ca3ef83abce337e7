package com.valvoza.email.activity.rate;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.parseimpl.ParseHelper;
import com.valvoza.emailcommon.parseimpl.ParseResponseRatingDataHandler;
import com.valvoza.emailcommon.report.ReportUtil;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Handles the logic for determine if the Rate me dialog should be displayed to the user.<br>
 * The dialog is displayed only if the application was used enough times and long enough,<br>
 * and it was not shown or rated too recently.<br>
 */
public class RateMeDialogManager {
	/**
	 * Stored as the last-shown version when data comes from the server, which returns no version.
	 */
	private static final int DEFAULT_VERSION = 512080;
	private static final String DIALOG_TAG = "RateMe";
	private static final int MIN_AMS_AMOUNT = 2;
	private static final int MIN_DAYS = 5; // min days the app shuld be from installed date to show it
	
	private static final int MIN_DAYS_DISPLAY_POPUP_AGAIN = 5; // Minimum number of days between popups
	private static final int MIN_DAYS_DISPLAY_POPUP_AGAIN_VERSION_NOT_CHANGED = 12; // Minimum number of days to show popup in the same version
	private static final int MIN_APPLICATION_STARTS = 10;
	private static final int MAX_RATE_ME_SHWON_MAX_COUNT = 2;
	private static final int MIN_STARS_DISPLAY_POPUP_AGAIN = 4;
	private static Logger LOG = Logger.getLogger(RateMeDialogManager.class);
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long MILLIS_IN_DAY = 86400000; 

	
    /**
     * Adds the Rate Me dialog and counts it as shown
     * @param context
     * @param fragmentManager
     */
    public static void displayDialog(Context context, FragmentManager fragmentManager) {        
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(RateMeDialog.newInstance(), DIALOG_TAG);
		ft.commitAllowingStateLoss();
		// Counted as soon as the transaction is committed, regardless of how long the dialog stays
		// visible.
		Preferences.getPreferences(context).incRateMeShownCount();
    }
    
    
    /**
     * Force displaying the dialog
     * @param context
     * @param fragmentManager
     */
    public static void forceDisplay(Context context, FragmentManager fragmentManager) {
        // Skips every check in shouldDisplayDialog but still increments the shown count.
        displayDialog(context, fragmentManager);
    }
	
    /**
     * The decision if to show or not to show the Rate Me Dialog is taken by the RateMeDialogManager 
     * @return true if the dialog can be shown.
     * @param context
     * @param tracker the tracker for the task that loads the data from Parse
     * @param lastSeenAmsNumber the number of AMs in the current conversation
     */
	public static boolean shouldDisplayDialog(Context context,EmailAsyncTask.Tracker tracker,int lastSeenAmsNumber) {
		
		Preferences preferences = Preferences.getPreferences(context); 
		
		//check if the user opened the app enough number of times (take into consideration all options)
		long totatlAppOpened = getTotalApplicationStarts(preferences);
		// Sum of launcher, notification and shortcut starts, e.g. 4 + 3 + 2 = 9 < 10, so no popup.
		if (totatlAppOpened < MIN_APPLICATION_STARTS) {
			LogMF.debug(LOG,"The Rate Me Dialog will not be shown because the application wasn't displayed enought times: {0} < {1}",totatlAppOpened,MIN_APPLICATION_STARTS);
			return false;
		}
		
		//Checks if we can show the dialog from the prospective of how long
		int minDays = getDaysFromFirstLaunch(preferences);
		// Days are truncated: 4.9 days since first run counts as 4 and blocks.
		if(minDays < MIN_DAYS)	{ 
			LogMF.debug(LOG,"The Rate Me Dialog will not be shown because the application is not installed enought time: {0} < {1} (days)",minDays,MIN_DAYS);
			return false;
		}
		
		if(lastSeenAmsNumber < MIN_AMS_AMOUNT) {
			LogMF.debug(LOG,"The Rate Me Dialog will not be shown because there is no enought AMs in current covnersation: {0} < {1}",lastSeenAmsNumber,MIN_AMS_AMOUNT);
			return false;
		}
		
		
		long lastTimeRateMeShown = preferences.getRateMeLastTimeShown();
		int lastVersionRateMeShown = preferences.getRateMeLastRatingVersion();
		int currentVersion = ReportUtil.getApplicationVersionCode(context);
		int lastUserRating = preferences.getRateMeLastRating();
		int rateMeShownCount = preferences.getRateMeShownCount();
		
		
		// Computed before the checks below. With a stored time of 0 it measures days since the
		// epoch, so it is only used when the time is known.
		long daysFromLastRateMe = (System.currentTimeMillis() - lastTimeRateMeShown) / MILLIS_IN_DAY;		
		
		//Checks if we know when we last showed the dialog
		if (lastTimeRateMeShown == Preferences.RATEME_DIALOG_LAST_TIME_SHOWN_NOT_SET)	{
			//Get the data from the server because there isn't any knowledge on the device		
			(new GetDataFromParseAsyncTask(context,tracker)).executeParallel();
			LogMF.info(LOG,"The Rate Me Dialog will not be shown because there is no local data. Going to Parse",(Object) null);
			return false;
		}
		
		//Check if enough days passed from the last time
		if (lastTimeRateMeShown != 0){ //0 means no time of a previous popup is known
			if(daysFromLastRateMe < MIN_DAYS_DISPLAY_POPUP_AGAIN) {
				LogMF.debug(LOG, "The Rate Me Dialog will not be shown because not enough time pass from the last popup ({0})",lastTimeRateMeShown);
				return false;
			}
		}			
		
		// Only a rating of 5 blocks. 1 to 4 and -1 (closed without rating) allow another popup.
		if(lastUserRating > MIN_STARS_DISPLAY_POPUP_AGAIN) {
			LogMF.debug(LOG, "The Rate Me Dialog will not be shown because the user already rated us with enough stars ({0})",lastUserRating);
			return false;
		}
		
		// At most 2 displays in total; nothing here decrements the count.
		if(rateMeShownCount >= MAX_RATE_ME_SHWON_MAX_COUNT) {
			LogMF.debug(LOG, "The Rate Me Dialog will not be shown because it was shown too many times ({0})",rateMeShownCount);
			return false;
		}
		
		// Within the same version 12 days must pass instead of 5. A version change falls back to
		// the 5-day rule.
		if(lastVersionRateMeShown == currentVersion && lastTimeRateMeShown != 0) {
			if(daysFromLastRateMe < MIN_DAYS_DISPLAY_POPUP_AGAIN_VERSION_NOT_CHANGED ) {
				LogMF.debug(LOG, "The Rate Me Dialog will not be shown because it was already shown in the current version ({0})",lastVersionRateMeShown);
				return false;
			}
		}

		return true;
	}
	
	private static int getDaysFromFirstLaunch(Preferences preferences) {
		long currentTime = System.currentTimeMillis();
		long firstLaunchTime = preferences.getFirstRunTimer();
		return (int) ((currentTime - firstLaunchTime) / MILLIS_IN_DAY);
	}

	private static long getTotalApplicationStarts(Preferences preferences) {
		long launcher = preferences.getStartedFromLauncherCounter();
		long notification = preferences.getStartedFromNotificationCounter();
		long shortcut = preferences.getStartedFromShortcutCounter();
		
		long totalApplicationStarts = launcher + notification + shortcut;
		return totalApplicationStarts;
	}

	/**
	 * Load the data from Parse of the time of "Naag" and the value of "Naag"
	 * The method will make the Preferences to have the data
	 */
	public static class GetDataFromParseAsyncTask extends EmailAsyncTask<Void,Void,Void> {
		private Context mContext;

		public GetDataFromParseAsyncTask(Context context,  Tracker tracker) {
			super(tracker);
			mContext= context;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Preferences preferences = Preferences.getPreferences(mContext);
			ParseResponseRatingDataHandler remoteData = ParseHelper.getRemoteUserData(mContext);
			
			// Preferences stay unchanged, so the next shouldDisplayDialog call triggers another
			// fetch.
			if(remoteData == null) {
				LogMF.warn(LOG,"The Rate Me Dialog will not be shown because we can't get the data from the server",(Object) null);
				//If we can't get the data we want we can't ask for Rating for now (We are going to try Again in the next time)
				return null;
			}
			
			long lastTimeRateMeShown = 0;
			// Server -1 becomes 0, which shouldDisplayDialog treats as no known previous popup.
			if(remoteData.mSentOn == -1) {// no time was returned by the server
				lastTimeRateMeShown = 0;
			}
			else {
				lastTimeRateMeShown = remoteData.mSentOn;
			}
				
			// The server gives no version, so this constant is compared with the current version
			// in the same-version rule.
			int lastVersionRateMeShown = DEFAULT_VERSION;
			int lastUserRating = remoteData.mRatingValue;
			
			preferences.setRateMeLastTimeShown(lastTimeRateMeShown);
			preferences.setRateMeLastRating(lastUserRating);
			preferences.setRateMeLastRatingVersion(lastVersionRateMeShown);
			return null;
		}
	}
}
