/*
 * Models sync progress as four states; only SyncingStarted counts as syncing, and both later
 * states count as initial sync finished.
 */
package com.valvoza.emailcommon;

public enum BookSyncStatusValues {
	None, 
	SyncingStarted, 
	InitialSyncingFinished, 
	FullyComplete;
	
	public boolean isSyncing() {
		return this == SyncingStarted;
	}

	public boolean hasInitialSyncFinished() {
		return (this == InitialSyncingFinished) || (this == FullyComplete);
	}	
}
