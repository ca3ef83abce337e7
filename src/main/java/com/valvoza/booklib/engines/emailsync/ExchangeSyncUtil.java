/*
 * Exchange variant of BaseSyncUtil: it inherits its sync operations, rejects
 * downloadPendingHeaders, and relays result notifications to ExchangeSyncUtilCallbackWrapper. Each
 * notification carries an account id, a mailbox id and a bundled sync context.
 */
package com.valvoza.booklib.engines.emailsync;

import android.os.Bundle;

import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;

import java.util.Collection;

import javax.inject.Inject;

/**
 * Exchange mailbox sync util. Results are forwarded to the
 * ExchangeSyncUtilCallbackWrapper.
 */
public class ExchangeSyncUtil extends BaseSyncUtil {

    private ExchangeSyncUtilCallbackWrapper mCallbackWrapper; 

    @Inject
    public ExchangeSyncUtil(MailServiceExplicitCommands mailServiceCommands,
                            ExchangeSyncUtilCallbackWrapper callbackWrapper){
        super(mailServiceCommands);
        mCallbackWrapper = callbackWrapper;
    }
    

    /**
     * A caller reaching this through IEmailSyncUtil always gets an IllegalStateException, so
     * header downloads must not be requested from the Exchange util.
     */
    @Override
    public void downloadPendingHeaders(SyncContext syncContext, SyncCommand syncCommand,
            Collection<String> ids) {
        //Not supported for Exchange implementation
        throw new IllegalStateException("downloadPendingHeaders() shouldn't be used with the ExchangeSyncUtil");
    }

    /**
     * userMonth is passed through as is; the wrapper maps true to HasMore and false to
     * NoMoreEmailsInWindow.
     */
    public void getRangeOfMessagesIdFinished(long accountId, long mailboxId,
            String uri, Bundle syncContextToBundle, boolean userMonth) {
        
        mCallbackWrapper.
                getRangeOfMessagesIdFinished(accountId,mailboxId, uri, 
                        syncContextToBundle, userMonth);
    }

    public void getRangeOfMessagesIdFailed(long accountId, long mailboxId,
            Bundle syncContextToBundle) {

        mCallbackWrapper.getRangeOfMessagesIdFailed(accountId,mailboxId,syncContextToBundle);
    }

    public void fullyDownloadPendingEmailsFinished(long accountId, long mailboxId,
            String uri, Bundle syncContextToBundle) {
        // The uri names the stored results that the wrapper reads back; the wrapper takes the
        // bundle before the uri, the reverse of this method's parameter order.
        mCallbackWrapper.fullyDownloadMessagesFinished(accountId,mailboxId,syncContextToBundle, uri);
    }

    public void fullyDownloadPendingEmailsFailed(long accountId, long mailboxId,
            Bundle syncContextToBundle) {

        mCallbackWrapper.fullyDownloadMessagesFailed(accountId,mailboxId,syncContextToBundle);
    }
}
