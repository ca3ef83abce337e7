package com.valvoza.ui.texttospeach.service;

import android.content.Context;
import android.content.Intent;

/**
 * Makes the conversation command intents of the read-aloud actions mode; {@link MailCommandsService}
 * applies them.
 */
public class MailServiceExplicitCommands {
    private static final String SERVICE_NAME = "com.valvoza.ui.texttospeach.service.MailCommandsService";

    static final String ACTION_ARCHIVE_CONVERSATION = "MailServiceExplicitCommands.ARCHIVE_CONVERSATION";
    static final String ACTION_DELETE_CONVERSATION = "MailServiceExplicitCommands.DELETE_CONVERSATION";
    static final String ACTION_STAR_CONVERSATION = "MailServiceExplicitCommands.STAR_CONVERSATION";

    static final String EXTRA_ACCOUNT_ID = "MailServiceExplicitCommands.ACCOUNT_ID";
    static final String EXTRA_MAILBOX_ID = "MailServiceExplicitCommands.MAILBOX_ID";
    static final String EXTRA_CONVERSATION_ID = "MailServiceExplicitCommands.CONVERSATION_ID";
    static final String EXTRA_STAR = "MailServiceExplicitCommands.STAR";

    public static Intent actionArchiveConversation(Context context, long accountId, long mailboxId, long conversationId) {
        return createCommand(context, ACTION_ARCHIVE_CONVERSATION, accountId, mailboxId, conversationId);
    }

    public static Intent actionDeleteConversation(Context context, long accountId, long mailboxId, long conversationId) {
        return createCommand(context, ACTION_DELETE_CONVERSATION, accountId, mailboxId, conversationId);
    }

    public static Intent actionStarConversation(Context context, long accountId, long mailboxId, long conversationId,
            boolean isStarred) {
        Intent i = createCommand(context, ACTION_STAR_CONVERSATION, accountId, mailboxId, conversationId);
        i.putExtra(EXTRA_STAR, isStarred);
        return i;
    }

    private static Intent createCommand(Context context, String action, long accountId, long mailboxId,
            long conversationId) {
        Intent i = new Intent();
        i.setClassName(context, SERVICE_NAME);
        i.setAction(action);
        i.putExtra(EXTRA_ACCOUNT_ID, accountId);
        i.putExtra(EXTRA_MAILBOX_ID, mailboxId);
        i.putExtra(EXTRA_CONVERSATION_ID, conversationId);
        return i;
    }
}
