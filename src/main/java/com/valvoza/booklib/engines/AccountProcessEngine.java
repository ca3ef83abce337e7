/*
 * Chooses the account the next email sync works on, and stops a new sync command from being issued
 * while another is still active. getNextSyncCommand checks the active-command time id held in
 * SyncCommandRequestStateHanlderAccess, picks an account for the sync type, builds a SyncCommand
 * and stores its time id as the new active one. clearSyncCommand resets that id to 0 when a
 * command ends. Local scans pick the supported account with the oldest local scan more than eight
 * hours old. New-email scans pick the oldest discover attempt among accounts whose synced window
 * is stale or that have pending work.
 */
package com.valvoza.booklib.engines;

import android.content.Context;

import com.valvoza.booklib.data.AccountType;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;
import com.valvoza.booklib.data.SyncType;
import com.valvoza.booklib.dataaccess.ISyncCatalogAccess;
import com.valvoza.booklib.dataaccess.SyncCommandRequestStateHanlderAccess;
import com.valvoza.booklib.utils.CommonConstants;
import com.valvoza.booklib.utils.IAccountDataUtil;
import com.valvoza.booklib.utils.TimeUtil;

import java.util.Collection;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Find the next account that should be used as the foundation of all email sync process.
 */
public class AccountProcessEngine {
	
	//15 minutes
	private static final long PROTECTION_TIMEOUT_FOR_SYNC_COMMAND = 15*60*1000;
	//2 hours
	private static final long SCAN_TRIGER_LIMIT = 2*60*60*1000;
	//8 hours
	private static final long LOCAL_SCAN_TRIGER_LIMIT = 8*60*60*1000;

	//10 days in milisces
	private static final long LARGE_SYNC_GAP_TRIGER = 10L*24L*3600L*1000L;
	
	private static final Logger LOG = Logger.getLogger(AccountProcessEngine.class.getName());
	
	private TimeUtil mTimeUtil;
	private ISyncCatalogAccess mSyncCatalogAccess;
	private IAccountDataUtil mAccountDataUtil;
	private SyncCommandRequestStateHanlderAccess mSyncCommandRequestStateHanlderAccess;
	
	
	@Inject
	public AccountProcessEngine(TimeUtil timeUtil, ISyncCatalogAccess syncCatalogAccess,
			IAccountDataUtil accountDataUtil,
			SyncCommandRequestStateHanlderAccess syncCommandRequestStateHanlderAccess,
			Context context) {
		super();
		mTimeUtil = timeUtil;
		mSyncCatalogAccess = syncCatalogAccess;
		mAccountDataUtil = accountDataUtil;
		mSyncCommandRequestStateHanlderAccess = syncCommandRequestStateHanlderAccess;
	
	}



	/**
	 * Synchronized so that two callers on the same engine cannot interleave the active-command
	 * check and the registration of a new command. Returns a RequestInProgress command while
	 * blocked, an empty command when no account qualifies, and otherwise a command whose time id,
	 * the current time, is now the active one.
	 */
	public synchronized SyncCommand getNextSyncCommand(SyncType syncType) {
		if(LOG.isDebugEnabled()) {
			LOG.debug("getNextSyncCommand() - about to create next sync command");
		}
 		
		long syncRequestTimeId = mTimeUtil.getCurrentTimeInMillis();
		
		//avoid parallel processing of potential new command - no reason to scan more than required
		if(isWaitingForActiveCommand(syncRequestTimeId)) {
			return new SyncCommand(SyncType.RequestInProgress);
		}
		long accountId = getNextSyncAccount(syncType);
		if(accountId == CommonConstants.NO_ACCOUNT) {
			//No sync required - return empty sync command
			return new SyncCommand();
		}
		
		// The account type is resolved first because the mailbox lookup takes it as an argument.
		AccountType accountType = mAccountDataUtil.getAccountType(accountId);		
		long mailboxId = mAccountDataUtil.getMailboxIdByType(accountId, accountType);
		
		
		SyncCommand result = new SyncCommand(syncRequestTimeId, accountId, mailboxId, accountType, syncType);
		//Register the new command as active 
		mSyncCommandRequestStateHanlderAccess.setActiveWorkflowSyncCommandTimeId(result.syncRequestTimeId);

		if(LOG.isDebugEnabled()) {
			LOG.debug("getNextSyncCommand() - created next sync command: " + result);
		}
		
		return result;
	}
	
