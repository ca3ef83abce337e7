package com.valvoza.email.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.ACTION_DISCOVER_EMAILS;
import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.ACTION_FULL_BODY_DOWNLOAD;
import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.ACTION_GET_HEADERS;
import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.EXTRA_ACCOUNT;
import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.EXTRA_BUNDLE;
import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.EXTRA_EMAIL_IDS;
import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.EXTRA_MAILBOX_ID;
import static com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands.EXTRA_START_DATE;

import com.valvoza.booklib.BookManager;
import com.valvoza.booklib.engines.emailsync.ImapSyncUtil;
import com.valvoza.email.Controller;
import com.valvoza.email.MessagingController;
import com.valvoza.email.MessagingListener;
import com.valvoza.emailcommon.mail.Message;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.exchange.ExchangeService;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs Book's mail commands, the explicit intents of Book's MailServiceExplicitCommands: the ids of
 * the messages since a date, the headers of given messages and the full bodies of given messages.
 * For IMAP accounts they go to MessagingController and its results are handed back to Book through
 * BookManager's ImapSyncUtil; an Exchange account's commands go to the ExchangeService, which hands
 * its results to Book's ExchangeSyncUtil.
 */
public class BookMailService extends IntentService {
    private static final Logger LOG = Logger.getLogger(BookMailService.class);

    private static MessagingListener sBookListener;

    public BookMailService() {
        super("BookMailService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            LOG.error("onHandleIntent() - failed, no intent");
            return;
        }
        long accountId = intent.getLongExtra(EXTRA_ACCOUNT, -1);
        if ("eas".equals(Account.getProtocol(this, accountId))) {
            // the Exchange service runs the same command with the same extras
            Intent exchangeIntent = new Intent(intent);
            exchangeIntent.setClass(this, ExchangeService.class);
            startService(exchangeIntent);
            return;
        }
        long mailboxId = intent.getLongExtra(EXTRA_MAILBOX_ID, -1);
        Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
        MessagingController controller = MessagingController.getInstance(this, Controller.getInstance(this));
        // the controller runs a command only while its listener is registered
        MessagingListener listener = getBookListener(getApplicationContext());
        controller.addListener(listener);
        String action = intent.getAction();
        if (ACTION_DISCOVER_EMAILS.equals(action)) {
            controller.getRangeOfMessagesId(accountId, mailboxId, intent.getLongExtra(EXTRA_START_DATE, 0), listener,
                    bundle);
        } else if (ACTION_GET_HEADERS.equals(action)) {
            controller.downloadPendingHeaders(accountId, mailboxId, intent.getStringArrayListExtra(EXTRA_EMAIL_IDS),
                    listener, bundle);
        } else if (ACTION_FULL_BODY_DOWNLOAD.equals(action)) {
            controller.fullyDownloadPendingEmails(accountId, mailboxId, intent.getStringArrayListExtra(EXTRA_EMAIL_IDS),
                    listener, bundle);
        } else {
            LOG.error("onHandleIntent() - failed, unknown action " + action);
        }
    }

    private static synchronized MessagingListener getBookListener(Context context) {
        if (sBookListener == null) {
            sBookListener = new BookListener(context);
        }
        return sBookListener;
    }

    /**
     * Hands MessagingController's results of Book's commands to Book. One for the process: it
     * stays registered with the controller, as the commands run after this service has ended.
     */
    private static class BookListener extends MessagingListener {
        private final Context mContext;

        BookListener(Context context) {
            mContext = context;
        }

        private ImapSyncUtil book() {
            return BookManager.getInstance(mContext).getImapSyncUtilClient();
        }

        @Override
        public void getRangeOfMessagesIdFinished(long accountId, long mailboxId, List<String> ids, Bundle bundle) {
            book().getRangeOfMessagesIdFinished(accountId, mailboxId, ids, bundle);
        }

        @Override
        public void getRangeOfMessagesIdFailed(long accountId, long mailboxId, Bundle bundle) {
            book().getRangeOfMessagesIdFailed(accountId, mailboxId, bundle);
        }

        @Override
        public void downloadPendingHeadersFinished(long accountId, long mailboxId, Collection<Message> messages,
                Bundle bundle) {
            book().downloadPendingHeadersFinished(accountId, mailboxId, messages, bundle);
        }

        @Override
        public void downloadPendingHeadersFailed(long accountId, long mailboxId, Bundle bundle) {
            book().downloadPendingHeadersFailed(accountId, mailboxId, bundle);
        }

        @Override
        public void fullyDownloadPendingEmailsFinished(long accountId, long mailboxId,
                Collection<Pair<String, String>> emails, Bundle bundle) {
            book().fullyDownloadPendingEmailsFinished(accountId, mailboxId, emails, bundle);
        }

        @Override
        public void fullyDownloadPendingEmailsFailed(long accountId, long mailboxId, Bundle bundle) {
            book().fullyDownloadPendingEmailsFailed(accountId, mailboxId, bundle);
        }
    }
}
