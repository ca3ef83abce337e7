/*
 * No-op IEmailSyncUtilCallback: each of the three completion methods ignores its collection,
 * result and command. It can fill any place where a callback is required but the outcome is not
 * needed, or be subclassed to override only some of the methods.
 */
package com.valvoza.booklib.engines.emailsync;

import com.valvoza.booklib.data.EmailBodyModel;
import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCommand;

import java.util.Collection;

public class EmptyEmailSyncUtilCallback implements IEmailSyncUtilCallback {

    @Override
    public void onDiscoverEmailsComplete(
            Collection<EmailHeader> localHeaders,
            EmailSyncUtilReturnValues result,
            SyncCommand syncCommand) {

    }

    @Override
    public void onFullyDownloadPendingEmailsComplete(
            Collection<EmailBodyModel> localMessages,
            EmailSyncUtilReturnValues result,
            SyncCommand syncCommand) {

    }

    @Override
    public void onDownloadFullHeadersComplete(
            Collection<EmailHeader> localHeaders,
            EmailSyncUtilReturnValues result, 
            SyncCommand syncCommand) {

    }

}
