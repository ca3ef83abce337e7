/*
 * Runs each sync step by asking the IEmailSyncUtil to do the work, scoped to the sync window kept
 * in ISyncState. Discovery records the requested window first; header and body downloads then read
 * that same stored window, so discoverEmailUids must come before the other requests. Results come
 * back through the on…Result methods. Each hands them to a new GmailSyncUtilCallback, which stores
 * the data in sync state and tells the caller's callback.
 */
package com.valvoza.booklib.engines.emailsync.strategies;

import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;
import com.valvoza.booklib.dataaccess.ISyncState;
import com.valvoza.booklib.engines.emailsync.EmailSyncUtilReturnValues;
import com.valvoza.booklib.engines.emailsync.IEmailSyncUtil;

import java.util.Collection;

public class GmailSyncStrategy extends BaseSyncStrategy{
    /**
     * Does the server work for all three request methods.
     */
    protected IEmailSyncUtil mEmailSyncUtil;

    public GmailSyncStrategy(IEmailSyncUtil emailSyncUtil, ISyncState syncState){
        super(syncState);
        this.mEmailSyncUtil = emailSyncUtil;
    }


    @Override
    public void discoverEmailUids(SyncContext syncContext, SyncCommand syncCommand, ISyncStrategyCallback callback) {
        //In Gmail strategy, we always update sync state, about the window that we attempt to sync now
        this.mSyncState.updateSyncContext(syncContext);
        mEmailSyncUtil.discoverEmailUids(syncContext,syncCommand);
    }

    @Override
    public void getHeaders(Collection<String> emailIds, SyncCommand syncCommand, ISyncStrategyCallback callback) {
        //In Gmail strategy, headers are downloaded within the current sync context
        this.mEmailSyncUtil.downloadPendingHeaders(this.mSyncState.getCurrentSyncContext(), syncCommand, emailIds);
    }

    @Override
    public void fullyDownloadPendingEmails(Collection<String> ids, SyncCommand syncCommand, ISyncStrategyCallback callback, long mailBoxId) {
        //In Gmail strategy, bodies are downloaded within the current sync context
        this.mEmailSyncUtil.fullyDownloadPendingEmails(this.mSyncState.getCurrentSyncContext(), syncCommand, ids, mailBoxId);
    }

    @Override
    public void onDiscoverEmailUidsResult(SyncCommand syncCommand, EmailSyncUtilReturnValues result, Collection<EmailHeader> localHeader, ISyncStrategyCallback callback) {
        // A new helper per result binds this call's callback to the shared sync state; the helper
        // holds nothing else between calls.
        GmailSyncUtilCallback callbackHelper = new GmailSyncUtilCallback(mSyncState,callback);
        callbackHelper.onDiscoverEmailsComplete(localHeader, result, syncCommand);
    }

    @Override
    public void onGetHeadersResult(SyncCommand synccommand,EmailSyncUtilReturnValues result, Collection<EmailHeader> localHeader, ISyncStrategyCallback callback) {
        GmailSyncUtilCallback callbackHelper = new GmailSyncUtilCallback(mSyncState,callback);
        callbackHelper.onDownloadFullHeadersComplete(localHeader, result, synccommand);
    }

    @Override
    public void onFullyDownloadPendingEmailsResult(SyncCommand syncCommand,EmailSyncUtilReturnValues result, Collection<EmailBodyModel> emails, ISyncStrategyCallback callback) {
        GmailSyncUtilCallback callbackHelper = new GmailSyncUtilCallback(mSyncState,callback);
        callbackHelper.onFullyDownloadPendingEmailsComplete(emails, result, syncCommand);
    }




}
