/*
 * Status values a sync strategy passes to its callback, with two checks on them.
 */
package com.valvoza.booklib.engines.emailsync.strategies;

public enum SyncStrategyCallbackStatusResult {
	NoMore,
	ConnectionProblem,
	DeviceStateBlocked,
	AccountSyncBlocked,
	AccountSearchBlocked,
	UnknownError,
	HasMore, 
	InProgress,
	SynTooProximateNoRetry,
	LocationBlocked,
	InitRequestFailed, 
	HeadersNotFoundError;

	public boolean isSuccessfull( ) {
		return this == HasMore || this == NoMore;
	}

	/**
	 * InProgress, SynTooProximateNoRetry, LocationBlocked and HeadersNotFoundError are neither
	 * successful nor retryable.
	 */
	public boolean shuldRetry() {
		return this.equals(ConnectionProblem) || this.equals(DeviceStateBlocked) || this.equals(AccountSyncBlocked) || this.equals(AccountSearchBlocked)
			|| 	this.equals(UnknownError) || this.equals(InitRequestFailed);
	}
}
