/*
 * Contract for syncing a mailbox in three steps: discover ids, fetch headers, and fetch full
 * bodies. Each step is started by a request method and finished by a matching on…Result method
 * that receives the sync utility's outcome. The retrieve methods then read each step's data, and
 * invalidateSyncContext replaces the stored window.
 */
package com.valvoza.booklib.engines.emailsync.strategies;

import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;
import com.valvoza.booklib.engines.emailsync.EmailSyncUtilReturnValues;

import java.util.Collection;

public interface ISyncStrategy {

    public void discoverEmailUids(SyncContext syncContext, SyncCommand synccommand, ISyncStrategyCallback callback);
    public void getHeaders(Collection<String> emailsToDownloadHeadersFor, SyncCommand synccommand, ISyncStrategyCallback callback);
    public void fullyDownloadPendingEmails(Collection<String> ids, SyncCommand synccommand, ISyncStrategyCallback callback,
                                           long mailBoxId);
    public void onDiscoverEmailUidsResult(SyncCommand synccommand,EmailSyncUtilReturnValues result, Collection<EmailHeader> localHeader, ISyncStrategyCallback callback);
    public void onGetHeadersResult(SyncCommand synccommand,EmailSyncUtilReturnValues result, Collection<EmailHeader> localHeader, ISyncStrategyCallback callback);
    public void onFullyDownloadPendingEmailsResult(SyncCommand synccommand,EmailSyncUtilReturnValues result, Collection<EmailBodyModel> emailData, ISyncStrategyCallback callback);


    public void invalidateSyncContext(SyncContext syncContext);

    /**
     * In BaseSyncStrategy, each retrieve call clears the stored data after copying it.
     */
    public SyncContext retrieveSyncContext();
    public Collection<String> retrieveDiscoveredIdsResult();
    public Collection<EmailHeader> retrieveHeadersResult();
    public Collection<EmailBodyModel> retrieveBodiesResult();

}
