package com.valvoza.booklib.dataaccess;

import com.valvoza.booklib.data.AccountType;

public interface ISyncStateAccess {

	/**
	 * @return the in-memory sync state of the account, created on first use
	 */
	ISyncState getSyncState(long accountId, AccountType accountType);
}
