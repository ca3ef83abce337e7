package com.valvoza.booklib.dataaccess;

import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncContext;

import java.util.Collection;
import java.util.Set;

/**
 * In-memory state of the sync running for one account: its current sync context and the results
 * handed from the sync util callbacks to the strategy.
 */
public interface ISyncState {

	SyncContext getCurrentSyncContext();

	void updateSyncContext(SyncContext syncContext);

	Set<String> getDiscoveredUids();

	void setDiscoveredUilds(Set<String> discoveredUids);

	void clearDiscoveredUids();

	Collection<EmailHeader> getSyncedEmailsHeaders();

	void setSyncedEmailHeaders(Collection<EmailHeader> syncedEmailsHeaders);

	void clearSyncedEmailsHeaders();

	Collection<EmailBodyModel> getSyncedEmails();

	void setSyncedEmails(Collection<EmailBodyModel> syncedEmails);

	void clearSyncedEmails();
}
