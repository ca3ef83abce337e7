package com.valvoza.ui.texttospeach.service;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;

import com.valvoza.email.Controller;
import com.valvoza.email.MessagingController;
import com.valvoza.email.activity.ActivityHelper;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.SelectionParmas;

import org.apache.log4j.Logger;

/**
 * Applies the commands of {@link MailServiceExplicitCommands} to the conversation's messages in the
 * mailbox: archive and delete as the conversation list does them, star on every message and on the
 * server.
 */
public class MailCommandsService extends IntentService {
    private static Logger LOG = Logger.getLogger(MailCommandsService.class);

    public MailCommandsService() {
        super("MailCommandsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        long accountId = intent.getLongExtra(MailServiceExplicitCommands.EXTRA_ACCOUNT_ID, -1);
        long mailboxId = intent.getLongExtra(MailServiceExplicitCommands.EXTRA_MAILBOX_ID, -1);
        long conversationId = intent.getLongExtra(MailServiceExplicitCommands.EXTRA_CONVERSATION_ID, -1);
        LOG.info("onHandleIntent() - " + action + " conversation " + conversationId);
        if (MailServiceExplicitCommands.ACTION_ARCHIVE_CONVERSATION.equals(action)) {
            ActivityHelper.archiveConversation(this, conversationId, accountId, mailboxId, false);
        } else if (MailServiceExplicitCommands.ACTION_DELETE_CONVERSATION.equals(action)) {
            ActivityHelper.deleteConversation(this, conversationId, accountId, mailboxId, false);
        } else if (MailServiceExplicitCommands.ACTION_STAR_CONVERSATION.equals(action)) {
            ContentValues cv = new ContentValues();
            cv.put("flagFavorite", intent.getBooleanExtra(MailServiceExplicitCommands.EXTRA_STAR, true));
            long[] messageIds = EmailContent.Message.getMessagesIdInConversation(this,
                    new SelectionParmas(accountId, mailboxId, new long[] { conversationId }));
            if (messageIds == null) {
                return;
            }
            for (long messageId : messageIds) {
                getContentResolver().update(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId),
                        cv, null, null);
            }
            // the change goes to the server with the account's pending actions, as Controller's do
            MessagingController.getInstance(this, Controller.getInstance(this)).processPendingActions(accountId);
        }
    }
}
