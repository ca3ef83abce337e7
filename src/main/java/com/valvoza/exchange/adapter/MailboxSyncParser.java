package com.valvoza.exchange.adapter;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.provider.MessageContacts;
import com.valvoza.emailcommon.utility.TextUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parses the answer to a Sync of one mail folder and applies the server's commands to the
 * mailbox: an Add becomes a fully loaded message of it (stored as MessagingController stores an
 * IMAP message), a Delete removes the message, a Change sets its read and favourite state. Changes
 * go through the synced uri, so they are not sent back to the server.
 */
public class MailboxSyncParser extends Parser {
    public int mStatus;
    public String mSyncKey;
    public boolean mMoreAvailable;
    /** The ids of the messages added */
    public final ArrayList<Long> mAdded = new ArrayList<Long>();

    private final Context mContext;
    private final Mailbox mMailbox;
    private final EmailSyncAdapter.EasEmailSyncParser mItemParser;

    public MailboxSyncParser(InputStream in, Context context, Mailbox mailbox, EmailSyncAdapter adapter)
            throws IOException {
        super(in);
        mContext = context;
        mMailbox = mailbox;
        mItemParser = adapter.new EasEmailSyncParser(this, adapter);
    }

    @Override
    public boolean parse() throws IOException {
        if (nextTag(START_DOCUMENT) != Tags.SYNC_SYNC) {
            throw new IOException();
        }
        while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
            if (tag == Tags.SYNC_STATUS) {
                mStatus = getValueInt();
            } else if (tag == Tags.SYNC_SYNC_KEY) {
                mSyncKey = getValue();
            } else if (tag == Tags.SYNC_MORE_AVAILABLE) {
                mMoreAvailable = true;
            } else if (tag == Tags.SYNC_COLLECTIONS || tag == Tags.SYNC_COLLECTION || tag == Tags.SYNC_COMMANDS) {
                // Their contents are read as they come
            } else if (tag == Tags.SYNC_ADD || tag == Tags.SYNC_CHANGE || tag == Tags.SYNC_DELETE) {
                parseCommand(tag);
            } else {
                skipTag();
            }
        }
        return !mAdded.isEmpty();
    }

    private void parseCommand(int command) throws IOException {
        EmailContent.Message msg = new EmailContent.Message();
        while (nextTag(command) != END) {
            if (tag == Tags.SYNC_SERVER_ID) {
                msg.mServerId = getValue();
                if (command == Tags.SYNC_CHANGE) {
                    msg = restoreMessage(msg.mServerId);
                }
            } else if (tag == Tags.SYNC_APPLICATION_DATA && msg != null) {
                mItemParser.addData(msg, Tags.SYNC_APPLICATION_DATA);
            } else {
                skipTag();
            }
        }
        if (command == Tags.SYNC_ADD) {
            addMessage(msg);
        } else if (command == Tags.SYNC_CHANGE && msg != null) {
            ContentValues cv = new ContentValues();
            cv.put("flagRead", msg.mFlagRead);
            cv.put("flagFavorite", msg.mFlagFavorite);
            EmailContent.update(mContext, EmailContent.Message.SYNCED_CONTENT_URI, msg.mId, cv);
        } else if (command == Tags.SYNC_DELETE) {
            EmailContent.Message local = restoreMessage(msg.mServerId);
            if (local != null) {
                EmailContent.delete(mContext, EmailContent.Message.SYNCED_CONTENT_URI, local.mId);
            }
        }
    }

    private EmailContent.Message restoreMessage(String serverId) {
        Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION, "mailboxKey=? AND syncServerId=?",
                new String[] { Long.toString(mMailbox.mId), serverId }, null);
        try {
            return c.moveToFirst() ? EmailContent.getContent(c, EmailContent.Message.class) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The message with its body, then its contacts, and last its load state.
     */
    private void addMessage(EmailContent.Message msg) {
        msg.mAccountKey = mMailbox.mAccountKey;
        msg.mMailboxKey = mMailbox.mId;
        msg.mServerTimeStamp = msg.mTimeStamp;
        if (msg.mHtml != null) {
            msg.mSnippet = TextUtilities.makeSnippetFromHtmlText(msg.mHtml);
        } else if (msg.mText != null) {
            msg.mSnippet = TextUtilities.makeSnippetFromPlainText(msg.mText);
        }
        msg.save(mContext);
        MessageContacts contacts = new MessageContacts();
        contacts.mMessageId = msg.mId;
        contacts.mFromContacts = msg.mFrom;
        contacts.mToContacts = msg.mTo;
        contacts.mCcContacts = msg.mCc;
        contacts.mBccContacts = msg.mBcc;
        contacts.save(mContext);
        ContentValues cv = new ContentValues();
        cv.put("flagAttachment", msg.mFlagAttachment);
        cv.put("flagLoaded", 1);
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, msg.mId), cv, null, null);
        mAdded.add(msg.mId);
    }
}
