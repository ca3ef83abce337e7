/*
 * Builds a usage report at most once per local calendar day and logs it as a single event through
 * the activity. doInBackground compares the last-sent time in Preferences with local midnight
 * today, and only when that time is older does it call sendStatisticsReport and record the current
 * time. sendStatisticsReport loads all accounts through getAccountsList. For each account it
 * builds a value made of the masked address, the protocol, a SHA hash and the conversation
 * statistics from handleConversationStatisticsPerAccount. It then adds global preference counters
 * and the install and oldest-file dates, and passes the map to logEvent. onSuccess and onCancelled
 * both notify the optional callback.
 */
package com.valvoza.email.activity.tasks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.report.context.BaseActivity;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.emailcommon.utility.Utility;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class DailyReportTask extends EmailAsyncTask<Void, Void, Void> {
	
	/**
	 * When true, the once-a-day check in doInBackground is skipped and a report is sent on every
	 * run.
	 */
	private static final boolean DEBUG = false;
	
    /**
     * Builds the map key for the n-th account; for example, getAccountName(2) returns
     * "Account[2]".
     */
    public static String getAccountName(int accountNumber) {
		return String.format(Locale.ENGLISH, ACCOUNT, accountNumber);
	}

	private static final String OLDEST_FILE_DATE = "oldest_file_date";

	private static final String FIRST_INSTALLATION_TIME = "first_installation_time";

	private static final String TOTAL_USERS_SIG_SENT = "total_user_sent_sig";

	private static final String SIG_ID = "sig_id";

	private static final String PROTOCOL_NAME = "Protocol";

	private static final String ACCOUNT_NAME = "Account Name";

	private static final String ACCOUNT_HASH = "Hash";

	private static final String VIEW_GROUP_SCREEN_SO_FAR = "Total view Groups";

	private static final String MAILS_SENT_SO_FAR = "Total sent Mails";

	/**
	 * Each statistics pattern ends with a comma, so the formatted fragments join into one
	 * "label|value," sequence.
	 */
	private static final String TOTAL_SHOWN_GROUPS_PER_ACCOUNT = "All groups|%d,";

	private static final String TOTAL_CONVERSATIONS_PER_ACCOUNT = "All conversations|%d,";

	private static final String NUMBER_OF_CONVERSATIONS_SO_FAR = "Conversations (2+)|%d,";

	private static final String CONVERSATION_RATIO = "Convrsation Ratio|%.2f,";

	private static final String AVERAGE_NUMBER_OF_EMAILS_IN_CONVERSATION = "Avg emails in conv|%.2f,";

	private static final String EMAILS_DIGESTED_SO_FAR = "Digested Emails|%d,";

	/**
	 * These indexes point into CONTENT_PROJECTION (1 messageCount, 2 conversationType, 3
	 * conversationDisplayStatus) and must follow that array's order.
	 */
	private static final int CONVERSATION_DIS_STATUS_COLUM = 3;

	private static final int CONVERSATION_TYPE_COLUM = 2;

	private static final int MESSAGE_COUNT_COLUM = 1;

	private static final String ACCOUNT = "Account[%d]";

	private static final String[] CONTENT_PROJECTION = new String[] {
		"_id",
		"messageCount",
		"conversationType",
		"conversationDisplayStatus"};

	/**
	 * Used by DateFormat.format for the installation time and passed to Utility for the oldest
	 * file date.
	 */
	private static final String DATE_FORMAT = "HH:mm dd-MM-yyyy";
	
	private static Logger LOG = Logger.getLogger(DailyReportTask.class);

	

	
	/**
	 * Wraps one restored Account for the report loop.
	 */
	private class AccountDetails {
		private Account mAccount;

		public AccountDetails(Account aAccount, String aProtocol){
			mAccount = aAccount;
		}
	}

    public static interface IDailyReportTaskCallback {
        void onCompleted();
    }
	
	/**
	 * Supplies preferences, the content resolver and package manager, and the logEvent and
	 * logError sinks.
	 */
	private BaseActivity mActivity;

	/**
	 * May be null, in which case completion is not reported to anyone.
	 */
	private IDailyReportTaskCallback mCallback;
	public DailyReportTask(EmailAsyncTask.Tracker tracker, BaseActivity aContext, IDailyReportTaskCallback callback) {
		super(tracker);
		mActivity = aContext;
		mCallback = callback;
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		if (LOG.isDebugEnabled()) {
	        LOG.debug("About to check if need to start DailyReport");
        }
		// The stored value is the time of the last send. For example, a send at 09:00 today is at
		// or after today's midnight and is skipped, while a send at 23:00 yesterday is before it
		// and triggers a new report.
		final long retrievedDateFromPreferences = Preferences.getPreferences(mActivity).getDailyReportLastDate();
		final long today = getTodayMillis();
		if (!DEBUG && retrievedDateFromPreferences >= today ) {
			if (LOG.isDebugEnabled()) {
		        LOG.debug("No need to send DailyReport - already sent today: lastSentOn = " + retrievedDateFromPreferences + ", today = " + today);
	        }
			
			// already sent DailyReport today
			return null;
		}
		if (LOG.isInfoEnabled()) {
	        LOG.info("Sending DailyReport...");
        }
		sendStatisticsReport();
		
		// sendStatisticsReport catches its own exceptions, so the time is recorded even after a
		// failed report, and the next attempt waits until the following day.
		Preferences.getPreferences(mActivity).setDailyReportCurrentTime();
		
		return null;
	}

	/**
	 * Returns the epoch millis of 00:00:00 today in the default time zone.
	 */
	private long getTodayMillis() {
	    final Calendar myCalendar = Calendar.getInstance();
		final int year = myCalendar.get(Calendar.YEAR);
		final int month = myCalendar.get(Calendar.MONTH);
		final int day = myCalendar.get(Calendar.DAY_OF_MONTH);
		Calendar cal = new GregorianCalendar(TimeZone.getDefault());
		// clear() zeroes every field, including milliseconds, which set() does not touch; without
		// it the result would carry the current millisecond.
		cal.clear();
		cal.set(year, month, day, 0, 0, 0);
		
		return cal.getTimeInMillis();
    }

	private void sendStatisticsReport() {

		try {

			final long startTime = System.currentTimeMillis();

			ArrayList<AccountDetails> listOfAccounts = getAccountsList(mActivity);
			// With no accounts, no event is logged at all.
			if ((listOfAccounts == null) || (listOfAccounts.size() < 1)) {
				// no account at all, no need to send
				return;
			}

			Map<String, String> accountDeatilsMap = new HashMap<String, String>();
			// Incremented only after an account succeeds, so keys stay contiguous; if the second
			// of three accounts throws, the third is stored as "Account[1]".
			int counter = 0;
			String userId = Device.getDeviceId(mActivity);
			if (LOG.isInfoEnabled()) {
		        LOG.info("sendStatisticsReport()- UserId is: " + userId);
			} 
			for (AccountDetails accountDetails : listOfAccounts) {
				// Only IllegalArgumentException is handled per account; any other exception
				// reaches the outer catch and drops the whole report.
				try{
					String emailAddress = accountDetails.mAccount.getEmailAddress();
					String hash = Utility.getShaHash(emailAddress);
					String accountName = Utility.getNonPrivateEmailAddress(emailAddress);
					String protocol = accountDetails.mAccount.getProtocol(mActivity);
					Account account = accountDetails.mAccount;
					// Can be null for a negative id or a null cursor, and StringBuilder then
					// appends the text "null".
					String statisticsToSend = getConversationsStatistics(account.mId);

					StringBuilder sb = new StringBuilder();
					// The value reads "Account Name|<masked>, Protocol|<protocol>, Hash|<hash>, "
					// followed by the statistics fragments.
					sb.append(ACCOUNT_NAME + "|" + accountName + ", ")
					.append(PROTOCOL_NAME+ "|" + protocol + ", ")
					.append(ACCOUNT_HASH+ "|" + hash + ", ")
					.append(statisticsToSend);
					accountDeatilsMap.put(getAccountName(counter), sb.toString());
					counter++;
				}catch (IllegalArgumentException e) {
					LOG.error( "Fail in one of the account report",e);
					mActivity.logError("ERR_daily_report", e.getMessage(), getClass().toString());
				}

			}
			final long endingTime = System.currentTimeMillis();
			final long timeToOperate = endingTime - startTime;
			LOG.info("Time it takes: " + timeToOperate);
			// Device-wide counters are added once, under fixed keys, after the per-account
			// entries.
			accountDeatilsMap.put(MAILS_SENT_SO_FAR, String.valueOf(Preferences.getPreferences(mActivity).getDailyReportSentMails()));
			accountDeatilsMap.put(VIEW_GROUP_SCREEN_SO_FAR, String.valueOf(Preferences.getPreferences(mActivity).getConversationGroupScreenDisplayedCounter()));


			// A separate try means a failure here drops only the two signature keys.
			try {
				accountDeatilsMap.put(SIG_ID, String.valueOf(Preferences.getPreferences(mActivity).getDefaultSignatureId()));
				accountDeatilsMap.put(TOTAL_USERS_SIG_SENT, String.valueOf(Preferences.getPreferences(mActivity).getTotalRecipientsGotEmailWithDefaultSignature()));
			} catch (Exception e) {
				LOG.warn("sendStatisticsReport() - can not report the signature Stas");
			}
			// If the install-date report fails, an error is logged and the remaining entries are
			// still sent.
			try {
				Map<String, String> oldReport = createOldUserIdReport();
				accountDeatilsMap.putAll(oldReport);
			} catch (Exception e) {
				mActivity.logError("ERR_daily_report", "Failed to generate oldUserIdReport :" + e.getMessage(), getClass().toString());
			}
			if (LOG.isInfoEnabled()) {
				LOG.info( "Write account to flurry: " + accountDeatilsMap);
			}
			// The whole map, with accounts, counters and dates, goes out as one event.
			mActivity.logEvent("daily_report_GEN", accountDeatilsMap);
			
		} catch (Exception e) {
			LOG.error("writeToFlurry() - An error has occured. Stop daily report!");
			mActivity.logError("ERR_daily_report", e.getMessage(), getClass().toString());
		} 
	}


	/**
	 * Either value may be null: getFirstInstallationTime returns null on any caught failure.
	 */
	private Map<String, String> createOldUserIdReport() {
	    PackageManager pm = mActivity.getPackageManager();
        String appName = mActivity.getPackageName();
        String firstInstallationTime = getFirstInstallationTime(pm, appName);        
        String oldestFileCreationDate = Utility.getOldestFileInValvozaFolder(DATE_FORMAT);
        
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(FIRST_INSTALLATION_TIME, firstInstallationTime);
        map.put(OLDEST_FILE_DATE, oldestFileCreationDate);
        return map;
    }

    private String getLastUpdateTime(PackageManager pm,	String appName) {
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(appName, 0);
            final File apkFile = new File(appInfo.sourceDir);
            if (apkFile.exists()) {

                return DateFormat.format(DATE_FORMAT, new Date(apkFile.lastModified())).toString();
            } else {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Reading firstInstallTime by reflection turns a missing field into NoSuchFieldException, and
     * therefore a null result, instead of a crash.
     */
    private String getFirstInstallationTime(PackageManager pm,  String appName) {
        try {
            //returns the PackageInfo object of the package with name appName
            PackageInfo pi = pm.getPackageInfo(appName, 0);
            //looks up the public "firstInstallTime" field of PackageInfo by reflection
            Field field = PackageInfo.class.getField("firstInstallTime");
            //reads the value of that field from the package info
            long timestamp  = field.getLong(pi);
            return DateFormat.format(DATE_FORMAT, new Date(timestamp)).toString();
            
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Returns the statistics string for one account, or null for a negative id or a null cursor.
     */
    private String getConversationsStatistics(long aAccountId){
		if(aAccountId < 0){
			return null;
		}
		final String accountIdStr = String.valueOf(aAccountId);

		Cursor conversationsCursor = mActivity.getContentResolver().query(
		        Conversation.CONTENT_URI , CONTENT_PROJECTION
		        , "accountKey=?"
		        , new String[] {accountIdStr}
		        , null
		        );
		if(conversationsCursor == null){
			if (conversationsCursor != null) {
				conversationsCursor.close();
			}
			return null;
		}
		// The finally block closes the cursor even if computing the statistics throws.
		try {
			final String statisticsToSend = handleConversationStatisticsPerAccount(conversationsCursor);
			return statisticsToSend;
		}
		finally {
			if (conversationsCursor != null) {
				conversationsCursor.close();
			}
		}
	}

	/**
	 * Engine-fed conversations count as digested and are split into single-message and
	 * multi-message ones, whose message counts are summed. Group rows count only when their
	 * display status is shown. The loop relies on a fresh cursor positioned before the first row.
	 */
	private String handleConversationStatisticsPerAccount(Cursor conversationsCursor) {
		
		int  numberOfConversationsDigestedSoFar = 0;
		int  conversationsWithTwoMessagesAndMore = 0;
		int  conversationsWithOneMessage = 0;
		int  totalConversationsMessagesCount = 0;
		int conversationsCount = conversationsCursor.getCount();
		int totalShownGroups = 0;
		// An empty account returns a fixed sentence instead of the formatted fields.
		if(conversationsCount == 0){
			// empty account
			StringBuffer buffer = new StringBuffer();
				buffer.append("Account has no conversations yet.");
			return buffer.toString();// i.e. user has no conversations yet
		}
		while (conversationsCursor.moveToNext()) {
			int  messageCount = conversationsCursor.getInt(MESSAGE_COUNT_COLUM);
			int  conversationType = conversationsCursor.getInt(CONVERSATION_TYPE_COLUM);
			// type 1: single conversation
			if(conversationType == Conversation.CONVERSATION_TYPE_ENGINE_FED){
				numberOfConversationsDigestedSoFar++;
				if(messageCount > 1){
					conversationsWithTwoMessagesAndMore++;
					totalConversationsMessagesCount+=messageCount;				
				}else{
					conversationsWithOneMessage++;
				}
			// type 2: group; display status 1 counts as shown
			}else if(conversationType == Conversation.CONVERSATION_TYPE_GROUP){
				int  conversationStatus = conversationsCursor.getInt(CONVERSATION_DIS_STATUS_COLUM);
				if(conversationStatus == Conversation.CONVERSATION_DISPLAY_STATUS_SHOWN){
					totalShownGroups++;
				}
			}

		}

		
		final StringBuilder statisticsBuilder = new StringBuilder(200);

		// Each statistic stays at -1 when its divisor is zero, and is formatted as "-1.00". For
		// example, engine-fed rows with counts 1, 1, 3 and 5 give 2 multi-message and 2
		// single-message conversations, so the ratio is 2/2 = 1.00 and the average is 8/2 = 4.00.
		float conversationRatio = -1;
		if(conversationsWithOneMessage > 0){
			conversationRatio = ((1.0f * conversationsWithTwoMessagesAndMore)/ (conversationsWithOneMessage*1.0f));
		}
		float emailsAverage = -1;
		if(conversationsWithTwoMessagesAndMore > 0){
			emailsAverage = ((1.0f * totalConversationsMessagesCount )/ (conversationsWithTwoMessagesAndMore*1.0f));
		}
		
		// Locale.ENGLISH fixes the decimal point; fields appear as digested, average, ratio, 2+,
		// all conversations, shown groups.
		statisticsBuilder.append(String.format(Locale.ENGLISH, EMAILS_DIGESTED_SO_FAR, numberOfConversationsDigestedSoFar))
			.append(String.format(Locale.ENGLISH, AVERAGE_NUMBER_OF_EMAILS_IN_CONVERSATION,emailsAverage))
			.append(String.format(Locale.ENGLISH, CONVERSATION_RATIO, conversationRatio))
			.append(String.format(Locale.ENGLISH, NUMBER_OF_CONVERSATIONS_SO_FAR, conversationsWithTwoMessagesAndMore))
			.append(String.format(Locale.ENGLISH, TOTAL_CONVERSATIONS_PER_ACCOUNT, conversationsCount))
			.append(String.format(Locale.ENGLISH, TOTAL_SHOWN_GROUPS_PER_ACCOUNT, totalShownGroups))
			;

		return statisticsBuilder.toString();
	}

	

	/**
	 * @return list of details of all accounts
	 */
	private ArrayList<AccountDetails> getAccountsList(Context aContext) {
		ArrayList<AccountDetails> push_accounts = new ArrayList<AccountDetails>();
		Cursor c = aContext.getContentResolver().query(Account.CONTENT_URI,
				Account.ID_PROJECTION, null, null, null);
		try {
			while (c.moveToNext()) {
				long accountId = c.getLong(0);
				Account account = Account.restoreAccountWithId(aContext, accountId);
				if (account != null) {
						AccountDetails accountDetails = new AccountDetails(account, account.getProtocol(mActivity));
						push_accounts.add(accountDetails);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return push_accounts;
	}
	/**
	 * A cancelled task also reports completion, so a caller's running flag is released either way.
	 */
	@Override
    protected void onCancelled(Void result) {
	    super.onCancelled(result);
	    if (mCallback != null) {
	        LOG.debug("DailyReportTask - onCanceled");
	    	mCallback.onCompleted();
	    }
    }
	/**
	 * The callback is reported here, after the background work finishes, not inside
	 * doInBackground.
	 */
	@Override
    protected void onSuccess(Void result) {
	    super.onSuccess(result);
	    if (mCallback != null)  {
	        LOG.debug("DailyReportTask - onSuccess");
	    	mCallback.onCompleted();
	    }	    
    }

}
