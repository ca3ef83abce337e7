/*
 * Pushes per-account book statistics to the Parse backend. updateAndSendToParse has
 * ISyncCatalogAccess compute the current BookStats and stores the approved volume in Preferences.
 * Then, for each account entry, it finds or creates one BookStatistics ParseObject keyed by
 * mailwiseID and account, copies every counter and timestamp onto it, pins it locally and saves
 * it. getFirstOrCreate searches only the local datastore, so pinning each row is what lets later
 * runs reuse that row instead of creating another.
 */
package com.valvoza.booklib.managers;

import android.content.Context;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.valvoza.booklib.data.BookStats;
import com.valvoza.booklib.data.BookStatsForAccount;
import com.valvoza.booklib.dataaccess.ISyncCatalogAccess;
import com.valvoza.booklib.utils.IAccountDataUtil;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.parseimpl.ParseHelper;
import com.valvoza.emailcommon.parseimpl.ParseUsageData;
import com.valvoza.emailcommon.utility.Utility;

import java.sql.Date;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class ParseBookStatReport {
	
	private static final Logger LOG = Logger.getLogger(ParseUsageData.class);
	private ISyncCatalogAccess mSyncCatalogAccess;
	private Context mContext;
	/**
	 * Used only to look up the account's email address each time a row is fetched or created.
	 */
	private IAccountDataUtil mAcountDataUtil;

	  // Fields Names
	public static final String CLASS_NAME = "BookStatistics";
	/**
	 * Together with ACCOUNT_COLUMN this is the lookup key: one BookStatistics row per mailwiseID
	 * and account pair.
	 */
	public static final String MAILWISE_ID_COLUMN = "mailwiseID";
	/**
	 * Holds the account's email address after it passes through Utility.base64Encode, and is
	 * rewritten on every lookup.
	 */
	private static final String EMAIL_COLUMN = "email";
	public static final String ACCOUNT_COLUMN = "account";
 
	// Header statistics fields
	public static final String INTRESTING_COUNT_TOTAL = "intrestingCountTotal";
	private static final String REPORTED_COUNT_TOTAL ="reportingCountTotal";
	private static final String APPROVED_COUNT_TOTAL ="approvedCountTotal";
	private static final String NOT_REPORTABLE_COUNT_TOTAL ="notReportableCountTotal";
	private static final String DUPLICATE_COUNT_TOTAL ="duplicateCountTotal";
	/**
	 * This column and the other two timestamp columns are stored as java.sql.Date values built
	 * from millisecond longs.
	 */
	public static final String NEWST_HEADER_TIMESTAM_FOUND = "newestHeaderTimeStampFound";
	public static final String OLDEST_HEADER_TIMESTAM_FOUND = "oldestHeaderTimeStamFound";
	public static final String ALL_COUNT_TOTAL ="allCountTotal";
	private static final String LAST_UPDATED_SYNC_WINDOW_END_TIME = "lastUpdatedSyncWindowEndTime";
	
	private static final String TOTAL_EMAIL_IDS ="totalEmailIds";
	private static final String WAITING_FOR_HEADER_DOWNLOAD_TOTAL  ="waitingForHeaderDownloadTotal";
	private static final String WAITING_FOR_FILTER_TOTAL  ="waitingForFilterTotal";
	private static final String WAITING_FOR_REPORT_TOTAL  ="waitingForReportTotal";
	
	// Download stats
	private static final String HEADER_DOWNLOADED_STATE_TOTAL = "headerDownloadedStateTotal";
	private static final String WAITING_FOR_BODY_DOWNLOAD_TOTAL ="waitingForBodyDownloadTotal";
	private static final String DOWNLOAD_PHASE_DUPLICATE_TOTAL ="downloadPhaseDuplicateTotal";
	private static final String REQUESTED_BODY_DOWNLOADED_TOTAL ="requestedBodyDownloadedTotal";
	 //TODO - we should get this value after we have primary and secondary downloads for body
	private static final String BODY_DOWNLOADED_TOTAL = "bodyDownloadedTotal";
	
	 @Inject
	public ParseBookStatReport(ISyncCatalogAccess mSyncCatalogAccess, Context context, IAccountDataUtil acountDataUtil) {
	    this.mSyncCatalogAccess = mSyncCatalogAccess;
	    // Running this in the constructor means it happens before any query or save in this class.
	    ParseHelper.initParseAndLoginIfNeeded(context);
	    this.mAcountDataUtil  = acountDataUtil;
	    this.mContext = context;
	}
	
	 /**
	  * Sends one snapshot. Accounts are handled one at a time, and a failed pin is only logged
	  * while the loop goes on. If ParseHelper.saveWithAcl returns false, the object is passed to
	  * saveEventually, which queues the save in the Parse SDK so the update is not dropped. An
	  * empty account map sends nothing, but the approved volume preference is still written.
	  */
	 public void updateAndSendToParse(String mailwiseID) {
		 LOG.info("updateAndSendToParse - sending current stats to parse.");
		 BookStats bookStat = mSyncCatalogAccess.calculateAndGetStats();
		 
		// Stor approved volumns for future use in the menagemnt
	    Preferences.getPreferences(mContext).setBookApprovedVolume(bookStat.getApprovedVolume());
	    Set<Map.Entry<Long, BookStatsForAccount>> bookStatsByAccount = bookStat.getBookStatsByAccount().entrySet();
	    for(Map.Entry<Long,BookStatsForAccount> bookStatsForAccount : bookStatsByAccount){
	    	Long account = bookStatsForAccount.getKey();
	    	BookStatsForAccount recivedBookStatAccountvalues = bookStatsForAccount.getValue();
	    	// Returns either an existing local row or a new pinned one, with the email column
	    	// already refreshed.
	    	ParseObject bookStatReportAcoountParseDataObject = getFirstOrCreate(mailwiseID , account);
	    	updateStatAcountParseDataObject(bookStatReportAcoountParseDataObject,recivedBookStatAccountvalues);
	    	try {
	    		// Pinning after the update keeps the local copy current, and that copy is what
	    		// getFirstOrCreate reads on the next run.
	    		bookStatReportAcoountParseDataObject.pin();
			} catch (ParseException e) {
				LOG.error("Failed qto pin to object to local data store", e);
			}
	        boolean save = ParseHelper.saveWithAcl(bookStatReportAcoountParseDataObject);
	        if(!save){
	        	bookStatReportAcoountParseDataObject.saveEventually();
	        }
	    }
	 }
		        
	/**
	 * Copies every stat field of one account onto the row through
	 * ParseHelper.updatePraseObjectIfNeeded, using the column name as the key. The three time
	 * values are wrapped in java.sql.Date from their millisecond longs, so a value of 0 becomes
	 * the epoch date.
	 */
	private void updateStatAcountParseDataObject(
			ParseObject bookStatReportAcoountParseDataObject,
			BookStatsForAccount recivedBookStatAccountvalues) {
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,INTRESTING_COUNT_TOTAL,recivedBookStatAccountvalues.getInterestingCount());
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,REPORTED_COUNT_TOTAL,recivedBookStatAccountvalues.getReportedCount());
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,APPROVED_COUNT_TOTAL,recivedBookStatAccountvalues.getApprovedCount());
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,NOT_REPORTABLE_COUNT_TOTAL,recivedBookStatAccountvalues.getNotReportableCount());
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,DUPLICATE_COUNT_TOTAL,recivedBookStatAccountvalues.getDuplicateCount());
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,NEWST_HEADER_TIMESTAM_FOUND,new Date(recivedBookStatAccountvalues.getNewestHeaderTimeStamFound()));
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,OLDEST_HEADER_TIMESTAM_FOUND,new Date(recivedBookStatAccountvalues.getOldestHeaderTimeStamFound()));
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,LAST_UPDATED_SYNC_WINDOW_END_TIME,new Date(recivedBookStatAccountvalues.getLastUpdatedSyncWindowEndTime()));
		    	
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,TOTAL_EMAIL_IDS,recivedBookStatAccountvalues.getTotalEmailId());
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,WAITING_FOR_HEADER_DOWNLOAD_TOTAL,recivedBookStatAccountvalues.getWaitingForHeaderDownloadCount());
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,WAITING_FOR_FILTER_TOTAL,recivedBookStatAccountvalues.getWaitingForFilterCount());
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,WAITING_FOR_REPORT_TOTAL,recivedBookStatAccountvalues.getWaitingForReportCount());
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,HEADER_DOWNLOADED_STATE_TOTAL,recivedBookStatAccountvalues.getHeaderDownloadedCount());
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,WAITING_FOR_BODY_DOWNLOAD_TOTAL,recivedBookStatAccountvalues.getWaitingForBodyDownloadCount());
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,DOWNLOAD_PHASE_DUPLICATE_TOTAL,recivedBookStatAccountvalues.getDownloadPhaseDuplicatedCount());
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,REQUESTED_BODY_DOWNLOADED_TOTAL,recivedBookStatAccountvalues.getRequestedToDownloadBodyCount());
		    	ParseHelper.updatePraseObjectIfNeeded(bookStatReportAcoountParseDataObject,BODY_DOWNLOADED_TOTAL,recivedBookStatAccountvalues.getBodyDownloadedCount());
		    
	}
	/**
	 * Looks up the local datastore only, matching on both mailwiseID and account. If the query
	 * throws, result stays null and a new row is built, so the caller always gets an object back.
	 * That includes OBJECT_NOT_FOUND when nothing matches and any other query error.
	 */
	private ParseObject getFirstOrCreate(String mailwiseID, Long account) {
		ParseQuery<ParseObject> queryFromLocalDataStore = new ParseQuery<ParseObject>(CLASS_NAME);
	    queryFromLocalDataStore.whereEqualTo(MAILWISE_ID_COLUMN, mailwiseID);
	    queryFromLocalDataStore.whereEqualTo(ACCOUNT_COLUMN, account);
	    queryFromLocalDataStore.fromLocalDatastore();	       
		ParseObject result = null;
		try {
			result = queryFromLocalDataStore.getFirst();
		} catch (ParseException e) {
			// A missing row is logged at info level, and any other error code is logged as an
			// error. Both cases still fall through to creating a new row.
			if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
				LOG.info("User no found locally - we should check on server");
			} else {
				LOG.error("Failed query from local data store", e);
			}
		}
		
		if(result == null){	
			// Creating new BookStatistics objectForAcount
			result = new ParseObject(CLASS_NAME);			
			// The key columns are set only when a row is created. An existing row keeps the values
			// it already has.
			result.put(MAILWISE_ID_COLUMN, mailwiseID);
			result.put(ACCOUNT_COLUMN, account);
			try {
				// The row is pinned at once, so it is in the local datastore even if the later
				// update or save fails.
				result.pin();
			} catch (ParseException e) {
				LOG.error("Failed pin newly created object", e);
			}
		}
		
		// Runs for found and new rows alike, so the account's current address is written on every
		// send.
		ParseHelper.updatePraseObjectIfNeeded(result, EMAIL_COLUMN, Utility.base64Encode(mAcountDataUtil.getEmailAddressByAccountId(account)));
						
		return result;
	}
}
