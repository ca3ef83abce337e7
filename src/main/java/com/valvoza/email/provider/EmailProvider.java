package com.valvoza.email.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.vip.VipContactStore;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The provider of the mail data (authority com.valvoza.email.provider). Accounts, host auths,
 * mailboxes, messages, attachments, conversations and the grouping statistics are kept in
 * EmailProvider.db; bodies in EmailProviderBody.db, which is attached to it as BodyDatabase so that
 * the offline search can join Body with Message.
 *
 * <p>Messages inserted get a standard conversation; updates through the message uri keep the
 * original row in Message_Updates and deletes in Message_Deletes (the syncedMessage uri does
 * neither), for the upsync of MessagingController.
 */
public class EmailProvider extends ContentProvider {
    private static final Logger LOG = Logger.getLogger(EmailProvider.class);

    static final String DATABASE_NAME = "EmailProvider.db";
    static final String BODY_DATABASE_NAME = "EmailProviderBody.db";
    private static final int DATABASE_VERSION = 1;

    private static final String MESSAGE_COLUMNS = "displayName text, timeStamp integer, "
            + "subject text, flagRead integer, flagLoaded integer, flagFavorite integer, "
            + "flagAttachment integer, flags integer, syncServerId text, conversationId integer, "
            + "messageId text, mailboxKey integer, accountKey integer, fromList text, toList text, "
            + "ccList text, bccList text, replyToList text, syncServerTimeStamp integer, "
            + "meetingInfo text, snippet text, protocolSearchInfo text, threadIndex text, "
            + "groupConversationId integer, inReplyTo text, referencesList text, "
            + "engineFeed integer, digestStatus integer";

    private static final String[] CREATE_TABLES = {
        "create table Account (_id integer primary key autoincrement, displayName text, "
            + "emailAddress text, syncLookback integer, syncInterval integer, "
            + "hostAuthKeyRecv integer, hostAuthKeySend integer, flags integer, isDefault integer, "
            + "senderName text, protocolVersion text, signature text, lastFullSyncTime integer, "
            + "digestionState integer, deviceId text)",
        "create table HostAuth (_id integer primary key autoincrement, protocol text, address text, "
            + "port integer, flags integer, login text, password text, domain text, certAlias text)",
        "create table Mailbox (_id integer primary key autoincrement, displayName text, "
            + "serverId text, accountKey integer, type integer, syncLookback integer, "
            + "syncTime integer, flags integer, visibleLimit integer, syncLookbackStep integer, "
            + "nextUniqueIdentifierValue integer, unreadCount integer, syncInterval integer, syncKey text)",
        "create table Message (_id integer primary key autoincrement, " + MESSAGE_COLUMNS + ")",
        "create table Message_Updates (_id integer unique, " + MESSAGE_COLUMNS + ")",
        "create table Message_Deletes (_id integer unique, " + MESSAGE_COLUMNS + ")",
        "create index message_mailbox on Message (mailboxKey)",
        "create index message_conversation on Message (conversationId)",
        "create table Attachment (_id integer primary key autoincrement, fileName text, "
            + "mimeType text, size integer, contentId text, contentUri text, messageKey integer, "
            + "location text, flags integer, content_bytes blob, uiDestination integer)",
        "create table QuickResponse (_id integer primary key autoincrement, quickResponse text, "
            + "accountKey integer)",
        "create table Conversation (_id integer primary key autoincrement, displayName text, "
            + "timeStamp integer, localTimeStamp integer, subject text, flagRead integer, "
            + "flagFavorite integer, flagAttachment integer, engineConversationId integer, "
            + "messagesTableId integer, fromList text, meetingInfo text, snippet text, "
            + "messageCount integer, conversationType integer, conversationDisplayStatus integer, "
            + "accountKey integer, flagInvite integer, conversationDisplayType integer, "
            + "fromEmailList text, isHighlighted integer)",
        "create table HighPriorityEmail (_id integer primary key autoincrement, emailId text, "
            + "accountKey text, timeStamp integer)",
        "create table MessageContacts (_id integer primary key autoincrement, "
            + "messageRefId integer, fromListContacts text, toListContacts text, "
            + "ccListContacts text, bccListContacts text)",
        "create table statistics (_id integer primary key autoincrement, accountId integer, "
            + "groupType integer, groupHash text, totalCount integer, tooBigCount integer, "
            + "ignoreCount integer, complexCount integer, sentCount integer, "
            + "conversationCount integer)",
        // An account takes its host auths and mailboxes along, a mailbox its messages, and a
        // message its attachments and contacts.
        "create trigger account_delete before delete on Account begin "
            + "delete from HostAuth where _id=old.hostAuthKeyRecv or _id=old.hostAuthKeySend; "
            + "delete from Mailbox where accountKey=old._id; end",
        "create trigger mailbox_delete before delete on Mailbox begin "
            + "delete from Message where mailboxKey=old._id; end",
        "create trigger message_delete before delete on Message begin "
            + "delete from Attachment where messageKey=old._id; "
            + "delete from MessageContacts where messageRefId=old._id; end"
    };

