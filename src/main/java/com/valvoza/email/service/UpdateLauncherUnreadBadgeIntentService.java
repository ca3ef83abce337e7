package com.valvoza.email.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;

import org.apache.log4j.Logger;

/**
 * Sets the launcher's badge on the app icon to the number of unread inbox messages, or clears it.
 * The count goes to the launcher in a BADGE_COUNT_UPDATE broadcast.
 */
public class UpdateLauncherUnreadBadgeIntentService extends IntentService {
    private static Logger LOG = Logger.getLogger(UpdateLauncherUnreadBadgeIntentService.class);

    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    public static final String EXTRA_BADGE_COUNT = "badge_count";
    public static final String EXTRA_BADGE_COUNT_PACKAGE_NAME = "badge_count_package_name";
    public static final String EXTRA_BADGE_COUNT_CLASS_NAME = "badge_count_class_name";

    private static final String ACTION_UPDATE = "com.valvoza.email.intent.action.UPDATE_UNREAD_BADGE";
    private static final String ACTION_RESET = "com.valvoza.email.intent.action.RESET_UNREAD_BADGE";

    public UpdateLauncherUnreadBadgeIntentService() {
        super("UpdateLauncherUnreadBadgeIntentService");
    }

    public static void updateUnreadBadge(Context context) {
        context.startService(new Intent(context, UpdateLauncherUnreadBadgeIntentService.class)
                .setAction(ACTION_UPDATE));
    }

    public static void resetUnreadBadge(Context context) {
        context.startService(new Intent(context, UpdateLauncherUnreadBadgeIntentService.class)
                .setAction(ACTION_RESET));
    }

    /**
     * @param accountId the account, or -1 for all accounts
     * @return the number of unread messages in the inbox of the account or accounts
     */
    public static int countUnreadInboxMessages(Context context, long accountId) {
        final long[] accountIds = accountId == -1 ? Account.getAllAccountIds(context)
                : new long[] { accountId };
        int count = 0;
        for (long id : accountIds) {
            final long inboxId = Mailbox.findMailboxOfType(context, id, Mailbox.TYPE_INBOX);
            if (inboxId != Mailbox.NO_MAILBOX) {
                count += EmailContent.count(context, EmailContent.Message.CONTENT_URI,
                        "flagRead=0 AND mailboxKey=?", new String[] { Long.toString(inboxId) });
            }
        }
        return count;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final boolean reset = ACTION_RESET.equals(intent.getAction());
        if (!reset) {
            // Later changes of the unread count come back as updates through the receiver.
            LauncherUnreadCountReceiver.watchUnreadCount(this);
        }
        final int count = reset ? 0 : countUnreadInboxMessages(this, -1);
        LOG.info("onHandleIntent() - unread badge " + count);
        final Intent badge = new Intent(ACTION_BADGE_COUNT_UPDATE);
        badge.putExtra(EXTRA_BADGE_COUNT, count);
        badge.putExtra(EXTRA_BADGE_COUNT_PACKAGE_NAME, getPackageName());
        // The badge goes on the icon of the launcher activity.
        final Intent launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launcher != null && launcher.getComponent() != null) {
            badge.putExtra(EXTRA_BADGE_COUNT_CLASS_NAME, launcher.getComponent().getClassName());
        }
        sendBroadcast(badge);
    }
}
