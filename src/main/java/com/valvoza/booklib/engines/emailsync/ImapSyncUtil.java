/*
 * IMAP variant of BaseSyncUtil that adds result notifications and hands each one to
 * ImapSyncUtilCallbackWrapper, with the same values in the same argument order. Each notification
 * carries its account id, mailbox id and bundled sync context. The class holds no state beyond the
 * wrapper, so every outcome handled here depends on that wrapper, including the case where header
 * download is not supported.
 */
package com.valvoza.booklib.engines.emailsync;

import android.os.Bundle;
import android.util.Pair;

import com.valvoza.emailcommon.mail.Message;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/*
 * Entry point object for IMAP Sync operations.
 */
public class ImapSyncUtil extends BaseSyncUtil {

    /**
     * Protected, so subclasses can reach the same wrapper; in this class only the constructor sets
     * it.
     */
    protected ImapSyncUtilCallbackWrapper mCallbackWrapper;


    @Inject
    public ImapSyncUtil(ImapSyncUtilCallbackWrapper callbackWrapper,
            MailServiceExplicitCommands mailServiceCommands){
        super(mailServiceCommands);
        mCallbackWrapper = callbackWrapper;

    }


    /**
     * The ids arrive directly as a list of strings, unlike the Exchange path, which passes a uri
     * to read the results from.
     */
    public void getRangeOfMessagesIdFinished(long accountId,
            long mailboxId, List<String> ids, Bundle syncContextToBundle) {
        //We pass all operations to the callback wrapper 
        mCallbackWrapper.getRangeOfMessagesIdFinished(accountId,mailboxId,
                ids,syncContextToBundle);

    }


    public void getRangeOfMessagesIdFailed(long accountId, long mailboxId,
            Bundle syncContextToBundle) {
        //We pass all operations to the callback wrapper 
        mCallbackWrapper.getRangeOfMessagesIdFailed(accountId, mailboxId,
                syncContextToBundle);
    }

    /**
     * Headers arrive as Message objects rather than EmailHeader; this class passes them on without
     * converting them.
     */
    public void downloadPendingHeadersFinished(long accountId,
            long mailboxId, Collection<Message> localMessages,
            Bundle syncContextToBundle) {
        mCallbackWrapper.downloadPendingHeadersFinished(accountId,mailboxId,localMessages,
                syncContextToBundle);
        
    }


    public void downloadPendingHeadersFailed(long accountId, long mailboxId,
            Bundle syncContextToBundle) {
        mCallbackWrapper.downloadPendingHeadersFailed(accountId, mailboxId, syncContextToBundle);
        
    }


    /**
     * Each downloaded email arrives as a pair of strings and is forwarded as is.
     */
    public void fullyDownloadPendingEmailsFinished(long accountId,
            long mailboxId, Collection<Pair<String, String>> localMessages,
            Bundle syncContextToBundle) {
        
        mCallbackWrapper.fullyDownloadPendingEmailsFinished(accountId, mailboxId, localMessages,
                syncContextToBundle);
        
    }
    

    public void fullyDownloadPendingEmailsFailed(long accountId,
            long mailboxId, Bundle syncContextToBundle) {
        mCallbackWrapper.fullyDownloadPendingEmailsFailed(accountId, mailboxId, syncContextToBundle);
    }


    /**
     * A separate outcome from the failed case, forwarded through its own wrapper method.
     */
    public void downloadHeadersNotSupported(long accountId, long mailboxId,
            Bundle syncContextToBundle) {
        mCallbackWrapper.downloadHeadersNotSupported(accountId, mailboxId, syncContextToBundle);
    }
}
