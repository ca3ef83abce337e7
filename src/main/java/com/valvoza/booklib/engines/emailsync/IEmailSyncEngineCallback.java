package com.valvoza.booklib.engines.emailsync;

/**
 * The engine calls this interface once it is done with synchronization
 */
public interface IEmailSyncEngineCallback {

    /**
     * Called once EmailSyncEngine has finished discoverEmails operation
     * @param syncDiscoverResult - EmailSyncEngineReturnValues enum
     */
    void onDiscoverEmailsResult(EmailSyncEngineReturnValues syncDiscoverResult);

    /**
     * Called once EmailSyncEngine has finished downloadFullEmails operation
     * @param syncDownloadResult = EmailSyncEngineReturnValues enum
     */
    void onFullyDownloadPendingEmailsResult(EmailSyncEngineReturnValues syncDownloadResult);

}
