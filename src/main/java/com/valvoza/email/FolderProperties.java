package com.valvoza.email;

import android.content.Context;

import com.valvoza.emailcommon.provider.Mailbox;

/**
 * The names of the combined mailboxes (all inboxes, unread, starred, drafts, outbox) and of the
 * filtered views.
 */
public class FolderProperties {
    private static FolderProperties sInstance;

    private final Context mContext;

    private FolderProperties(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized FolderProperties getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FolderProperties(context);
        }
        return sInstance;
    }

    /**
     * The name of the filter, else of the combined mailbox id (-2 all inboxes, -3 unread,
     * -4 starred, -5 drafts, -6 outbox); null for any other id.
     */
    public String getCombinedMailboxName(long mailboxId, Mailbox.Filter filter) {
        if (filter == Mailbox.Filter.UNREAD) {
            return mContext.getString(R.string.mailbox_name_display_unread);
        } else if (filter == Mailbox.Filter.VIP) {
            return mContext.getString(R.string.mailbox_name_display_vip);
        }
        if (mailboxId == -2L) {
            return mContext.getString(R.string.mailbox_name_display_all_inboxes);
        } else if (mailboxId == -3L) {
            return mContext.getString(R.string.mailbox_name_display_unread);
        } else if (mailboxId == -4L) {
            return mContext.getString(R.string.mailbox_name_display_starred);
        } else if (mailboxId == -5L) {
            return mContext.getString(R.string.mailbox_name_display_drafts);
        } else if (mailboxId == -6L) {
            return mContext.getString(R.string.mailbox_name_display_outbox);
        }
        return null;
    }
}