	/**
	 * True while the new request is within 15 minutes (900,000 ms) of the active command's time
	 * id. Example: active at 1,000,000 and now at 1,600,000 gives 600,000, which is under 900,001,
	 * so it waits; at 1,900,001 the gap is 900,001 and the request proceeds. After
	 * clearSyncCommand sets the id to 0, the gap is the whole current time, so there is no wait.
	 */
	private boolean isWaitingForActiveCommand(long newSyncRequestTimeId) {
		return (newSyncRequestTimeId - 
				mSyncCommandRequestStateHanlderAccess.getActiveWorkflowSyncCommandTimeId()) < (PROTECTION_TIMEOUT_FOR_SYNC_COMMAND + 1);
	}

	
	/**
	 * Only ScanLocalEmails and ScanForNewEmails select an account; any other type, or an empty
	 * account list, yields CommonConstants.NO_ACCOUNT.
	 */
	private long getNextSyncAccount(SyncType syncType) {
		Collection<Long> accountIds = mAccountDataUtil.getAllAccounts();
		long result = CommonConstants.NO_ACCOUNT;
		
		if(accountIds.size() == 0) {
			return result; //we have no accounts
		}
		
		if(syncType == SyncType.ScanLocalEmails) {
			result = getLocalEmailScanNextAccount(accountIds, result);
		}
		
		if(syncType == SyncType.ScanForNewEmails) {
			result = getNewEmailSyncNextAccount(accountIds, result);
		}
		
		return result;
	}



	private long getLocalEmailScanNextAccount(Collection<Long> accountIds,
			long result) {
		
		long oldestSyncAttemptCheckedTimeStamp = Long.MAX_VALUE;		
		
		for (Long accountId : accountIds) {	
			
			if(!isLocslSyncAccountTypeSupported(accountId)) {	
				continue;
			}
			
			long lastSyncAttempt = mSyncCatalogAccess.getLastLocalScanTime(accountId);
			//In case the last sync attempt time stamp is in the future - should not happen under normal conditions
			if(mTimeUtil.getCurrentTimeInMillis() < lastSyncAttempt) {
				// A scan time in the future is treated as 0, which makes that account the most
				// overdue candidate.
				lastSyncAttempt = 0;
			}
			// An account qualifies when more than 8 hours have passed since its last local scan,
			// and it wins when that scan is older than the best so far; with equal times the first
			// one is kept. Example with now at 30 h: an account scanned at 10 h (20 h ago) is
			// taken, while one scanned at 25 h (5 h ago) is skipped.
			if( (mTimeUtil.getCurrentTimeInMillis() - lastSyncAttempt) > LOCAL_SCAN_TRIGER_LIMIT
					&& lastSyncAttempt < oldestSyncAttemptCheckedTimeStamp) {	
				//Never attempt local sync will be done in any case 
				oldestSyncAttemptCheckedTimeStamp = lastSyncAttempt;
				result = accountId;
			} else {
				LOG.debug("getNextSyncAccount - Account sync isn't needed - " + accountId);
				continue;
			}			
		}
		
		return result;
	}



