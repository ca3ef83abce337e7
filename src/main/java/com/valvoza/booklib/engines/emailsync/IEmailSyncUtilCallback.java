package com.valvoza.booklib.engines.emailsync;

import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCommand;

import java.util.Collection;

/**
 * Each method gets the SyncCommand that started the operation, so a listener can tell which
 * request a result belongs to.
 */
public interface IEmailSyncUtilCallback {
    /**
     * Called once EmailSyncUtil has finished discoverEmails operation
     * @param localHeaders - headers that were already parsed (best effort) from the downloaded email
     * @param result - EmailSyncUtilReturnValues enum
     */
    void onDiscoverEmailsComplete(Collection<EmailHeader> localHeaders, EmailSyncUtilReturnValues result, SyncCommand originalCommand);

    
    /**
     * Called once EmailSyncUtil has finished fullyDownloadPendingEmails operation
     * @param localMessages - the messages that were downloaded
     * @param result - EmailSyncUtilReturnValues enum
     */
    void onFullyDownloadPendingEmailsComplete(Collection<EmailBodyModel> localMessages,
                                              EmailSyncUtilReturnValues result, SyncCommand originalCommand);

    /**
     * Called once EmailSyncUtil has finished downloadPendingHeaders operation
     * @param localHeaders - headers that were already parsed (best effort) from the downloaded email
     * @param result - EmailSyncUtilReturnValues enum
     */
    void onDownloadFullHeadersComplete(Collection<EmailHeader> localHeaders,
                                       EmailSyncUtilReturnValues result, SyncCommand originalCommand);
    

}
