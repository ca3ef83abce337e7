package com.valvoza.booklib.engines.emailsync;

/**
 * A factory object that provides us with EmailSyncUtil implementations
 */
public interface IEmailSyncUtilFactory {

    /**
     * Implementations may return one object from several getters; EmailSyncUtilFactory does so for
     * IMAP and Gmail.
     */
    IEmailSyncUtil getImapSyncUtil();

    IEmailSyncUtil getEasSyncUtil();

    IEmailSyncUtil getGmailSyncUtil();

}
