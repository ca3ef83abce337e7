/*
 * Holds one IMAP and one Exchange sync util supplied by injection and hands them out as
 * IEmailSyncUtil; every getter returns the same stored instance, and the Gmail getter returns the
 * IMAP one.
 */
package com.valvoza.booklib.engines.emailsync;

import javax.inject.Inject;

public class EmailSyncUtilFactory implements IEmailSyncUtilFactory {

    private ImapSyncUtil mImapSyncUtil;
    private ExchangeSyncUtil mEasSyncUtil;

    @Inject
    public EmailSyncUtilFactory(final ImapSyncUtil imapSyncUtil, final ExchangeSyncUtil easSyncUtil){
        mImapSyncUtil = imapSyncUtil;
        mEasSyncUtil = easSyncUtil;

    }

    @Override
    public IEmailSyncUtil getImapSyncUtil() {
        return mImapSyncUtil;
    }

    @Override
    public IEmailSyncUtil getEasSyncUtil() {
        return mEasSyncUtil;
    }

    @Override
    public IEmailSyncUtil getGmailSyncUtil() {
        //For now, Gmail sync is the same as IMAP
        return mImapSyncUtil;
    }
}
