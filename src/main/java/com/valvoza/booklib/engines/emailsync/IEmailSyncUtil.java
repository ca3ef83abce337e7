package com.valvoza.booklib.engines.emailsync;

import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.data.SyncContext;

import java.util.Collection;

/**
 * Results come back asynchronously through the util's own finished and failed methods, not as
 * return values.
 */
public interface IEmailSyncUtil{

    /**
     * Discover emails uids in this mailbox with respect to the given sync context
     */

    void discoverEmailUids(SyncContext syncContext, SyncCommand syncCommand);

    /**
     * Download headers for emails that were found in the discoverEmails call
     */

    void downloadPendingHeaders(SyncContext syncContext, SyncCommand syncCommand, Collection<String> ids);



    /**
     * maxMessagesToDownload caps how many of emailIds are fetched in one call.
     */
    void fullyDownloadPendingEmails(SyncContext syncContext, SyncCommand syncCommand, Collection<String> emailIds,
            long maxMessagesToDownload);

}
