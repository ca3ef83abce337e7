/*
 * Turns a sync utility outcome into a SyncStrategyCallbackStatusResult for the strategy's caller.
 * The returned data is stored in ISyncState before the caller is notified, so the retrieve methods
 * of BaseSyncStrategy find it when the caller reacts. Each of the three handlers first calls the
 * parent handler, then branches on the result value. A value a handler does not expect raises
 * IllegalStateException after that parent call.
 */
package com.valvoza.booklib.engines.emailsync.strategies;

import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.dataaccess.ISyncState;
import com.valvoza.booklib.engines.emailsync.EmailSyncUtilReturnValues;
import com.valvoza.booklib.engines.emailsync.EmptyEmailSyncUtilCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class GmailSyncUtilCallback extends EmptyEmailSyncUtilCallback {

    private static final Logger log = Logger.getLogger(GmailSyncUtilCallback.class.getName());

    /**
     * Protected so EASSyncUtilCallback can write headers and adjust the sync context before this
     * class's logic runs.
     */
    protected ISyncState mSyncState;
    /**
     * The caller's callback; every result handled without an exception ends with exactly one call
     * on it.
     */
    private ISyncStrategyCallback mStrategyCallback;

    public GmailSyncUtilCallback(ISyncState syncState,  ISyncStrategyCallback strategyCallback) {
        this.mSyncState = syncState;
        this.mStrategyCallback = strategyCallback;
    }

    @Override
    public void onDiscoverEmailsComplete(
            Collection<EmailHeader> localHeaders,
            EmailSyncUtilReturnValues result,
            SyncCommand synccommand) {
        super.onDiscoverEmailsComplete(localHeaders, result, synccommand);
        // Compared by identity against enum constants, so discovery accepts only these three
        // values.
        if (result == EmailSyncUtilReturnValues.NoMoreEmailsInWindow) {
            log.info("Succesfully finished discover new emails For the full window");
            // Only the ids are kept for discovery here; the discovered headers themselves are
            // stored only by the EASSyncUtilCallback subclass.
            mSyncState.setDiscoveredUilds(getEmailIds(localHeaders));

            mStrategyCallback.onDiscoverEmailsResult(SyncStrategyCallbackStatusResult.NoMore,synccommand);
        }
        else if(result == EmailSyncUtilReturnValues.HasMore){
            log.info("Succesfully finished discover new emails For a part of the window");
            mSyncState.setDiscoveredUilds(getEmailIds(localHeaders));

            mStrategyCallback.onDiscoverEmailsResult(SyncStrategyCallbackStatusResult.HasMore,synccommand);
        }
        else if (result == EmailSyncUtilReturnValues.UnknownError) {
            log.error("Failed to discover emails from server. Unknwon error in sync utility");
            // Null rather than empty, so retrieveDiscoveredIdsResult then returns null instead of
            // an empty set.
            mSyncState.setDiscoveredUilds(null);
            mStrategyCallback.onDiscoverEmailsResult(SyncStrategyCallbackStatusResult.UnknownError,synccommand);
        }else{
            throw new IllegalStateException("Unknown reuslt code for util callback");
        }
    }

    @Override
    public void onDownloadFullHeadersComplete(
            Collection<EmailHeader> localHeaders,
            EmailSyncUtilReturnValues result,
            SyncCommand synccommand) {
        super.onDownloadFullHeadersComplete(localHeaders, result, synccommand);
        // Success values other than HasMore and NoMoreEmailsInWindow still store the headers but
        // then throw.
        if (result.isSuccess()) {
            if (log.isInfoEnabled()) {
                log.info("Succesfully downloaded new headers");
            }

            this.mSyncState.setSyncedEmailHeaders(localHeaders);
            if (result == EmailSyncUtilReturnValues.HasMore){
                mStrategyCallback.onGetHeadersResult(SyncStrategyCallbackStatusResult.HasMore,synccommand);
            }
            else if (result == EmailSyncUtilReturnValues.NoMoreEmailsInWindow){
                mStrategyCallback.onGetHeadersResult(SyncStrategyCallbackStatusResult.NoMore,synccommand);
            }
            else{
                throw new IllegalStateException("onDownloadFullHeadersComplete recvied an unknown value");
            }
        }else if(result == EmailSyncUtilReturnValues.HeadersNotFoundError){
            log.error("Failed to download a part of headers from server. Will save the headers and cleanup");
            // Partial results are kept: the headers that were found are stored, so the caller can
            // still use them while being told some were missing.
            this.mSyncState.setSyncedEmailHeaders(localHeaders);
            mStrategyCallback.onGetHeadersResult(SyncStrategyCallbackStatusResult.HeadersNotFoundError,synccommand);
        }
        else if (result == EmailSyncUtilReturnValues.UnknownError) {
            log.error("Failed to download headers from server. Unknwon error in sync utility");
            this.mSyncState.setSyncedEmailHeaders(null);
            mStrategyCallback.onGetHeadersResult(SyncStrategyCallbackStatusResult.UnknownError,synccommand);
        }else{
            throw new IllegalStateException("Unknown reuslt code for util callback");
        }
    }

    @Override
    public void onFullyDownloadPendingEmailsComplete(
            Collection<EmailBodyModel> localMessages,
            EmailSyncUtilReturnValues result,
            SyncCommand synccommand) {
        super.onFullyDownloadPendingEmailsComplete(localMessages, result, synccommand);
        if (result == EmailSyncUtilReturnValues.NoMoreEmailsInWindow) {
            if (log.isInfoEnabled()) {
                log.info("Succesfully fetched new emails");
            }
            // Both success values store the bodies the same way; only the status passed on
            // differs.
            this.mSyncState.setSyncedEmails(localMessages);
            mStrategyCallback.onFullyDownloadPendingEmailsResult(SyncStrategyCallbackStatusResult.NoMore, synccommand);

        }
        else if(result == EmailSyncUtilReturnValues.HasMore){
            if (log.isInfoEnabled()) {
                log.info("Succesfully fetched new emails");
            }
            this.mSyncState.setSyncedEmails(localMessages);
            mStrategyCallback.onFullyDownloadPendingEmailsResult(SyncStrategyCallbackStatusResult.HasMore,synccommand);
        }
        else if (result == EmailSyncUtilReturnValues.UnknownError) {
            // Bodies are cleared rather than set to null, unlike the discovery and header
            // failures.
            this.mSyncState.clearSyncedEmails();
            mStrategyCallback.onFullyDownloadPendingEmailsResult(SyncStrategyCallbackStatusResult.UnknownError,synccommand);
        }else{
           throw new IllegalStateException("Unknown reuslt code for util callback");
        }
    }
    /**
     * Collects the header ids into a set, so a header id repeated in the input yields one entry.
     */
    private static Set<String> getEmailIds(
            Collection<EmailHeader> localHeaders) {
        Set<String> result = new HashSet<String>();
        for (EmailHeader header: localHeaders){
            result.add(header.id);
        }
        return result;
    }
}
