/*
 * Reuses GmailSyncUtilCallback unchanged for IMAP results, handing it the sync state and strategy
 * callback.
 */
package com.valvoza.booklib.engines.emailsync.strategies;

import com.valvoza.booklib.dataaccess.ISyncState;

public class ImapSyncUtilCallback extends GmailSyncUtilCallback {

	public ImapSyncUtilCallback( ISyncState syncState, ISyncStrategyCallback strategyCallback ) {
		super( syncState, strategyCallback  );
	}
}
