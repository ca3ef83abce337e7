package com.valvoza.exchange;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.ACTION_DISCOVER_EMAILS;
import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.ACTION_FULL_BODY_DOWNLOAD;
import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.EXTRA_ACCOUNT;
import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.EXTRA_BUNDLE;
import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.EXTRA_EMAIL_IDS;
import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.EXTRA_END_DATE;
import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.EXTRA_MAILBOX_ID;
import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.EXTRA_START_DATE;

import com.valvoza.booklib.BookManager;
import com.valvoza.booklib.engines.emailsync.ExchangeSyncUtil;
import com.valvoza.email.Controller;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.service.EmailServiceUtils;
import com.valvoza.emailcommon.utility.ProcessTypeUtility;
import com.valvoza.exchange.adapter.ExtendedSearch;
import com.valvoza.exchange.utility.EasMessage;
import com.valvoza.exchange.utility.ExchangeCallbackHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * The Exchange service. Started plainly, it reads the folder list of each Exchange account that
 * has no mailboxes yet and syncs its inbox; with ACTION_EXCHANGE_SYNC it syncs a mailbox of an
 * account (EasSyncService.syncMailbox). It tells the Controller how these went. It also runs
 * Book's commands for Exchange accounts (the intents of MailServiceExplicitCommands): the headers
 * in a date range through the extended search, and full bodies; the results are stored with
 * ExchangeCallbackHelper and handed to Book's ExchangeSyncUtil.
 */
public class ExchangeService extends IntentService {
    private static final Logger LOG = Logger.getLogger(ExchangeService.class);

    public ExchangeService() {
        super("ExchangeService");
    }

    /**
     * Gives the account's pushable mailboxes (its inbox) the account's sync interval.
     */
    public static void updatePushableMailboxesSyncInterval(ContentResolver resolver, long accountId, int syncInterval) {
        ContentValues values = new ContentValues();
        values.put("syncInterval", syncInterval);
        resolver.update(Mailbox.CONTENT_URI, values, "accountKey=? AND type=?",
                new String[] { Long.toString(accountId), Integer.toString(Mailbox.TYPE_INBOX) });
    }

