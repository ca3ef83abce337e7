package com.valvoza.booklib.dataaccess;

import com.valvoza.booklib.data.AccountType;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps one {@link ISyncState} per account for the life of the process.
 */
@Singleton
public class SyncStateAccess implements ISyncStateAccess {

	private final Map<Long, ISyncState> mSyncStateByAccountId = new HashMap<Long, ISyncState>();

	@Inject
	public SyncStateAccess() {
	}

	@Override
	public synchronized ISyncState getSyncState(long accountId, AccountType accountType) {
		ISyncState syncState = mSyncStateByAccountId.get(accountId);
		if (syncState == null) {
			syncState = new SyncState(accountId, accountType);
			mSyncStateByAccountId.put(accountId, syncState);
		}
		return syncState;
	}
}
