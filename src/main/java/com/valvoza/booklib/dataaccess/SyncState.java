package com.valvoza.booklib.dataaccess;

import com.valvoza.booklib.data.AccountType;
import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncContext;

import java.util.Collection;
import java.util.Set;

/**
 * Holds the sync state of one account in memory only.
 */
class SyncState implements ISyncState {

	private final long mAccountId;
	private final AccountType mAccountType;

	private SyncContext mCurrentSyncContext;
	private Set<String> mDiscoveredUids;
	private Collection<EmailHeader> mSyncedEmailsHeaders;
	private Collection<EmailBodyModel> mSyncedEmails;

	SyncState(long accountId, AccountType accountType) {
		mAccountId = accountId;
		mAccountType = accountType;
	}

	@Override
	public synchronized SyncContext getCurrentSyncContext() {
		return mCurrentSyncContext;
	}

	@Override
	public synchronized void updateSyncContext(SyncContext syncContext) {
		mCurrentSyncContext = syncContext;
	}

	@Override
	public synchronized Set<String> getDiscoveredUids() {
		return mDiscoveredUids;
	}

	@Override
	public synchronized void setDiscoveredUilds(Set<String> discoveredUids) {
		mDiscoveredUids = discoveredUids;
	}

	@Override
	public synchronized void clearDiscoveredUids() {
		mDiscoveredUids = null;
	}

	@Override
	public synchronized Collection<EmailHeader> getSyncedEmailsHeaders() {
		return mSyncedEmailsHeaders;
	}

	@Override
	public synchronized void setSyncedEmailHeaders(Collection<EmailHeader> syncedEmailsHeaders) {
		mSyncedEmailsHeaders = syncedEmailsHeaders;
	}

	@Override
	public synchronized void clearSyncedEmailsHeaders() {
		mSyncedEmailsHeaders = null;
	}

	@Override
	public synchronized Collection<EmailBodyModel> getSyncedEmails() {
		return mSyncedEmails;
	}

	@Override
	public synchronized void setSyncedEmails(Collection<EmailBodyModel> syncedEmails) {
		mSyncedEmails = syncedEmails;
	}

	@Override
	public synchronized void clearSyncedEmails() {
		mSyncedEmails = null;
	}

	@Override
	public String toString() {
		return "SyncState [accountId=" + mAccountId + ", accountType=" + mAccountType + ", syncContext=" + mCurrentSyncContext + "]";
	}
}
