/*
 * A variant of GmailSyncStrategy in which headers arrive with discovery. getHeaders downloads
 * nothing; instead it picks the requested ids out of the headers already held in sync state. Every
 * result is routed through a new EASSyncUtilCallback, whose discovery handling also narrows the
 * sync window. Header results from the sync utility are rejected.
 */
package com.valvoza.booklib.engines.emailsync.strategies;

import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.dataaccess.ISyncState;
import com.valvoza.booklib.engines.emailsync.EmailSyncUtilReturnValues;
import com.valvoza.booklib.engines.emailsync.IEmailSyncUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class EASSyncStrategy extends GmailSyncStrategy {

    private static final Logger log = Logger.getLogger(EASSyncStrategy.class.getName());

    public EASSyncStrategy(IEmailSyncUtil emailSyncUtil, ISyncState syncState){
        super(emailSyncUtil, syncState);
    }

    @Override
    public void getHeaders(Collection<String> emailIds, SyncCommand syncCommand, ISyncStrategyCallback callback) {
        // The helper is not kept; it only forwards into mSyncState and the caller's callback.
        EASSyncUtilCallback callbackHelper = new EASSyncUtilCallback(mSyncState, callback);
        if (emailIds != null && !emailIds.isEmpty()){
            Collection<EmailHeader> headers = this.getStoredHeadersById(emailIds);
            // Counts are compared, so any requested id without a stored header flags the batch:
            // e.g. 5 ids with 3 matches logs 2 missing and reports HeadersNotFoundError, still
            // passing on the 3 found.
            if (headers.size()<emailIds.size()){
                LogMF.error(log,"getStoredHeadersById() - found {0} ids without headers. AccountId = {1}, MailboxId = {2}",new Object[]{Integer.valueOf(emailIds.size()-headers.size()),Long.valueOf(syncCommand.accountId),Long.valueOf(syncCommand.mailboxId)});
                callbackHelper.onDownloadFullHeadersComplete(headers, EmailSyncUtilReturnValues.HeadersNotFoundError, syncCommand);
            }else{
                callbackHelper.onDownloadFullHeadersComplete(headers, EmailSyncUtilReturnValues.NoMoreEmailsInWindow, syncCommand);
            }
        }else{
            // A null or empty id list reports UnknownError with null headers, and the callback
            // stores null as the synced headers.
            callbackHelper.onDownloadFullHeadersComplete(null, EmailSyncUtilReturnValues.UnknownError, syncCommand);
        }
    }

    @Override
    public void onDiscoverEmailUidsResult(SyncCommand syncCommand,EmailSyncUtilReturnValues result, Collection<EmailHeader> localHeaders, ISyncStrategyCallback callback) {
        EASSyncUtilCallback callbackHelper = new EASSyncUtilCallback(mSyncState,callback);
        callbackHelper.onDiscoverEmailsComplete(localHeaders, result, syncCommand);
    }

    @Override
    public void onGetHeadersResult(SyncCommand synccommand,EmailSyncUtilReturnValues result, Collection<EmailHeader> localHeader, ISyncStrategyCallback callback) {
        // Headers for this strategy are served from the discovery result in getHeaders, so a
        // header result from the sync utility is treated as an illegal call.
        throw new IllegalStateException("EAS onGetHeadersResult was called - This shouldn't happen");
    }

    @Override
    public void onFullyDownloadPendingEmailsResult(SyncCommand syncCommand,EmailSyncUtilReturnValues result, Collection<EmailBodyModel> emailData, ISyncStrategyCallback callback) {
        EASSyncUtilCallback callbackHelper = new EASSyncUtilCallback(mSyncState,callback);
        callbackHelper.onFullyDownloadPendingEmailsComplete(emailData, result, syncCommand);
    }

    /**
     * A linear scan over the stored headers, keeping those whose id is in emailIds; the stored
     * headers are then replaced by this subset once the callback stores it.
     */
    private Collection<EmailHeader> getStoredHeadersById(Collection<String> emailIds){
        Collection<EmailHeader> result = new ArrayList<EmailHeader>();
        Collection<EmailHeader> storedHeaders = mSyncState.getSyncedEmailsHeaders();
        if (storedHeaders == null){
            return result; //empty case
        }
        for (EmailHeader header : storedHeaders) {
            if (emailIds.contains(header.id)){
                result.add(header);
            }
        }
        return result ;
    }
}
