package com.valvoza.emailcommon.provider;

import android.content.Context;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A folder of an account. Types: 0 inbox, 1 mail, 3 drafts, 4 outbox, 5 sent, 6 trash, 7 junk,
 * 8 search, 65 calendar, 66 contacts.
 */
public class Mailbox extends EmailContent {
    public static final String TABLE_NAME = "Mailbox";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/mailbox");
    /**
     * A query on this uri recounts the unread messages of every mailbox.
     */
    public static final Uri UPDATE_UNREAD_COUNT_URI = Uri.parse(EmailContent.CONTENT_URI + "/mailboxUpdateUnreadCount");

    public static final int TYPE_INBOX = 0;
    public static final int TYPE_MAIL = 1;
    public static final int TYPE_DRAFTS = 3;
    public static final int TYPE_OUTBOX = 4;
    public static final int TYPE_SENT = 5;
    public static final int TYPE_TRASH = 6;
    public static final int TYPE_JUNK = 7;
    public static final long NO_MAILBOX = -1;

    public static final String[] CONTENT_PROJECTION = {
        "_id", "displayName", "serverId", "accountKey", "type", "syncLookback", "syncTime",
        "flags", "visibleLimit", "syncLookbackStep", "nextUniqueIdentifierValue", "syncKey"
    };
    public static final String[] ID_PROJECTION = { "_id" };
    private static final String[] TYPE_PROJECTION = { "type" };

    public String mDisplayName;
    public String mServerId;
    public long mAccountKey;
    public int mType;
    public int mSyncLookback;
    public long mSyncTime;
    public int mFlags;
    /**
     * Kept in the visibleLimit column (see SyncUtilities).
     */
    public int mSyncLookbackMode;
    public int mSyncLookbackStep;
    public long mNextUniqueIdentifierValue;
    /** The Exchange sync key of the folder; null before its first Sync */
    public String mSyncKey;

    public Mailbox() {
        mBaseUri = CONTENT_URI;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("displayName", mDisplayName);
        values.put("serverId", mServerId);
        values.put("accountKey", mAccountKey);
        values.put("type", mType);
        values.put("syncLookback", mSyncLookback);
        values.put("syncTime", mSyncTime);
        values.put("flags", mFlags);
        values.put("visibleLimit", mSyncLookbackMode);
        values.put("syncLookbackStep", mSyncLookbackStep);
        values.put("nextUniqueIdentifierValue", mNextUniqueIdentifierValue);
        values.put("syncKey", mSyncKey);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(0);
        mDisplayName = cursor.getString(1);
        mServerId = cursor.getString(2);
        mAccountKey = cursor.getLong(3);
        mType = cursor.getInt(4);
        mSyncLookback = cursor.getInt(5);
        mSyncTime = cursor.getLong(6);
        mFlags = cursor.getInt(7);
        mSyncLookbackMode = cursor.getInt(8);
        mSyncLookbackStep = cursor.getInt(9);
        mNextUniqueIdentifierValue = cursor.getLong(10);
        mSyncKey = cursor.getString(11);
    }

    public static Mailbox restoreMailboxWithId(Context context, long id) {
        return EmailContent.restoreContentWithId(context, Mailbox.class, CONTENT_URI,
                CONTENT_PROJECTION, id);
    }

    /**
     * @return the id of the account's first mailbox of that type, or -1
     */
    public static long findMailboxOfType(Context context, long accountId, int type) {
        Cursor c = context.getContentResolver().query(CONTENT_URI, ID_PROJECTION,
                "accountKey=? AND type=?", new String[] { Long.toString(accountId), Integer.toString(type) },
                null);
        if (c == null) {
            return NO_MAILBOX;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : NO_MAILBOX;
        } finally {
            c.close();
        }
    }

    /**
     * @return the type of the mailbox, or -1 when there is no such mailbox
     */
    public static int getMailboxType(Context context, long mailboxId) {
        Cursor c = context.getContentResolver().query(
                android.content.ContentUris.withAppendedId(CONTENT_URI, mailboxId), TYPE_PROJECTION,
                null, null, null);
        if (c == null) {
            return -1;
        }
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    public static boolean isMailboxTypeReplyAndForwardable(int type) {
        return type != TYPE_TRASH && type != TYPE_DRAFTS;
    }

    public boolean canHaveMessagesMoved() {
        switch (mType) {
            case TYPE_INBOX:
            case TYPE_MAIL:
            case TYPE_TRASH:
            case TYPE_JUNK:
                return true;
        }
        // drafts, outbox, sent, search
        return false;
    }

    /**
     * The message list filter; travels in Bundles.
     */
    public enum Filter implements Parcelable {
        NONE, UNREAD, VIP;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
            @Override
            public Filter createFromParcel(Parcel source) {
                return Filter.values()[source.readInt()];
            }

            @Override
            public Filter[] newArray(int size) {
                return new Filter[size];
            }
        };
    }
}
