/*
 * Finds emails already stored in the device's email content provider that the sync catalog does
 * not yet know, records their ids and headers in the catalog, and tells the email sync manager
 * whether more remain. discoverNewEmailIds drives the run. It stamps and commits the local scan
 * time, opens a new sync window and stores it in the sync state, then gathers unknown headers
 * mailbox by mailbox from the window's start time. The catalog is committed before the HasMore or
 * NoMore callback is sent.
 */
package com.valvoza.booklib.engines.emailsync;

import android.content.Context;
import android.database.Cursor;

import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;
import com.valvoza.booklib.dataaccess.ISyncCatalogAccess;
import com.valvoza.booklib.dataaccess.ISyncStateAccess;
import com.valvoza.booklib.engines.emailsync.strategies.SyncStrategyCallbackStatusResult;
import com.valvoza.booklib.engines.emailsync.strategies.SyncWindowHelper;
import com.valvoza.booklib.infra.init.Proxy;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.utils.TimeUtil;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.report.GoogleAnalyticsBackgroundManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Engine responsible for dealing with the emails in the DB. After syncing with the remote server
 * The email IDs are stored in the I catalog DB. It holds all the IDs we synced until now, it is the responsibility
 * of this engine to iterate the messages in the specific time interval, and identify IDs that are not contained in
 * the local catalog.
 * 
 * For each message we will store the message UID in the catalog DB. 
 * 
 */
public class DBSyncEngine  {

	private static final Logger LOG = Logger.getLogger(DBSyncEngine.class);
	
	private final Context mContext;
	private final ISyncCatalogAccess mSyncCatalogAccess;

	private final TimeUtil mTimeUtil;
	private final SyncWindowHelper mSyncWindowHelper;
	private IEmailSyncMgr mEmailSyncMgrProxy;
	private GoogleAnalyticsBackgroundManager mGoogleAnalyticsBackgroundManager;
	private ISyncStateAccess mISyncStateAccess;
	
	@Inject
	public DBSyncEngine(@Proxy IEmailSyncMgr emailSyncMgrProxy, Context context,
			ISyncCatalogAccess syncCatalogAccess,
			TimeUtil timeUtil, SyncWindowHelper syncWindowHelper,
			ISyncStateAccess syncStateAccess) {
		super();
		mContext = context;
		mSyncCatalogAccess = syncCatalogAccess;
		mTimeUtil = timeUtil;
		mSyncWindowHelper = syncWindowHelper;
		mEmailSyncMgrProxy = emailSyncMgrProxy;
		mISyncStateAccess = syncStateAccess;
		mGoogleAnalyticsBackgroundManager = new GoogleAnalyticsBackgroundManager(mContext);
	}


