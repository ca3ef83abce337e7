package com.valvoza.emailcommon.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.valvoza.emailcommon.ProgressListenerLinkeableToProgressBar;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Base of the rows kept by the email provider (authority com.valvoza.email.provider): the
 * messages, their bodies and attachments, and the helpers that read and write one row through the
 * content resolver.
 */
public abstract class EmailContent {
    private static final Logger LOG = Logger.getLogger(EmailContent.class);

    public static final String AUTHORITY = "com.valvoza.email.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Observers register under this authority; the provider notifies it after each change.
     */
    public static final Uri CONTENT_NOTIFIER_URI = Uri.parse("content://com.valvoza.email.notifier");

    public static final String[] ID_PROJECTION = { "_id" };

    /**
     * -1 until the row is saved or restored.
     */
    public long mId = -1;
    public Uri mBaseUri;

    public abstract ContentValues toContentValues();

    public abstract void restore(Cursor cursor);

    public boolean isSaved() {
        return mId != -1;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(mBaseUri, mId);
    }

    /**
     * Inserts the row and takes mId from the returned uri.
     */
    public Uri save(Context context) {
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri res = context.getContentResolver().insert(mBaseUri, toContentValues());
        mId = Long.parseLong(res.getPathSegments().get(1));
        return res;
    }

    public int update(Context context, ContentValues contentValues) {
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        return context.getContentResolver().update(getUri(), contentValues, null, null);
    }

    public static int update(Context context, Uri baseUri, long id, ContentValues contentValues) {
        return context.getContentResolver().update(ContentUris.withAppendedId(baseUri, id),
                contentValues, null, null);
    }

    public static int delete(Context context, Uri baseUri, long id) {
        return context.getContentResolver().delete(ContentUris.withAppendedId(baseUri, id),
                null, null);
    }

    public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor c = context.getContentResolver().query(uri, ID_PROJECTION, selection,
                selectionArgs, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    public static <T extends EmailContent> T getContent(Cursor cursor, Class<T> klass) {
        try {
            T content = klass.newInstance();
            content.restore(cursor);
            return content;
        } catch (IllegalAccessException e) {
            LOG.error("getContent() - cannot create " + klass, e);
        } catch (InstantiationException e) {
            LOG.error("getContent() - cannot create " + klass, e);
        }
        return null;
    }

    /**
     * Restores the row with the given id; id 0 gives the first row of the table.
     */
    public static <T extends EmailContent> T restoreContentWithId(Context context,
            Class<T> klass, Uri contentUri, String[] contentProjection, long id) {
        Uri u = id == 0 ? contentUri : ContentUris.withAppendedId(contentUri, id);
        Cursor c = context.getContentResolver().query(u, contentProjection, null, null, null);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            if (c.moveToFirst()) {
                return getContent(c, klass);
            }
            return null;
        } finally {
            c.close();
        }
    }

