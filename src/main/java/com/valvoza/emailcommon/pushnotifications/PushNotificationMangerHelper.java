package com.valvoza.emailcommon.pushnotifications;

import android.content.Context;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.billingmanager.BillingManager;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class PushNotificationMangerHelper {
	
	private static final int PRO_MIN_DAYS = 1; // Minimum days since first launch
	private static final int PRO_REMINDERS_NUMBER_FOR_EACH_PUSH = 2; // show only two reminders after each push notifications requests
	private static final long PRO_MIN_APPLICATION_STARTS = 3; // the application should be opened at least 3 times 
	
	/**
	 * 24 hours in milliseconds.
	 */
	private static final long PRO_IGNORE_AM_COUNT_DELAY = 86400000L; // Once a day has passed since the next display time, the amount of ams is ignored
	
	private static final int PRO_MIN_AMS_AMOUNT = 2;
	
	private static Logger LOG = Logger.getLogger(PushNotificationMangerHelper.class);
	
	/**
	 * Returns {@code true} if we should suggest PRO purchase dialog to the user.
	 * @param context 
	 * @param lastSeenAmsNumber amount of am's in last conversation seen, or less then 1 if we do not care about this amount
	 * @return {@code true} if we should display the PRO dialog for reminding
	 */
	public static boolean shouldSuggestProPurchase(Context context, int lastSeenAmsNumber) {
		// Checks run cheapest-first and any one of them can veto. The final time check runs only
		// if all of them pass.
		Preferences prefs = Preferences.getPreferences(context);
		if(BillingManager.isProOrPrivileged(context,BillingManager.getInstance(context))) {
			return false;
		}
		// At most two reminders between push requests. The counter is incremented by the caller
		// when a reminder is requested.
		if(prefs.getProRemindersCountSinceLastPushRequest() >=  PRO_REMINDERS_NUMBER_FOR_EACH_PUSH) {
			return false; // We will not display since we didn't get request for more ams
		}
		
		if(BillingManager.getInstance(context).isFeatureEnabled("PRO_DONT_REMIND")
				|| BillingManager.getInstance(context).isFeatureEnabled("DONATED")
				|| BillingManager.getInstance(context).isFeatureEnabled("IS_PRO_USER")) {
			return false; // We will not remind.
		}
		if(prefs.hasProReminderDisplayedRecently()) {
			return false;
		}

		{ 
			long totatlAppOpened = prefs.getTotalApplicationStarts();
			if(totatlAppOpened < PRO_MIN_APPLICATION_STARTS) {
				LogMF.debug(LOG, "The Suggest pro Dialog will not be shown because the application wasn't displayed enought times: {0} < {1}", new Object[]{totatlAppOpened, PRO_MIN_APPLICATION_STARTS}); 
				return false;
			}
		}
		// Check the app has been installed for at least x days
		{ 
			int minDays=prefs.getDaysFromFirstLaunchTimer();
			// A negative day count skips this check, as if enough days had passed.
			if((minDays < PRO_MIN_DAYS) && minDays >= 0){
				LogMF.debug(LOG, "The Suggest pro Dialog will not be shown because the application is not installed enought time: {0} < {1} (days)", new Object[]{minDays, PRO_MIN_DAYS}); 
				return false;
			}
		}
		long nextTimeToDisplay = prefs.getNextTimeToDisplayProReminder();
		long currentTimeMillis = System.currentTimeMillis();
		{ // Check AMs Number
			
			// The AM minimum applies only until one day after the next display time. Example: with
			// the next time T and 1 AM seen, T+1h gives false, while T+25h passes this check.
			// Callers passing -1 always hit this limit inside that window.
			boolean shouldConsiderAMCount = (nextTimeToDisplay + PRO_IGNORE_AM_COUNT_DELAY) > currentTimeMillis;
			if((lastSeenAmsNumber < PRO_MIN_AMS_AMOUNT) && shouldConsiderAMCount) {
				LogMF.debug(LOG, "The Suggest pro Dialog will not be shown because there is no enought AMs in current covnersation: {0} < {1}", new Object[]{lastSeenAmsNumber, PRO_MIN_AMS_AMOUNT});
				return false;
			}
		}
		// Even after every check passes, nothing is shown before the stored next display time.
		return nextTimeToDisplay < currentTimeMillis;
		
	}
}