	public void discoverNewEmailIds(SyncCommand syncCommand) {
		
		//Start process time
		long currentTimeInMillis = mTimeUtil.getCurrentTimeInMillis();
		
		LogMF.debug(LOG, "About to start discoverNewEmailIds for DB. {0}", syncCommand);
		
		long accountId = syncCommand.accountId;
		
		// The time is stored and committed before the scan. getLocalEmailScanNextAccount reads
		// this time back, so the account is not picked again for eight hours even if the scan
		// stops early.
		mSyncCatalogAccess.setLastLocalScanTime(accountId, currentTimeInMillis);

		mSyncCatalogAccess.commit();

		// Only the window's start time is used below, as the lower bound passed to the DB query
		// for each mailbox.
		SyncContext newSyncContext = 
				mSyncWindowHelper.nextSyncWindow(null, 0, syncCommand);

		mISyncStateAccess.getSyncState(syncCommand.accountId, syncCommand.accountType).
			updateSyncContext(newSyncContext);

		mGoogleAnalyticsBackgroundManager.logEvent("book", 
				"localDiscoverNewEmailsIdsForAccountStarted_ACT",
				syncCommand.accountType.name());
		
		Map<Long, Collection<EmailHeader>> mailboxToUnknownEmailHeaders = new HashMap<Long, Collection<EmailHeader>>();
		
		long startTime = newSyncContext.getStartTime();
		
		boolean hasMore = getUnknwonMessages(accountId,
				mailboxToUnknownEmailHeaders, startTime);

		LogMF.debug(LOG, "Found messages in {0} mailboxes", mailboxToUnknownEmailHeaders.size());
		
		int count = 0;
		int newUidsCount = 0;
		// The first pass adds ids to the catalog per mailbox. count totals the headers found and
		// newUidsCount totals what addNewEmailIds reports as added; both are used only for the
		// log.
		for (long mailboxId : mailboxToUnknownEmailHeaders.keySet()) {
			Collection<EmailHeader> headers = mailboxToUnknownEmailHeaders.get(mailboxId);
			count += headers.size();
			newUidsCount += mSyncCatalogAccess.addNewEmailIds(getEmailIds(headers), syncCommand.accountId, mailboxId);
		}
		
		LogMF.debug(LOG, "Found {0} messages in DB. {1} new uIds. HasMore? {2}", count, newUidsCount, hasMore);
		
		Collection<Long> newHeadersUriList = new ArrayList<Long>();

		// The second pass hands the same headers to the catalog to store and mark as synced, and
		// collects the returned values for the count logged below.
		for (long mailboxId : mailboxToUnknownEmailHeaders.keySet()) {
			Collection<EmailHeader> headers = mailboxToUnknownEmailHeaders.get(mailboxId);
			newHeadersUriList.addAll(
					mSyncCatalogAccess.handleNewlyFetechedHeaderAndMarkSynced(syncCommand.accountId, mailboxId, headers));
		}
		
		LogMF.debug(LOG, "Adding new headers: account = {0}, count = {1}", syncCommand.accountId, newHeadersUriList.size());
	
		mSyncCatalogAccess.commit();
			
		// hasMore is true only when some mailbox stopped with messages left, since the scan breaks
		// out at that point.
		mEmailSyncMgrProxy.fetchEmailHeadersResult(hasMore ? SyncStrategyCallbackStatusResult.HasMore : 
				SyncStrategyCallbackStatusResult.NoMore, syncCommand);
	}

	/**
	 * This method might be very intensive assuming requires iteration over the all messages in the account looking for unknow message UIDs.
	 */
	private boolean getUnknwonMessages(long accountId,
			Map<Long, Collection<EmailHeader>> mailboxToUnknownEmailHeaders,
			long startTime) {
		
		Collection<Long> existingMailboxIds = getNonEmptyMailboxes(accountId);
		boolean hasMore = false;
		
		for (long mailboxId : existingMailboxIds) {

			Collection<String> allKnownEmailIds = 
					mSyncCatalogAccess.getAllKnownMessageIds(accountId, mailboxId);
			
			Collection<EmailHeader> result = new ArrayList<EmailHeader>();
			
			hasMore = DBSyncUtil.
					getNewEmailIds(mContext.getContentResolver(), 
							accountId, mailboxId, allKnownEmailIds, result, startTime);

			
			mailboxToUnknownEmailHeaders.put(mailboxId, result);
			
			// Every non-empty mailbox scanned gets an entry in the map, even when it holds no
			// unknown headers. The loop stops at the first mailbox for which DBSyncUtil reports
			// more, so the mailboxes after it wait for a later run.
			if (hasMore)
			{
				break;
			}
			
		}
		
		return hasMore;
	}

	private Collection<Long> getNonEmptyMailboxes(long accountId) {
		List<Long> result = new ArrayList<Long>();
		Cursor c = null;
		
		try {
			// Appending group by to the selection makes the provider return one row per mailboxKey
			// among this account's messages, so each mailbox that holds at least one message
			// appears once.
			c = mContext.getContentResolver().query(
					EmailContent.Message.CONTENT_URI,
					new String[] {"mailboxKey"},
					"accountKey=? group by mailboxKey", 
					new String[] {String.valueOf(accountId)} ,
					null);
			
			// A null cursor means no mailboxes. The finally block closes any cursor that was
			// opened, including on early return or exception.
			if(c == null) {
				return result;
			}
			
			while(c.moveToNext()) {
				result.add(c.getLong(0));
			}
			
			return result;
		} finally {
			if(c != null) {
				c.close();
			}
		}
		
	}


	/**
	 * The ids are collected into a set, so duplicate header ids collapse to one entry before they
	 * are added to the catalog.
	 */
	private static Set<String> getEmailIds(Collection<EmailHeader> localHeaders){
		Set<String> result = new HashSet<String>();

		for (EmailHeader emailHeader : localHeaders) {
			result.add(emailHeader.id);
		}
		
		return result;
	}

}