    @Override
    public void onCreate() {
        ProcessTypeUtility.notifyOnServiceExistence(ProcessTypeUtility.ServiceType.EXCHANGE_APPLICATION);
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_DISCOVER_EMAILS.equals(action)) {
            discoverEmails(intent);
        } else if (ACTION_FULL_BODY_DOWNLOAD.equals(action)) {
            downloadFullBodies(intent);
        } else if (EmailServiceUtils.ACTION_EXCHANGE_SYNC.equals(action)) {
            Account account = Account.restoreAccountWithId(this, intent.getLongExtra(EmailServiceUtils.EXTRA_ACCOUNT_ID, -1));
            if (account != null) {
                syncMailbox(account, intent.getLongExtra(EmailServiceUtils.EXTRA_MAILBOX_ID, -1),
                        EasSyncService.setupServiceForAccount(this, account));
            }
        } else {
            syncFoldersOfNewAccounts(intent == null ? -1 : intent.getLongExtra(EmailServiceUtils.EXTRA_ACCOUNT_ID, -1));
        }
    }

    private void discoverEmails(Intent intent) {
        long accountId = intent.getLongExtra(EXTRA_ACCOUNT, -1);
        long mailboxId = intent.getLongExtra(EXTRA_MAILBOX_ID, -1);
        Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
        ExchangeSyncUtil syncUtil = BookManager.getInstance(this).getExchangeSyncUtilClient();
        List<EmailContent.Message> messages = new ArrayList<EmailContent.Message>();
        try {
            boolean endMovedBack = ExtendedSearch.searchForHeadersInRange(this, accountId,
                    intent.getLongExtra(EXTRA_START_DATE, 0), intent.getLongExtra(EXTRA_END_DATE, 0), messages);
            String uri = ExchangeCallbackHelper.storeData(this, accountId, ExchangeCallbackHelper.CallbackType.GetRange,
                    toEasMessages(accountId, mailboxId, messages, false));
            if (uri != null) {
                syncUtil.getRangeOfMessagesIdFinished(accountId, mailboxId, uri, bundle, endMovedBack);
                return;
            }
        } catch (MessagingException e) {
            LOG.error("discoverEmails() - failed for account " + accountId, e);
        } catch (IOException e) {
            LOG.error("discoverEmails() - failed for account " + accountId, e);
        }
        syncUtil.getRangeOfMessagesIdFailed(accountId, mailboxId, bundle);
    }

    private void downloadFullBodies(Intent intent) {
        long accountId = intent.getLongExtra(EXTRA_ACCOUNT, -1);
        long mailboxId = intent.getLongExtra(EXTRA_MAILBOX_ID, -1);
        Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
        ExchangeSyncUtil syncUtil = BookManager.getInstance(this).getExchangeSyncUtilClient();
        List<EmailContent.Message> messages = new ArrayList<EmailContent.Message>();
        try {
            ExtendedSearch.fetchFullBodies(this, accountId, mailboxId, intent.getStringArrayListExtra(EXTRA_EMAIL_IDS),
                    messages);
            String uri = ExchangeCallbackHelper.storeData(this, accountId, ExchangeCallbackHelper.CallbackType.FullBody,
                    toEasMessages(accountId, mailboxId, messages, true));
            if (uri != null) {
                syncUtil.fullyDownloadPendingEmailsFinished(accountId, mailboxId, uri, bundle);
                return;
            }
        } catch (MessagingException e) {
            LOG.error("downloadFullBodies() - failed for account " + accountId, e);
        }
        syncUtil.fullyDownloadPendingEmailsFailed(accountId, mailboxId, bundle);
    }

    /**
     * Messages are known to Book by their search id; a fetched one carries its MIME source.
     */
    private static ArrayList<EasMessage> toEasMessages(long accountId, long mailboxId,
            List<EmailContent.Message> messages, boolean withMime) {
        ArrayList<EasMessage> result = new ArrayList<EasMessage>();
        for (EmailContent.Message msg : messages) {
            result.add(new EasMessage(accountId, mailboxId, msg.mProtocolSearchInfo, msg.mFrom, msg.mSubject,
                    msg.mTimeStamp, withMime ? msg.mText : null));
        }
        return result;
    }

    /**
     * Reads the folder list of each Exchange account that has none yet, saves its mail folders as
     * synced ones and syncs its inbox. The account of the intent, if any, hears how its folder list
     * went.
     */
    private void syncFoldersOfNewAccounts(long reportAccountId) {
        Controller controller = Controller.getInstance(this);
        for (Account account : Account.getAllAccounts(this)) {
            if (!account.isEasAccount(this)) {
                continue;
            }
            boolean report = account.mId == reportAccountId;
            if (Mailbox.findMailboxOfType(this, account.mId, Mailbox.TYPE_INBOX) != Mailbox.NO_MAILBOX) {
                if (report) {
                    controller.syncMailboxListStatus(account.mId, null, 100);
                }
                continue;
            }
            EasSyncService svc = EasSyncService.setupServiceForAccount(this, account);
            try {
                if (svc == null) {
                    throw new IOException("No Exchange service for account " + account.mId);
                }
                List<Mailbox> mailboxes = svc.syncFolders();
                for (Mailbox mailbox : mailboxes) {
                    mailbox.mAccountKey = account.mId;
                    // synced, accepts moved mail (see Controller.findOrCreateMailboxOfType)
                    mailbox.mFlags = 8 | 16;
                    mailbox.save(this);
                }
                updatePushableMailboxesSyncInterval(getContentResolver(), account.mId, account.mSyncInterval);
                LogMF.info(LOG, "syncFoldersOfNewAccounts() - {0} mailboxes for account {1}", mailboxes.size(), account.mId);
            } catch (IOException e) {
                LOG.warn("syncFoldersOfNewAccounts() - FolderSync failed for account " + account.mId, e);
                if (report) {
                    controller.syncMailboxListStatus(account.mId, toMessagingException(e), 0);
                }
                continue;
            }
            if (report) {
                controller.syncMailboxListStatus(account.mId, null, 100);
            }
            syncMailbox(account, -1, svc);
        }
    }

    /**
     * Syncs the mailbox (-1: the inbox) of the account, telling the Controller how it goes.
     */
    private void syncMailbox(Account account, long mailboxId, EasSyncService svc) {
        if (mailboxId == -1) {
            mailboxId = Mailbox.findMailboxOfType(this, account.mId, Mailbox.TYPE_INBOX);
        }
        Mailbox mailbox = Mailbox.restoreMailboxWithId(this, mailboxId);
        if (mailbox == null) {
            return;
        }
        Controller controller = Controller.getInstance(this);
        controller.syncMailboxStatus(account.mId, mailboxId, null, 0, 0, null);
        try {
            if (svc == null) {
                throw new IOException("No Exchange service for account " + account.mId);
            }
            ArrayList<Long> added = svc.syncMailbox(mailbox);
            LogMF.info(LOG, "syncMailbox() - {0} messages added to mailbox {1}", added.size(), mailboxId);
            controller.syncMailboxStatus(account.mId, mailboxId, null, 100, added.size(), added);
        } catch (IOException e) {
            LOG.warn("syncMailbox() - Sync failed for mailbox " + mailboxId, e);
            controller.syncMailboxStatus(account.mId, mailboxId, toMessagingException(e), 0, 0, null);
        }
    }

    private static MessagingException toMessagingException(IOException e) {
        if (e instanceof EasAuthenticationException) {
            return new MessagingException(MessagingException.AUTHENTICATION_FAILED, "Authentication failed");
        }
        return new MessagingException(MessagingException.IOERROR, e.toString());
    }
}