    /**
     * Tables reached as content://authority/PATH and PATH/#; the code of PATH is twice its index,
     * of PATH/# one more.
     */
    private static final String[][] TABLES = {
        { "account", "Account" },
        { "hostauth", "HostAuth" },
        { "mailbox", "Mailbox" },
        { "message", "Message" },
        { "syncedMessage", "Message" },
        { "updatedMessage", "Message_Updates" },
        { "deletedMessage", "Message_Deletes" },
        { "body", "Body" },
        { "attachment", "Attachment" },
        { "quickresponse", "QuickResponse" },
        { "conversation", "Conversation" },
        { "highPriorityEmail", "HighPriorityEmail" },
        { "messageContacts", "MessageContacts" },
        { "statistics", "statistics" }
    };
    private static final int MESSAGE = 3 * 2;
    private static final int SYNCED_MESSAGE = 4 * 2;
    private static final int CONVERSATION = 10 * 2;
    private static final int CONVERSATION_LIST = 100;
    private static final int CONVERSATION_LIST_SEARCH_OFFLINE = 101;
    private static final int CONVERSATION_UPDATE_FLAGS_ID = 102;
    private static final int CONVERSATION_UPDATE_HIGHLIGHTS = 103;
    private static final int MAILBOX_UPDATE_UNREAD_COUNT = 104;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String authority = EmailContent.AUTHORITY;
        for (int i = 0; i < TABLES.length; i++) {
            sURIMatcher.addURI(authority, TABLES[i][0], i * 2);
            sURIMatcher.addURI(authority, TABLES[i][0] + "/#", i * 2 + 1);
        }
        sURIMatcher.addURI(authority, "conversationList", CONVERSATION_LIST);
        sURIMatcher.addURI(authority, "conversationListSearchOffline", CONVERSATION_LIST_SEARCH_OFFLINE);
        sURIMatcher.addURI(authority, "conversationUpdateFlags/#", CONVERSATION_UPDATE_FLAGS_ID);
        sURIMatcher.addURI(authority, "conversationUpdateHighlights", CONVERSATION_UPDATE_HIGHLIGHTS);
        sURIMatcher.addURI(authority, "mailboxUpdateUnreadCount", MAILBOX_UPDATE_UNREAD_COUNT);
    }

    private static final String[] MESSAGE_KEYS_PROJECTION = { "_id", "conversationId", "groupConversationId" };

    private SQLiteDatabase mDatabase;

    static class BodyDatabaseHelper extends SQLiteOpenHelper {
        BodyDatabaseHelper(Context context) {
            super(context, BODY_DATABASE_NAME, null, DATABASE_VERSION);
            setWriteAheadLoggingEnabled(false);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table Body (_id integer primary key autoincrement, messageKey integer, "
                    + "htmlContent text, textContent text, htmlReply text, textReply text, "
                    + "sourceMessageKey integer, introText text)");
            db.execSQL("create index body_message on Body (messageKey)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
            // One connection, so that the attached body database is seen by every query.
            setWriteAheadLoggingEnabled(false);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : CREATE_TABLES) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Create the body database if needed, then attach it.
            new BodyDatabaseHelper(mContext).getWritableDatabase().close();
            db.execSQL("attach database ? as BodyDatabase",
                    new Object[] { mContext.getDatabasePath(BODY_DATABASE_NAME).getAbsolutePath() });
        }
    }

    public static SQLiteDatabase getReadableDatabase(Context context) {
        return new DatabaseHelper(context).getReadableDatabase();
    }

    public static SQLiteDatabase getReadableBodyDatabase(Context context) {
        return new BodyDatabaseHelper(context).getReadableDatabase();
    }

    synchronized SQLiteDatabase getDatabase() {
        if (mDatabase == null) {
            mDatabase = new DatabaseHelper(getContext()).getWritableDatabase();
        }
        return mDatabase;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static int match(Uri uri) {
        int match = sURIMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /**
     * Adds "_id=N" of a PATH/# uri to the selection.
     */
    private static String whereWithId(Uri uri, String selection) {
        String where = "_id=" + ContentUris.parseId(uri);
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    private void notifyChange(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        String path = uri.getPathSegments().get(0);
        resolver.notifyChange(Uri.parse(EmailContent.CONTENT_URI + "/" + path), null);
        resolver.notifyChange(Uri.parse(EmailContent.CONTENT_NOTIFIER_URI + "/" + path), null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        Context context = getContext();
        SQLiteDatabase db = getDatabase();
        Cursor c;
        switch (match) {
            case CONVERSATION_LIST:
            case CONVERSATION_LIST_SEARCH_OFFLINE: {
                long accountId = Long.parseLong(uri.getQueryParameter(Conversation.QUERY_PARAMETER_ACCOUNT));
                long mailboxId = Long.parseLong(uri.getQueryParameter(Conversation.QUERY_PARAMETER_MAILBOX));
                boolean groupMode = "1".equals(uri.getQueryParameter(Conversation.QUERY_PARAMETER_GROUP_ENABLED));
                long groupFilter = Long.parseLong(uri.getQueryParameter(Conversation.QUERY_PARAMETER_GROUP_CONV_ID_FILTER));
                String listSelection;
                if (match == CONVERSATION_LIST) {
                    listSelection = groupMode
                            ? Conversation.buildConversationListWithGroupMesssagesSelection(context, accountId, mailboxId, groupFilter)
                            : Conversation.buildConversationListSelection(context, accountId, mailboxId);
                } else {
                    int searchType = Integer.parseInt(uri.getQueryParameter(Conversation.QUERY_PARAMETER_SEARCH_TYPE));
                    String searchText = uri.getQueryParameter(Conversation.QUERY_PARAMETER_SEARCH_TEXT);
                    listSelection = groupMode
                            ? Conversation.buildGroupMessagesSearchSelection(context, accountId, mailboxId, searchType, searchText, groupFilter)
                            : Conversation.buildSearchSelection(context, accountId, mailboxId, searchType, searchText);
                }
                c = db.query(Conversation.TABLE_NAME, projection, listSelection, null, null, null, null);
                if (groupMode) {
                    c = withGroupRows(db, projection, c);
                }
                break;
            }
            case MAILBOX_UPDATE_UNREAD_COUNT:
                db.execSQL("update Mailbox set unreadCount=(select count(*) from Message"
                        + " where Message.mailboxKey=Mailbox._id and Message.flagRead=0)");
                notifyChange(uri);
                return null;
            default:
                String table = TABLES[match / 2][1];
                String where = match % 2 == 1 ? whereWithId(uri, selection) : selection;
                c = db.query(table, projection, where, selectionArgs, null, null, sortOrder);
                break;
        }
        c.setNotificationUri(context.getContentResolver(), EmailContent.CONTENT_URI);
        return c;
    }

    /**
     * The list in group mode shows a group row with the time, flags and subject of the group's
     * latest message and the number of its messages.
     */
    private Cursor withGroupRows(SQLiteDatabase db, String[] projection, Cursor c) {
        try {
            MatrixCursor result = new MatrixCursor(c.getColumnNames(), c.getCount());
            while (c.moveToNext()) {
                if (c.getInt(Conversation.CONTENT_CONVERSATION_TYPE_COLUMN) != Conversation.CONVERSATION_TYPE_GROUP) {
                    result.addRow(Conversation.getObjectArrayFromColumns(projection, c));
                    continue;
                }
                Cursor messages = db.query(EmailContent.Message.TABLE_NAME,
                        EmailContent.Message.CONTENT_PROJECTION, "groupConversationId=?",
                        new String[] { String.valueOf(c.getLong(Conversation.CONTENT_ID_COLUMN)) },
                        null, null, "timeStamp DESC");
                try {
                    if (messages.moveToFirst()) {
                        EmailContent.Message latest = EmailContent.getContent(messages, EmailContent.Message.class);
                        result.addRow(Conversation.getObjectArrayFromColumnsForGroup(c, latest, messages.getCount()));
                    }
                } finally {
                    messages.close();
                }
            }
            return result;
        } finally {
            c.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        SQLiteDatabase db = getDatabase();
        String table = TABLES[match / 2][1];
        long id;
        if (match == MESSAGE || match == SYNCED_MESSAGE) {
            Long conversationId = values.getAsLong("conversationId");
            long newConversationId = -1;
            if (conversationId == null || conversationId == Conversation.INVALID_CONVERSATION_ID) {
                newConversationId = db.insert(Conversation.TABLE_NAME, null,
                        Conversation.getStandardConversationValues(getContext(), values));
                values = new ContentValues(values);
                values.put("conversationId", newConversationId);
            }
            id = db.insert(table, null, values);
            if (newConversationId != -1) {
                ContentValues cv = new ContentValues();
                cv.put("messagesTableId", id);
                db.update(Conversation.TABLE_NAME, cv, "_id=" + newConversationId, null);
                notifyChange(Conversation.CONTENT_URI);
            }
        } else {
            id = db.insert(table, null, values);
        }
        if (id == -1) {
            LOG.error("insert() - failed for " + uri);
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(Uri.parse(EmailContent.CONTENT_URI + "/" + TABLES[match / 2][0]), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        Context context = getContext();
        SQLiteDatabase db = getDatabase();
        int count;
        switch (match) {
            case CONVERSATION_UPDATE_FLAGS_ID: {
                Conversation conversation = Conversation.restoreConversationWithId(context, ContentUris.parseId(uri));
                return conversation != null && conversation.updateConversationFlagsState(context) ? 1 : 0;
            }
            case CONVERSATION_UPDATE_HIGHLIGHTS:
                count = updateHighlights(db);
                break;
            default:
                String table = TABLES[match / 2][1];
                String where = match % 2 == 1 ? whereWithId(uri, selection) : selection;
                if (match == MESSAGE || match == MESSAGE + 1 || match == SYNCED_MESSAGE + 1) {
                    return updateMessages(db, uri, match == MESSAGE + 1, values, where, selectionArgs);
                }
                count = db.update(table, values, where, selectionArgs);
                break;
        }
        if (count > 0) {
            notifyChange(match == CONVERSATION_UPDATE_HIGHLIGHTS ? Conversation.CONTENT_URI : uri);
        }
        return count;
    }

    /**
     * Updates messages and carries the change to their conversations: the fields a standard
     * conversation shows, the read/favorite/attachment flags, and the message count of a group the
     * messages leave.
     */
    private int updateMessages(SQLiteDatabase db, Uri uri, boolean keepOriginal, ContentValues values,
            String where, String[] whereArgs) {
        Context context = getContext();
        ArrayList<long[]> keys = new ArrayList<long[]>();
        Cursor c = db.query(EmailContent.Message.TABLE_NAME, MESSAGE_KEYS_PROJECTION, where, whereArgs,
                null, null, null);
        try {
            while (c.moveToNext()) {
                keys.add(new long[] { c.getLong(0), c.getLong(1), c.getLong(2) });
            }
        } finally {
            c.close();
        }
        if (keepOriginal) {
            for (long[] key : keys) {
                db.execSQL("insert or ignore into Message_Updates select * from Message where _id=?",
                        new Object[] { key[0] });
            }
        }
        int count = db.update(EmailContent.Message.TABLE_NAME, values, where, whereArgs);
        boolean related = Conversation.containConversationRelatedContentValues(values);
        boolean flags = Conversation.containConversationRelatedFlags(values);
        boolean groupRemoval = Conversation.containGroupeRemovalContentValues(values);
        for (long[] key : keys) {
            if ((related || flags) && key[1] > 0) {
                Conversation conversation = Conversation.restoreConversationWithId(context, key[1]);
                if (conversation != null) {
                    if (related && Conversation.updateStandardConversationChangedMembers(context, conversation, values)) {
                        db.update(Conversation.TABLE_NAME, conversation.toContentValues(), "_id=" + conversation.mId, null);
                    }
                    if (flags) {
                        conversation.updateConversationFlagsState(context);
                    }
                }
            }
            if (groupRemoval && key[2] > 0) {
                updateGroupCount(db, key[2]);
            }
        }
        if (count > 0) {
            notifyChange(uri);
            notifyChange(Conversation.CONTENT_URI);
        }
        return count;
    }

    /**
     * A group keeps the count of its messages; one left with none is deleted.
     */
    private static void updateGroupCount(SQLiteDatabase db, long groupConversationId) {
        db.execSQL("update Conversation set messageCount=(select count(*) from Message"
                + " where groupConversationId=?) where _id=? and conversationType=2",
                new Object[] { groupConversationId, groupConversationId });
        db.delete(Conversation.TABLE_NAME, "_id=? and conversationType=2 and messageCount=0",
                new String[] { String.valueOf(groupConversationId) });
    }

    /**
     * Recomputes isHighlighted of every conversation from the current VIP contacts.
     */
    private int updateHighlights(SQLiteDatabase db) {
        VipContactStore vips = VipContactStore.getInstance(getContext());
        int count = 0;
        Cursor c = db.query(Conversation.TABLE_NAME, Conversation.FROM_EMAIL_LIST_PROJECTION, null,
                null, null, null, null);
        try {
            while (c.moveToNext()) {
                boolean highlighted = vips.isContainingVIPContactAddress(
                        c.getString(Conversation.FROM_EMAIL_LIST_FROM_EMAIL_LIST_COLUMN));
                if (highlighted != (c.getInt(Conversation.FROM_EMAIL_LIST_IS_HIGHLIGHTED_COLUMN) == 1)) {
                    ContentValues cv = new ContentValues();
                    cv.put("isHighlighted", highlighted);
                    count += db.update(Conversation.TABLE_NAME, cv,
                            "_id=" + c.getLong(Conversation.FROM_EMAIL_LIST_CONVERSATION_ID_COLUMN), null);
                }
            }
        } finally {
            c.close();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = getDatabase();
        String table = TABLES[match / 2][1];
        String where = match % 2 == 1 ? whereWithId(uri, selection) : selection;
        if (match != MESSAGE && match != MESSAGE + 1 && match != SYNCED_MESSAGE + 1) {
            int count = db.delete(table, where, selectionArgs);
            if (count > 0) {
                notifyChange(uri);
            }
            return count;
        }
        ArrayList<long[]> keys = new ArrayList<long[]>();
        Cursor c = db.query(table, MESSAGE_KEYS_PROJECTION, where, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                keys.add(new long[] { c.getLong(0), c.getLong(1), c.getLong(2) });
            }
        } finally {
            c.close();
        }
        for (long[] key : keys) {
            if (match == MESSAGE + 1) {
                db.execSQL("insert or ignore into Message_Deletes select * from Message where _id=?",
                        new Object[] { key[0] });
            }
            db.delete(EmailContent.Body.TABLE_NAME, "messageKey=" + key[0], null);
        }
        int count = db.delete(table, where, selectionArgs);
        // A conversation goes with its last message; otherwise its flags follow the rest.
        for (long[] key : keys) {
            if (key[1] > 0 && db.delete(Conversation.TABLE_NAME, "_id=? and conversationType!=2 and not exists"
                    + " (select 1 from Message where conversationId=?)",
                    new String[] { String.valueOf(key[1]), String.valueOf(key[1]) }) == 0) {
                Conversation conversation = Conversation.restoreConversationWithId(getContext(), key[1]);
                if (conversation != null) {
                    conversation.updateConversationFlagsState(getContext());
                }
            }
            if (key[2] > 0) {
                updateGroupCount(db, key[2]);
            }
        }
        if (count > 0) {
            notifyChange(uri);
            notifyChange(Conversation.CONTENT_URI);
        }
        return count;
    }

    /**
     * The operations run in one transaction.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