	private long getNewEmailSyncNextAccount(Collection<Long> accountIds,
			long result) {
		
		long oldestSyncAttemptCheckedTimeStamp = Long.MAX_VALUE;		
		
			for (Long accountId : accountIds) {	
				
				boolean isSupported = isAccountTypeSupported(accountId);
				if(!isSupported) {
					//the account type isn't supported
					continue;
				}
				
				long lastSyncAttempt = mSyncCatalogAccess.getLastDiscoverAttemptTime(accountId);
				//In case the last sync attempt time stamp is in the future - should not happen under normal conditions
				if(mTimeUtil.getCurrentTimeInMillis() < lastSyncAttempt) {
					lastSyncAttempt = 0;
				}
				// Accounts are compared by last discover attempt, oldest first. An account whose
				// attempt is not older than the current best is skipped without checking whether
				// it needs work.
				if( lastSyncAttempt < oldestSyncAttemptCheckedTimeStamp) {				
					// Because of short-circuit evaluation, the pending partially processed count
					// is read only when the synced window is not stale; more than 10 such emails
					// is enough to select the account.
					if(shouldScanMoreEmailsInAccount(accountId) ||
							mSyncCatalogAccess.getPendingPartilyProccesseedEmailCount(accountId) > 10) {
						oldestSyncAttemptCheckedTimeStamp = lastSyncAttempt;
						result = accountId;
					} else {
						LOG.debug("getNextSyncAccount - Account sync isn't needed - " + accountId);
						continue;
					}					
				} 
							
				
			}
		return result;
	}
	
	/**
	 * Both support checks accept the same three types, Gmail, Exchange and Imap; an account of any
	 * other type is skipped.
	 */
	private boolean isAccountTypeSupported(long accountId) {
		AccountType accountType = mAccountDataUtil.getAccountType(accountId);		
		return accountType == AccountType.Gmail 
				|| accountType == AccountType.Exchange
				|| accountType == AccountType.Imap;
	}
	
	
	private boolean isLocslSyncAccountTypeSupported(long accountId) {
		AccountType accountType = mAccountDataUtil.getAccountType(accountId);		
		return accountType == AccountType.Exchange
				|| accountType == AccountType.Gmail
				|| accountType == AccountType.Imap;
	}


	/**
	 * Resets the active time id to 0 only when verifyActiveWorkflowSyncCommand accepts this
	 * command's time id, after which isWaitingForActiveCommand lets the next request through.
	 */
	public void clearSyncCommand(SyncCommand syncCommand) {
		if(mSyncCommandRequestStateHanlderAccess.verifyActiveWorkflowSyncCommand(syncCommand.syncRequestTimeId)) {
			mSyncCommandRequestStateHanlderAccess.setActiveWorkflowSyncCommandTimeId(0);
		}
	}
	
	/**
	 * With no processed sync context the end time stays 0, so the gap is the whole current time
	 * and a scan is requested. Example: a window ending at 10:00 with the clock at 12:30 is 2.5
	 * hours old, over the 2-hour limit, so the result is true.
	 */
	private boolean shouldScanMoreEmailsInAccount(long accountId) {
		SyncContext lastSyncContextProccessed = 
				mSyncCatalogAccess.getLastSyncContextProccessed(accountId);
		long lastSyncWindowEndTime = 0;
		
		if(lastSyncContextProccessed != null) {
			lastSyncWindowEndTime = lastSyncContextProccessed.getEndTime();
		}
		
		long currentTime = mTimeUtil.getCurrentTimeInMillis();
		
		LOG.info("shouldScanMoreEmailsInAccount - lastSyncContextProccessed" + lastSyncContextProccessed 
				+ ", currentTime=" + currentTime
				+ ", SCAN_TRIGER_LIMIT=" + SCAN_TRIGER_LIMIT);
		
		return (currentTime - lastSyncWindowEndTime) > SCAN_TRIGER_LIMIT;
	}
	
	/**
	 * Same computation as shouldScanMoreEmailsInAccount with a 10-day limit (864,000,000 ms); a
	 * missing sync context counts as a large gap.
	 */
	public boolean hasLargeSyncGap(long accountId){
		SyncContext lastSyncContextProccessed = 
				mSyncCatalogAccess.getLastSyncContextProccessed(accountId);
		long lastSyncWindowEndTime = 0;
		if(lastSyncContextProccessed != null) {
			lastSyncWindowEndTime = lastSyncContextProccessed.getEndTime();
		}
		
		return (mTimeUtil.getCurrentTimeInMillis()-lastSyncWindowEndTime) > LARGE_SYNC_GAP_TRIGER;
	}

}