    private static long[] getIds(Cursor c) {
        if (c == null) {
            return null;
        }
        try {
            long[] ids = new long[c.getCount()];
            int i = 0;
            while (c.moveToNext()) {
                ids[i++] = c.getLong(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    /**
     * Parcelable because the compose screen keeps its draft and source message in its saved
     * state.
     */
    public static final class Message extends EmailContent implements Parcelable {
        public static final String TABLE_NAME = "Message";
        public static final String UPDATED_TABLE_NAME = "Message_Updates";
        public static final String DELETED_TABLE_NAME = "Message_Deletes";

        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/message");
        /**
         * Updates and deletes through this uri leave no copy in the updated/deleted tables.
         */
        public static final Uri SYNCED_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/syncedMessage");
        public static final Uri UPDATED_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/updatedMessage");
        public static final Uri DELETED_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/deletedMessage");
        public static final Uri NOTIFIER_URI = Uri.parse(EmailContent.CONTENT_NOTIFIER_URI + "/message");

        /**
         * Positions are fixed: Conversation.getStandardConversationValues reads 0..7, 13, 14, 20,
         * 21 and 27 of a cursor made with this projection.
         */
        public static final String[] CONTENT_PROJECTION = {
            "_id", "displayName", "timeStamp", "subject", "flagRead", "flagLoaded",
            "flagFavorite", "flagAttachment", "flags", "syncServerId", "conversationId",
            "messageId", "mailboxKey", "accountKey", "fromList", "toList", "ccList", "bccList",
            "replyToList", "syncServerTimeStamp", "meetingInfo", "snippet", "protocolSearchInfo",
            "threadIndex", "groupConversationId", "inReplyTo", "referencesList", "engineFeed",
            "digestStatus"
        };
        public static final String[] ID_PROJECTION = { "_id" };
        public static final String[] ID_COLUMN_PROJECTION = { "_id" };
        /**
         * Columns 0..2: read, favorite, attachment.
         */
        public static final String[] FLAGS_PROJECTION = { "flagRead", "flagFavorite", "flagAttachment" };
        private static final String[] LAZY_PROJECTION = { "_id", "accountKey" };

        public String mDisplayName;
        public long mTimeStamp;
        public String mSubject;
        public boolean mFlagRead = false;
        public int mFlagLoaded = 0;
        public boolean mFlagFavorite = false;
        public boolean mFlagAttachment = false;
        public int mFlags = 0;
        public String mServerId;
        public long mServerTimeStamp;
        public long mConversationId = -1;
        public long mGroupConversationId = -1;
        public String mMessageId;
        public long mMailboxKey;
        public long mAccountKey;
        public String mFrom;
        public String mTo;
        public String mCc;
        public String mBcc;
        public String mReplyTo;
        public String mMeetingInfo;
        public String mSnippet;
        public String mProtocolSearchInfo;
        public String mThreadIndex;
        public String mInReplyTo;
        public String mReferences;
        public int mEngineFeedType;
        public int mEngineDigestResultStatus;

        // Kept in the body table; written by save.
        public String mText;
        public String mHtml;
        public String mTextReply;
        public String mHtmlReply;
        public String mIntroText;
        public long mSourceKey;

        public ArrayList<Attachment> mAttachments = null;
        public ArrayList<DropboxAttachment> mDropboxAttachments = null;

        public Message() {
            mBaseUri = CONTENT_URI;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("displayName", mDisplayName);
            values.put("timeStamp", mTimeStamp);
            values.put("subject", mSubject);
            values.put("flagRead", mFlagRead);
            values.put("flagLoaded", mFlagLoaded);
            values.put("flagFavorite", mFlagFavorite);
            values.put("flagAttachment", mFlagAttachment);
            values.put("flags", mFlags);
            values.put("syncServerId", mServerId);
            values.put("conversationId", mConversationId);
            values.put("messageId", mMessageId);
            values.put("mailboxKey", mMailboxKey);
            values.put("accountKey", mAccountKey);
            values.put("fromList", mFrom);
            values.put("toList", mTo);
            values.put("ccList", mCc);
            values.put("bccList", mBcc);
            values.put("replyToList", mReplyTo);
            values.put("syncServerTimeStamp", mServerTimeStamp);
            values.put("meetingInfo", mMeetingInfo);
            values.put("snippet", mSnippet);
            values.put("protocolSearchInfo", mProtocolSearchInfo);
            values.put("threadIndex", mThreadIndex);
            values.put("groupConversationId", mGroupConversationId);
            values.put("inReplyTo", mInReplyTo);
            values.put("referencesList", mReferences);
            values.put("engineFeed", mEngineFeedType);
            values.put("digestStatus", mEngineDigestResultStatus);
            return values;
        }

        @Override
        public void restore(Cursor cursor) {
            mBaseUri = CONTENT_URI;
            mId = cursor.getLong(0);
            mDisplayName = cursor.getString(1);
            mTimeStamp = cursor.getLong(2);
            mSubject = cursor.getString(3);
            mFlagRead = cursor.getInt(4) == 1;
            mFlagLoaded = cursor.getInt(5);
            mFlagFavorite = cursor.getInt(6) == 1;
            mFlagAttachment = cursor.getInt(7) == 1;
            mFlags = cursor.getInt(8);
            mServerId = cursor.getString(9);
            mConversationId = cursor.getLong(10);
            mMessageId = cursor.getString(11);
            mMailboxKey = cursor.getLong(12);
            mAccountKey = cursor.getLong(13);
            mFrom = cursor.getString(14);
            mTo = cursor.getString(15);
            mCc = cursor.getString(16);
            mBcc = cursor.getString(17);
            mReplyTo = cursor.getString(18);
            mServerTimeStamp = cursor.getLong(19);
            mMeetingInfo = cursor.getString(20);
            mSnippet = cursor.getString(21);
            mProtocolSearchInfo = cursor.getString(22);
            mThreadIndex = cursor.getString(23);
            mGroupConversationId = cursor.getLong(24);
            mInReplyTo = cursor.getString(25);
            mReferences = cursor.getString(26);
            mEngineFeedType = cursor.getInt(27);
            mEngineDigestResultStatus = cursor.getInt(28);
        }

        /**
         * Inserts the message, then its body and attachments keyed by the new id.
         */
        @Override
        public Uri save(Context context) {
            Uri res = super.save(context);
            Body body = new Body();
            body.mMessageKey = mId;
            body.mTextContent = mText;
            body.mHtmlContent = mHtml;
            body.mTextReply = mTextReply;
            body.mHtmlReply = mHtmlReply;
            body.mIntroText = mIntroText;
            body.mSourceKey = mSourceKey;
            body.save(context);
            if (mAttachments != null) {
                for (Attachment att : mAttachments) {
                    att.mMessageKey = mId;
                    att.save(context);
                }
            }
            return res;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(mId);
            dest.writeParcelable(toContentValues(), flags);
            dest.writeStringArray(new String[] { mText, mHtml, mTextReply, mHtmlReply, mIntroText });
            dest.writeLong(mSourceKey);
            writeAttachments(dest, mAttachments);
            ArrayList<Attachment> dropbox = null;
            String[] links = null;
            if (mDropboxAttachments != null) {
                dropbox = new ArrayList<Attachment>();
                links = new String[mDropboxAttachments.size()];
                for (int i = 0; i < links.length; i++) {
                    dropbox.add(mDropboxAttachments.get(i).mAttachment);
                    links[i] = mDropboxAttachments.get(i).mDropboxLink;
                }
            }
            writeAttachments(dest, dropbox);
            dest.writeStringArray(links);
        }

        private static void writeAttachments(Parcel dest, ArrayList<Attachment> attachments) {
            dest.writeInt(attachments == null ? -1 : attachments.size());
            if (attachments != null) {
                for (Attachment att : attachments) {
                    dest.writeLong(att == null ? -2 : att.mId);
                    if (att != null) {
                        dest.writeParcelable(att.toContentValues(), 0);
                    }
                }
            }
        }

        private static ArrayList<Attachment> readAttachments(Parcel in) {
            int size = in.readInt();
            if (size < 0) {
                return null;
            }
            ArrayList<Attachment> attachments = new ArrayList<Attachment>(size);
            for (int i = 0; i < size; i++) {
                long id = in.readLong();
                if (id == -2) {
                    attachments.add(null);
                    continue;
                }
                ContentValues cv = in.readParcelable(ContentValues.class.getClassLoader());
                Attachment att = new Attachment();
                att.mId = id;
                att.mFileName = cv.getAsString("fileName");
                att.mMimeType = cv.getAsString("mimeType");
                att.mSize = cv.getAsLong("size");
                att.mContentId = cv.getAsString("contentId");
                att.mContentUri = cv.getAsString("contentUri");
                att.mMessageKey = cv.getAsLong("messageKey");
                att.mLocation = cv.getAsString("location");
                att.mFlags = cv.getAsInteger("flags");
                att.mContentBytes = cv.getAsByteArray("content_bytes");
                att.mUiDestination = cv.getAsInteger("uiDestination");
                attachments.add(att);
            }
            return attachments;
        }

        private Message(Parcel in) {
            this();
            mId = in.readLong();
            ContentValues cv = in.readParcelable(ContentValues.class.getClassLoader());
            mDisplayName = cv.getAsString("displayName");
            mTimeStamp = cv.getAsLong("timeStamp");
            mSubject = cv.getAsString("subject");
            mFlagRead = cv.getAsBoolean("flagRead");
            mFlagLoaded = cv.getAsInteger("flagLoaded");
            mFlagFavorite = cv.getAsBoolean("flagFavorite");
            mFlagAttachment = cv.getAsBoolean("flagAttachment");
            mFlags = cv.getAsInteger("flags");
            mServerId = cv.getAsString("syncServerId");
            mConversationId = cv.getAsLong("conversationId");
            mMessageId = cv.getAsString("messageId");
            mMailboxKey = cv.getAsLong("mailboxKey");
            mAccountKey = cv.getAsLong("accountKey");
            mFrom = cv.getAsString("fromList");
            mTo = cv.getAsString("toList");
            mCc = cv.getAsString("ccList");
            mBcc = cv.getAsString("bccList");
            mReplyTo = cv.getAsString("replyToList");
            mServerTimeStamp = cv.getAsLong("syncServerTimeStamp");
            mMeetingInfo = cv.getAsString("meetingInfo");
            mSnippet = cv.getAsString("snippet");
            mProtocolSearchInfo = cv.getAsString("protocolSearchInfo");
            mThreadIndex = cv.getAsString("threadIndex");
            mGroupConversationId = cv.getAsLong("groupConversationId");
            mInReplyTo = cv.getAsString("inReplyTo");
            mReferences = cv.getAsString("referencesList");
            mEngineFeedType = cv.getAsInteger("engineFeed");
            mEngineDigestResultStatus = cv.getAsInteger("digestStatus");
            String[] body = in.createStringArray();
            mText = body[0];
            mHtml = body[1];
            mTextReply = body[2];
            mHtmlReply = body[3];
            mIntroText = body[4];
            mSourceKey = in.readLong();
            mAttachments = readAttachments(in);
            ArrayList<Attachment> dropbox = readAttachments(in);
            String[] links = in.createStringArray();
            if (dropbox != null) {
                mDropboxAttachments = new ArrayList<DropboxAttachment>(dropbox.size());
                for (int i = 0; i < links.length; i++) {
                    DropboxAttachment dropboxAttachment = new DropboxAttachment();
                    dropboxAttachment.mAttachment = dropbox.get(i);
                    dropboxAttachment.mDropboxLink = links[i];
                    mDropboxAttachments.add(dropboxAttachment);
                }
            }
        }

        public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
            @Override
            public Message createFromParcel(Parcel in) {
                return new Message(in);
            }

            @Override
            public Message[] newArray(int size) {
                return new Message[size];
            }
        };

        public static Message restoreMessageWithId(Context context, long id) {
            return EmailContent.restoreContentWithId(context, Message.class, CONTENT_URI,
                    CONTENT_PROJECTION, id);
        }

        public static LazyMessage[] getLazyMessages(Context context, String selection,
                String[] selectionArgs) {
            Cursor c = context.getContentResolver().query(CONTENT_URI, LAZY_PROJECTION, selection,
                    selectionArgs, null);
            if (c == null) {
                return new LazyMessage[0];
            }
            try {
                LazyMessage[] messages = new LazyMessage[c.getCount()];
                int i = 0;
                while (c.moveToNext()) {
                    messages[i++] = new LazyMessage(c.getLong(0), c.getLong(1));
                }
                return messages;
            } finally {
                c.close();
            }
        }

        /**
         * Ids of the messages of the given conversations, narrowed to the account and mailbox
         * when they are real ids (above 0 and below the combined view id, and 0 or above).
         */
        public static long[] getMessagesIdInConversation(Context context, SelectionParmas params) {
            long[] conversationIds = params.getConversationIds();
            if (conversationIds == null || conversationIds.length == 0) {
                return null;
            }
            StringBuilder selection = new StringBuilder("conversationId IN (");
            for (int i = 0; i < conversationIds.length; i++) {
                selection.append(i == 0 ? "" : ",").append(conversationIds[i]);
            }
            selection.append(')');
            ArrayList<String> args = new ArrayList<String>();
            if (params.mAccountId > 0 && params.mAccountId != Account.ACCOUNT_ID_COMBINED_VIEW) {
                selection.append(" AND accountKey=?");
                args.add(String.valueOf(params.mAccountId));
            }
            if (params.mMailboxId > 0) {
                selection.append(" AND mailboxKey=?");
                args.add(String.valueOf(params.mMailboxId));
            }
            return getIds(context.getContentResolver().query(CONTENT_URI, ID_PROJECTION,
                    selection.toString(), args.toArray(new String[args.size()]), null));
        }

        /**
         * Deletes the group conversation and gives its messages back to their own conversations.
         */
        public static void dismissGroup(Context context, long groupConversationId) {
            ContentValues cv = new ContentValues();
            cv.put("groupConversationId", -1L);
            context.getContentResolver().update(CONTENT_URI, cv, "groupConversationId=?",
                    new String[] { String.valueOf(groupConversationId) });
            context.getContentResolver().delete(Conversation.CONTENT_URI, "_id=?",
                    new String[] { String.valueOf(groupConversationId) });
        }

        public static void removeConversationMessagesFromGroup(Context context, long conversationId) {
            ContentValues cv = new ContentValues();
            cv.put("groupConversationId", -1L);
            context.getContentResolver().update(CONTENT_URI, cv, "conversationId=?",
                    new String[] { String.valueOf(conversationId) });
        }
    }

    /**
     * Id and account of a message, without the rest of the row.
     */
    public static final class LazyMessage {
        private final long mId;
        private final long mAccountId;

        LazyMessage(long id, long accountId) {
            mId = id;
            mAccountId = accountId;
        }

        public long getId() {
            return mId;
        }

        public long getAccountId() {
            return mAccountId;
        }
    }

    /**
     * The body row of a message, kept in the body database and found by messageKey.
     */
    public static final class Body extends EmailContent {
        public static final String TABLE_NAME = "Body";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/body");

        public static final String[] CONTENT_PROJECTION = {
            "_id", "messageKey", "htmlContent", "textContent", "htmlReply", "textReply",
            "sourceMessageKey", "introText"
        };

        public long mMessageKey;
        public String mHtmlContent;
        public String mTextContent;
        public String mHtmlReply;
        public String mTextReply;
        public long mSourceKey;
        public String mIntroText;

        public Body() {
            mBaseUri = CONTENT_URI;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("messageKey", mMessageKey);
            values.put("htmlContent", mHtmlContent);
            values.put("textContent", mTextContent);
            values.put("htmlReply", mHtmlReply);
            values.put("textReply", mTextReply);
            values.put("sourceMessageKey", mSourceKey);
            values.put("introText", mIntroText);
            return values;
        }

        @Override
        public void restore(Cursor cursor) {
            mBaseUri = CONTENT_URI;
            mId = cursor.getLong(0);
            mMessageKey = cursor.getLong(1);
            mHtmlContent = cursor.getString(2);
            mTextContent = cursor.getString(3);
            mHtmlReply = cursor.getString(4);
            mTextReply = cursor.getString(5);
            mSourceKey = cursor.getLong(6);
            mIntroText = cursor.getString(7);
        }

        public static Body restoreBodyWithMessageId(Context context, long messageId) {
            Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    "messageKey=?", new String[] { Long.toString(messageId) }, null);
            if (c == null) {
                throw new ProviderUnavailableException();
            }
            try {
                if (c.moveToFirst()) {
                    return getContent(c, Body.class);
                }
                return null;
            } finally {
                c.close();
            }
        }

        public static void updateBodyWithMessageId(Context context, long messageId,
                ContentValues values) {
            ContentResolver resolver = context.getContentResolver();
            String[] args = new String[] { Long.toString(messageId) };
            int updated = resolver.update(CONTENT_URI, values, "messageKey=?", args);
            // No body yet: insert one for the message.
            if (updated == 0) {
                values.put("messageKey", messageId);
                resolver.insert(CONTENT_URI, values);
            }
        }
    }

    public static final class Attachment extends EmailContent {
        public static final String TABLE_NAME = "Attachment";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/attachment");

        public static final String[] CONTENT_PROJECTION = {
            "_id", "fileName", "mimeType", "size", "contentId", "contentUri", "messageKey",
            "location", "flags", "content_bytes", "uiDestination"
        };

        public String mFileName;
        public String mMimeType;
        public long mSize;
        public String mContentId;
        public String mContentUri;
        public long mMessageKey;
        public String mLocation;
        public int mFlags;
        public byte[] mContentBytes;
        public int mUiDestination;

        public Attachment() {
            mBaseUri = CONTENT_URI;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("fileName", mFileName);
            values.put("mimeType", mMimeType);
            values.put("size", mSize);
            values.put("contentId", mContentId);
            values.put("contentUri", mContentUri);
            values.put("messageKey", mMessageKey);
            values.put("location", mLocation);
            values.put("flags", mFlags);
            values.put("content_bytes", mContentBytes);
            values.put("uiDestination", mUiDestination);
            return values;
        }

        @Override
        public void restore(Cursor cursor) {
            mBaseUri = CONTENT_URI;
            mId = cursor.getLong(0);
            mFileName = cursor.getString(1);
            mMimeType = cursor.getString(2);
            mSize = cursor.getLong(3);
            mContentId = cursor.getString(4);
            mContentUri = cursor.getString(5);
            mMessageKey = cursor.getLong(6);
            mLocation = cursor.getString(7);
            mFlags = cursor.getInt(8);
            mContentBytes = cursor.getBlob(9);
            mUiDestination = cursor.getInt(10);
        }

        public static Attachment restoreAttachmentWithId(Context context, long id) {
            return EmailContent.restoreContentWithId(context, Attachment.class, CONTENT_URI,
                    CONTENT_PROJECTION, id);
        }

        public static Attachment[] restoreAttachmentsWithMessageId(Context context, long messageId) {
            Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    "messageKey=?", new String[] { Long.toString(messageId) }, null);
            if (c == null) {
                return new Attachment[0];
            }
            try {
                Attachment[] attachments = new Attachment[c.getCount()];
                for (int i = 0; c.moveToNext(); i++) {
                    attachments[i] = getContent(c, Attachment.class);
                }
                return attachments;
            } finally {
                c.close();
            }
        }

        /**
         * For logs: everything but the file name and content.
         */
        public String toNonPrivateString() {
            return "[Attachment id=" + mId + ", message=" + mMessageKey + ", mime=" + mMimeType
                    + ", size=" + mSize + ", flags=" + mFlags + ", location=" + mLocation + "]";
        }
    }

    /**
     * An attachment sent as a Dropbox link instead of a part; lives only in the compose screen.
     */
    public static final class DropboxAttachment {
        public Attachment mAttachment;
        public String mDropboxLink;
        private final ProgressListenerLinkeableToProgressBar mProgressListener =
                new ProgressListenerLinkeableToProgressBar();

        public ProgressListenerLinkeableToProgressBar getLinkableProgressBar() {
            return mProgressListener;
        }

        public boolean hasEncounteredError() {
            return mProgressListener.hasEncounteredError();
        }
    }
}
