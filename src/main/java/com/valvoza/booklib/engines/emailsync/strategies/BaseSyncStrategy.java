/*
 * Pulls each sync step's result out of the shared ISyncState for a caller, returning a copy and
 * clearing the stored data so each result is handed out once. Subclasses fill that state through
 * their result handling, and the sync context (the window being synced) is read and replaced
 * through the same state object.
 */
package com.valvoza.booklib.engines.emailsync.strategies;

import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncContext;
import com.valvoza.booklib.dataaccess.ISyncState;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseSyncStrategy implements ISyncStrategy {
    /**
     * Shared with subclasses and with the callback helpers they create, which write the results
     * these retrieve methods read.
     */
    protected ISyncState mSyncState;

    public BaseSyncStrategy(ISyncState syncState) {
        this.mSyncState = syncState;
    }

    @Override
    public SyncContext retrieveSyncContext() {
        return this.mSyncState.getCurrentSyncContext();
    }

    @Override
    public Set<String> retrieveDiscoveredIdsResult() {
        // Stays null when nothing was discovered, so callers must handle a null set; the stored
        // ids are cleared either way.
        Set<String> result = null;
        Set<String> discoveredUids = this.mSyncState.getDiscoveredUids();
        if (discoveredUids != null) {
            result = new HashSet<String>(discoveredUids);
        }
        this.mSyncState.clearDiscoveredUids(); // once we got it, forget it
        return result;
    }

    @Override
    public Set<EmailHeader> retrieveHeadersResult() {
        Set<EmailHeader> result = null;
        if (this.mSyncState != null) {
            Collection<EmailHeader> syncedHeadersResults = this.mSyncState.getSyncedEmailsHeaders();
            if (syncedHeadersResults != null) {
                result = new HashSet<EmailHeader>(this.mSyncState.getSyncedEmailsHeaders());
            }
        }
        this.mSyncState.clearSyncedEmailsHeaders();
        // Unlike the other two retrieve methods, an absent header result yields an empty set
        // rather than null.
        if (result == null){
            result = new HashSet<EmailHeader>();
        }
        return result;
    }

    @Override
    public Set<EmailBodyModel> retrieveBodiesResult() {
        Collection<EmailBodyModel> syncedEmails = this.mSyncState.getSyncedEmails();
        Set<EmailBodyModel> result = null;
        // Only clears when bodies were stored; with none the method returns null.
        if (syncedEmails != null) {
            result = new HashSet<EmailBodyModel>(syncedEmails);
            this.mSyncState.clearSyncedEmails();
        }
        return result;

    }

    @Override
    public void invalidateSyncContext(SyncContext syncContext) {
        this.mSyncState.updateSyncContext(syncContext);
    }

}
