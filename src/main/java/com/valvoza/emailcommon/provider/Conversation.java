/*
 * Maps rows of the Conversation table to and from Java fields, and builds the URIs and SQL
 * selection text used to list, search and clean up conversations. toContentValues and restore are
 * paired through CONTENT_PROJECTION and the CONTENT_*_COLUMN indexes, so the projection order and
 * the indexes must change together. List and search selections are built in stages with
 * String.format. Each stage fills a template with a mailbox, virtual-mailbox or search condition,
 * an optional group filter and, for lists, an ORDER BY taken from the current sort order, all
 * around a distinct Conversation id subquery joined to Message. Static helpers derive conversation
 * values from a message's ContentValues or cursor, create and grow group conversations, and
 * recompute the read, favorite and attachment flags from member messages. ConversationReport
 * counts per-account statistics in two passes: the conversation pass fills id sets that the
 * message pass then reads.
 */
package com.valvoza.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.google.common.base.Strings;
import com.valvoza.emailcommon.vip.VipContactStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A single Conversation row held in public fields. mBaseUri is set to CONTENT_URI both in the
 * constructor and in restore, so an instance carries that URI whether it was built in code or read
 * from a cursor.
 */
public class Conversation extends EmailContent{
    /**
     * log4j logger for this class; the lookup and update helpers log failures here and return a
     * fallback value instead of throwing.
     */
    private static final Logger LOG = Logger.getLogger(Conversation.class);

    public static final String TABLE_NAME = "Conversation";
    /**
     * Each provider URI is a path under EmailContent.CONTENT_URI. The list and offline-search URIs
     * get their query parameters from buildConversationListUri and buildSearchOfflineUri.
     */
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/conversation");
    public static final Uri CONTENT_LIST_URI = Uri.parse(EmailContent.CONTENT_URI + "/conversationList");
    public static final Uri CONTENT_LIST_SEARCH_OFFLINE_URI = Uri.parse(EmailContent.CONTENT_URI + "/conversationListSearchOffline");
    /**
     * Built on the notifier base URI rather than the content base URI.
     */
    public static final Uri NOTIFIER_URI = Uri.parse(EmailContent.CONTENT_NOTIFIER_URI + "/conversation");
    public static final Uri CONTENT_URI_UPDATE_FLAGS = Uri.parse(EmailContent.CONTENT_URI + "/conversationUpdateFlags");
    public static final Uri CONTENT_URI_UPDATE_HIGHLIGHTS = Uri.parse(EmailContent.CONTENT_URI + "/conversationUpdateHighlights");

    /**
     * Sentinel for "no conversation". The lookups return it when nothing matches, standard and
     * group conversations store it as engineConversationId, and getGroupFilter reads it as "no
     * group filter".
     */
    public static final long INVALID_CONVERSATION_ID = -1;

    /**
     * The value 2 for group conversations is also written literally into
     * GROUP_IDENTIFIER_SELECTION, GROUPS_SHOWN_SELECTION, NO_CONVERSATIONS_FROM_GROUP_TYPE and
     * CONVERSATION_GROUP_MESSAGES_ID_FILTER, so changing it means editing those strings too.
     */
    public static final int CONVERSATION_TYPE_STANDARD = 0;
    public static final int CONVERSATION_TYPE_ENGINE_FED = 1;
    public static final int CONVERSATION_TYPE_GROUP = 2;

    /**
     * Values stored in the conversationDisplayType column. Within this class only VIEW_AS_ORIGINAL
     * is read, when ConversationReport counts conversations best shown as original.
     */
    public static final int CONVERSATION_PREFERRED_DISPLAY_TYPE_NOT_SET = 0;
    public static final int CONVERSATION_PREFERRED_DISPLAY_TYPE_VIEW_AS_ORIGINAL = 1;
    public static final int CONVERSATION_PREFERRED_DISPLAY_TYPE_VIEW_AS_CONVERSATION = 2;

    /**
     * These indexes point into ORDER_MANAGER_PROJECTION. TTS_ORDER_MANAGER_PROJECTION starts with
     * the same two columns, so the same indexes work for it, and accountKey follows at index 2.
     */
    public static final int ORDER_MANAGER_CONVERSATION_ID_COLUMN = 0;
    public static final int ORDER_MANAGER_MESSAGE_ID_COLUMN = 1;
    public static final String[] ORDER_MANAGER_PROJECTION = {
        "_id",
        "messagesTableId"
    };
    public static final String[] TTS_ORDER_MANAGER_PROJECTION = {
        "_id",
        "messagesTableId",
        "accountKey"
    };
    /**
     * Lightweight projection for the sender address list and its highlight flag. It is read
     * through the FROM_EMAIL_LIST_* indexes below.
     */
    public static final String[] FROM_EMAIL_LIST_PROJECTION = {
        "_id",
        "fromEmailList",
        "isHighlighted"
    };
    public static final int FROM_EMAIL_LIST_CONVERSATION_ID_COLUMN = 0;
    public static final int FROM_EMAIL_LIST_FROM_EMAIL_LIST_COLUMN = 1;
    public static final int FROM_EMAIL_LIST_IS_HIGHLIGHTED_COLUMN = 2;

    /**
     * Read at column 0 by getGroupConversationShownHashsByAccount. Group conversations keep their
     * group identifier in the snippet column.
     */
    public static final String[] SNIPPET_PROJECTION = {
        "snippet"
    };

    /**
     * The order of this projection is the contract for restore, for the CONTENT_*_COLUMN indexes
     * and for getObjectArrayFromColumnsForGroup, which walks columns 0 to 20 by position.
     */
    public static final String[] CONTENT_PROJECTION = {
        "_id",
        "displayName",
        "timeStamp",
        "localTimeStamp",
        "subject",
        "flagRead",
        "flagFavorite",
        "flagAttachment",
        "engineConversationId",
        "messagesTableId",
        "fromList",
        "meetingInfo",
        "snippet",
        "messageCount",
        "conversationType",
        "conversationDisplayStatus",
        "accountKey",
        "flagInvite",
        "conversationDisplayType",
        "fromEmailList",
        "isHighlighted"
    };

    /**
     * Positions in CONTENT_PROJECTION. Inserting or reordering a projection entry requires
     * renumbering every constant from that point on.
     */
    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_DISPLAY_NAME_COLUMN = 1;
    public static final int CONTENT_TIMESTAMP_COLUMN = 2;
    static final int CONTENT_LOCAL_CREATION_TIMESTAMP_COLUMN = 3;
    public static final int CONTENT_SUBJECT_COLUMN = 4;
    public static final int CONTENT_FLAG_READ_COLUMN = 5;
    public static final int CONTENT_FLAG_FAVORITE_COLUMN = 6;
    public static final int CONTENT_FLAG_ATTACHMENT_COLUMN = 7;
    static final int CONTENT_ENGINE_CONVERSATION_ID_COLUMN = 8;
    public static final int CONTENT_MESSAGES_TABLE_ID_COLUMN = 9;
    static final int CONTENT_FROM_LIST_COLUMN = 10;
    static final int CONTENT_MEETING_INFO_COLUMN = 11;
    static final int CONTENT_SNIPPET_COLUMN = 12;
    static final int CONTENT_MESSAGE_COUNT_COLUMN = 13;
    public static final int CONTENT_CONVERSATION_TYPE_COLUMN = 14;
    public static final int CONTENT_CONVERSATION_DISPLAY_STATUS_COLUMN = 15;
    public static final int CONTENT_ACCOUNT_KEY_COLUMN = 16;
    static final int CONTENT_FLAG_INVITE_COLUMN = 17;
    static final int CONTENT_CONVERSATION_DISPLAY_TYPE_COLUMN = 18;
    static final int CONTENT_FROM_EMAIL_LIST_COLUMN = 19;
    static final int CONTENT_IS_HIGHLIGHTED = 20;

    /**
     * Used by addToGroupAndHandleDisplayFetures to read a group row's count, status, type, name
     * and subject through the GROUP_PROJECTION_* indexes.
     */
    public static final String[] GROUP_PROJECTION = {
        "messageCount",
        "conversationDisplayStatus",
        "conversationType",
        "displayName",
        "subject"
    };
    public static final int GROUP_PROJECTION_MESSAGE_COUNT_COLUMN = 0;
    public static final int GROUP_PROJECTION_DISPLAY_STATUS_COLUMN = 1;
    public static final int GROUP_PROJECTION_CONVERSATION_TYPE_COLUMN = 2;
    public static final int GROUP_PROJECTION_DISPLAY_NAME = 3;
    public static final int GROUP_PROJECTION_SUBJECT = 4;

    /**
     * Query parameter keys appended to the list and search URIs by the two URI builders below.
     */
    public static final String QUERY_PARAMETER_MAILBOX = "mailbox";
    public static final String QUERY_PARAMETER_SEARCH_TYPE = "searchType";
    public static final String QUERY_PARAMETER_SEARCH_TEXT = "searchText";
    public static final String QUERY_PARAMETER_ACCOUNT = "account";
    public static final String QUERY_PARAMETER_GROUP_ENABLED = "groupEnabled";
    public static final String QUERY_PARAMETER_GROUP_CONV_ID_FILTER = "groupConvIdFilter";
    /**
     * One minute in milliseconds (60,000). Five of them, 300,000 ms, is the delay added to
     * localTimeStamp for messages that are not fully loaded.
     */
    public static final long MINUTE = 1000 * 60;
    /**
     * Takes one bound argument, the conversation _id, and returns that row's messagesTableId.
     */
    public static final String SELECT_MESSAGE_ID_BY_CONVERSATION_ID = "SELECT messagesTableId FROM Conversation WHERE _id=?";

    // Order by column name
    private static final String ORDER_BY_DATE_NEWEST = "Conversation.timeStamp DESC";
    private static final String ORDER_BY_DATE_OLDEST = "Conversation.timeStamp ASC";
    private static final String ORDER_BY_DATE = "Conversation.timeStamp";
    /**
     * flagRead ASC puts unread conversations (0) before read ones (1). Within each group the
     * newest come first.
     */
    private static final String ORDER_BY_UNREAD = "Conversation.flagRead ASC, Conversation.timeStamp DESC";
    /**
     * Starred conversations (flagFavorite 1) sort first, then by newest.
     */
    private static final String ORDER_BY_STAR = "Conversation.flagFavorite DESC, Conversation.timeStamp DESC";
    /**
     * Conversations with attachments sort first, then by newest.
     */
    private static final String ORDER_BY_ATTACHMENT = "Conversation.flagAttachment DESC, Conversation.timeStamp DESC";

    /**
     * Bind order is the engine id, then the account key, as restoreConversationWithEngineId passes
     * them.
     */
    private static final String ENGINE_ID_SELECTION = "engineConversationId=? AND accountKey=?";
    /**
     * Bind order is the group identifier, then the account key. It matches the snippet column
     * because createGroupConversationForEmail stores the identifier there.
     */
    private static final String GROUP_IDENTIFIER_SELECTION = "snippet=? AND accountKey=? AND conversationType=2";
    /**
     * One bound account key. It selects shown group conversations of that account.
     */
    private static final String GROUPS_SHOWN_SELECTION = "accountKey=? AND conversationType=2 AND conversationDisplayStatus=1";

    /**
     * Has two placeholders: the Message/Conversation WHERE condition and the ORDER BY text. The
     * ORDER BY sits after the IN subquery, so it becomes part of the returned selection string.
     * For example, mailbox 7 with the Date sort gives "... WHERE Message.mailboxKey=7 AND
     * Message.flagLoaded IN (2,1) AND Conversation.conversationDisplayStatus=1) ORDER BY
     * Conversation.timeStamp DESC ".
     */
    public static final String CONVERSATION_QUERY_BASE = "Conversation._id IN ( "
              + "Select distinct Conversation._id FROM Conversation JOIN Message ON "
              + "(Conversation._id = Message.conversationId) "
              + " WHERE %s AND Conversation.conversationDisplayStatus=1) "
              + "ORDER BY %s ";

    /**
     * Qualified column names. Qualification matters because these fragments run inside joins where
     * Message, Conversation, Body and MessageContacts share column names such as _id and
     * accountKey.
     */
    private static final String MESSAGES_CONVERSATION_ID_COLUMN = "Message.conversationId";
    private static final String MESSAGES_GROUP_CONVERSATION_ID_COLUMN = "Message.groupConversationId";
    private static final String MESSAGES_ACCOUNT_ID_COLUMN = "Message.accountKey";
    private static final String MESSAGES_ID_COLUMN = "Message._id";
    private static final String CONVERSATION_ID_COLUMN = "Conversation._id";
    private static final String MESSAGES_CONTACTS_ID_COLUMN = "MessageContacts.messageRefId";
    private static final String BODY_MESSAGES_ID_COLUMN = "Body.messageKey";
    /**
     * Excludes group-type rows. getHiddenConversationsSelection uses it so group conversations are
     * left out of hidden-conversation selections.
     */
    private static final String NO_CONVERSATIONS_FROM_GROUP_TYPE = "Conversation.conversationType!=2";

    /**
     * Joins on either conversationId or groupConversationId, so a group conversation row matches
     * the messages filed under it. There are three placeholders: the condition slot, the group
     * filter, and the ORDER BY. The first is filled with "%s" or "%s AND ", which leaves a
     * placeholder for a later pass.
     */
    public static final String CONVERSATION_GROUP_MESSAGES_QUERY_BASE = "Conversation._id IN ( "
              + "Select distinct Conversation._id FROM Conversation JOIN Message ON "
              + "(Conversation._id = Message.conversationId"
              + " OR Conversation._id = Message.groupConversationId) "
              + " WHERE %s %s AND Conversation.conversationDisplayStatus=1) "
              + "ORDER BY %s ";
    /**
     * The placeholder takes a group conversation id. Id 42 gives "Message.groupConversationId=42
     * AND Conversation.conversationType!=2", which lists the member conversations of group 42 but
     * not the group row itself.
     */
    public static final String CONVERSATION_GROUP_MESSAGES_ID_FILTER = "Message.groupConversationId=%s AND Conversation.conversationType!=2";
    public static final String CONVERSATION_GROUP_MESSAGES_NO_FILTER = "";
    /**
     * Has one placeholder for the search condition, and the ORDER BY is fixed to newest first
     * whatever the sort preference. Body is inner-joined, so a message needs a Body row to match.
     * MessageContacts is left-joined, so messages without a contacts row can still match on
     * subject or body.
     */
    public static final String CONVERSATION_SEARCH_OFFLINE_QUERY_BASE = "Conversation._id IN ( "
            + "Select distinct Conversation._id FROM Conversation JOIN Message ON "
            + "(Conversation._id = Message.conversationId) "
            + " JOIN Body ON (Body.messageKey = Message._id) "
            + "  LEFT OUTER JOIN MessageContacts ON "
            + "(MessageContacts.messageRefId = Message._id) "
            + " WHERE %s AND Conversation.conversationDisplayStatus=1) "
            + "ORDER BY Conversation.timeStamp DESC";
    /**
     * Group variant of the offline search. The first placeholder takes the search condition and
     * the second takes either an empty string or "AND " plus the group filter.
     */
    public static final String CONVERSATION_GROUP_MESSAGES_SEARCH_OFFLINE_QUERY_BASE = "Conversation._id IN ( "
            + "Select distinct Conversation._id FROM Conversation JOIN Message ON "
            + "(Conversation._id = Message.conversationId"
            + " OR Conversation._id = Message.groupConversationId) "
            + " JOIN Body ON (Body.messageKey = Message._id) "
            + "  LEFT OUTER JOIN MessageContacts ON "
            + "(MessageContacts.messageRefId = Message._id) "
            + " WHERE %s %s AND Conversation.conversationDisplayStatus=1) "
            + "ORDER BY Conversation.timeStamp DESC";
    /**
     * Has two placeholders, both WHERE conditions joined by AND. Unlike the list templates, it
     * adds no display-status test and no ORDER BY.
     */
    public static final String CONVERSATION_HIDDEN_QUERY_BASE = "Conversation._id IN ( "
            + "Select distinct Conversation._id FROM Conversation JOIN Message ON "
            + "(Conversation._id = Message.conversationId) "
            + " WHERE %s AND %s )";
    /**
     * Stored in conversationDisplayStatus. The 0 and 1 values are also written literally into the
     * SQL strings above and below.
     */
    public static final int CONVERSATION_DISPLAY_STATUS_HIDDEN = 0;
    public static final int CONVERSATION_DISPLAY_STATUS_SHOWN = 1;
    public static final int CONVERSATION_DISPLAY_STATUS_MARKED_FOR_DELETION = 2;
    private static final String CONVERSATION_DISPLAY_STATUS = "Conversation.conversationDisplayStatus";
    private static final String CONVERSATION_DISPLAY_AS_HIDDEN = "Conversation.conversationDisplayStatus=0";
    private static final String CONVERSATION_DISPLAY_AS_SHOWN = "Conversation.conversationDisplayStatus=1";

    /**
     * Public fields mirror the CONTENT_PROJECTION columns. toContentValues writes them and restore
     * reads them, both under the same column names.
     */
    public long mAccountKey;
    public int mConversationDisplayStatus;
    public int mConversationPreferredDisplayType;
    public int mConversationType;
    public String mDisplayedName;
    public long mEngineConversationId;
    /**
     * Semicolon-terminated addresses produced by extractEmailAddreses from mFromList. VIP
     * highlighting is computed from this value.
     */
    public String mFromEmailList;
    public String mFromList;
    public boolean mHasAttachment;
    public boolean mHasFavorite;
    public boolean mHasInvite;
    public boolean mIsRead;
    /**
     * Local creation time in milliseconds, written to localTimeStamp.
     * getHiddenConversationsSelection compares it against its fromTime cutoff.
     */
    public long mLocalCreationTimeStamp;
    public String mMeetingInfo;
    public int mMessageCount;
    /**
     * Written to messagesTableId. For group conversations it holds a negative value taken from the
     * creating message.
     */
    public long mMessagesId;
    /**
     * For standard conversations this is the message snippet. For group conversations it is the
     * group identifier that GROUP_IDENTIFIER_SELECTION and GROUPS_SHOWN_SELECTION look up.
     */
    public String mSnippet;
    public String mSubject;
    public long mTimeStamp;
    /**
     * Set from VipContactStore whenever mFromEmailList is computed. It is stored in isHighlighted.
     */
    public boolean mIsHighlightedConversation = false;

    public Conversation() {
        super();
        mBaseUri = CONTENT_URI;
    }

    /**
     * Loads one row by _id through the EmailContent helper with CONTENT_PROJECTION, so the
     * resulting instance is filled by restore using the CONTENT_* indexes.
     */
    public static Conversation restoreConversationWithId(Context context, long conversationId) {
        return EmailContent.restoreContentWithId(context, Conversation.class,
                CONTENT_URI, CONTENT_PROJECTION, conversationId);
    }   

    /**
     * Finds the group conversation for an identifier in one account and returns the _id in column
     * 0 of the first row. It returns INVALID_CONVERSATION_ID when the cursor is null, when no row
     * matches, or when any exception is thrown. The query has no sort order, so if duplicates
     * exist, which of them is returned is not fixed by this code.
     */
    public static long getGroupConversationIdWithGroupIdentifier(Context context, 
            String acountKey, String groupIdentifier) {
        try {
            Cursor c = context.getContentResolver().query(CONTENT_URI, Conversation.ID_PROJECTION,
                    GROUP_IDENTIFIER_SELECTION, new String[] { groupIdentifier, acountKey}, null);
            if (c == null) {
                return INVALID_CONVERSATION_ID;
            }
            try {
                // Duplicates are only logged; execution continues and returns the first row.
                if (c.getCount() > 1) {
                    LOG.error("getGroupConversationIdWithGroupIdentifier() - Found more" +
                            " than one group conversation for subject: " + groupIdentifier);
                }
                
                if (!c.moveToFirst()) {
                    return INVALID_CONVERSATION_ID;
                }
                return c.getLong(0);
            } finally {
                // The finally block closes the cursor on every path, including the early return
                // when moveToFirst fails.
                c.close();
            }
        } catch (Exception e) {
            LOG.error("getGroupConversationIdWithGroupIdentifier()", e);
            return INVALID_CONVERSATION_ID;
        }
    }

    /**
     * Returns the group identifiers, which are stored in snippet, of every shown group
     * conversation in the account. It returns null if the cursor is null or reading fails, and an
     * empty set when nothing matches. Repeated identifiers collapse into one set entry.
     */
    public static Set<String> getGroupConversationShownHashsByAccount(Context context, 
            String acountKey) {
        Cursor c = context.getContentResolver().query(CONTENT_URI, SNIPPET_PROJECTION,
                GROUPS_SHOWN_SELECTION, new String[] {acountKey}, null);
        if (c == null) {
            return null;
        }
        // The set is presized to the row count to avoid rehashing while the rows are added.
        Set<String> groupConversationIds = new HashSet<String>(c.getCount());
        try {
            if (c.moveToFirst()) {
                do  {
                    groupConversationIds.add(c.getString(0));
                } while (c.moveToNext());
            }            
        } catch (Exception e) {
            LOG.error("getGroupConversationShownIdsByAccount() - error while try to get ids ", e);
            return null;
        } finally {
            // The cursor is known to be non-null here because a null cursor returned earlier.
            // Closing in finally covers the error path as well.
            if (c != null) {
                c.close(); 
            }
        }
        return groupConversationIds;
    }
    
    /**
     * Looks up a conversation by engine id within one account and builds it from the first
     * matching row with getContent. It returns null on a null cursor, no match, or any exception.
     */
    public static Conversation restoreConversationWithEngineId(Context context, String acountKey,
            long conversationEngineId) {
        try {
            Cursor c = context.getContentResolver().query(CONTENT_URI, Conversation.CONTENT_PROJECTION,
                    ENGINE_ID_SELECTION, new String[] { String.valueOf(conversationEngineId), acountKey}, null);
            if (c == null) {
                return null;
            }
            try {
                if (!c.moveToFirst()) {
                    return null;
                }
                return EmailContent.getContent(c, Conversation.class);
            } finally {
                c.close();
            }
        } catch (Exception e) {
            LOG.error("restoreConversationWithEngineId()", e);
            return null;
        }
    }


    /**
     * Writes every persisted column except _id. It is the inverse of restore. The boolean fields
     * go in as Boolean values, and restore reads them back as ints compared with 1.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("accountKey", mAccountKey);
        values.put("displayName", mDisplayedName);
        values.put("timeStamp", mTimeStamp);
        values.put("localTimeStamp", mLocalCreationTimeStamp);
        values.put("subject", mSubject);
        values.put("flagRead", mIsRead);
        values.put("flagFavorite", mHasFavorite);
        values.put("flagAttachment", mHasAttachment);
        values.put("engineConversationId", mEngineConversationId);
        values.put("messagesTableId", mMessagesId);
        values.put("fromList", mFromList);
        values.put("meetingInfo", mMeetingInfo);
        values.put("flagInvite", mHasInvite);
        values.put("snippet", mSnippet);
        values.put("messageCount", mMessageCount);
        values.put("conversationType", mConversationType);  
        values.put("conversationDisplayStatus", mConversationDisplayStatus); 
        values.put("conversationDisplayType", mConversationPreferredDisplayType);
        values.put("fromEmailList", mFromEmailList);
        values.put("isHighlighted", mIsHighlightedConversation); 

        return values;
    }

    /**
     * The cursor must use CONTENT_PROJECTION, because each field is read by its CONTENT_* index. A
     * flag is true only when the stored int is exactly 1.
     */
    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mAccountKey  = cursor.getLong(CONTENT_ACCOUNT_KEY_COLUMN); 
        mDisplayedName = cursor.getString(CONTENT_DISPLAY_NAME_COLUMN);
        mTimeStamp = cursor.getLong(CONTENT_TIMESTAMP_COLUMN);
        mLocalCreationTimeStamp = cursor.getLong(CONTENT_LOCAL_CREATION_TIMESTAMP_COLUMN);
        mSubject = cursor.getString(CONTENT_SUBJECT_COLUMN);
        mIsRead = cursor.getInt(CONTENT_FLAG_READ_COLUMN) == 1;
        mHasFavorite = cursor.getInt(CONTENT_FLAG_FAVORITE_COLUMN) == 1;
        mHasAttachment = cursor.getInt(CONTENT_FLAG_ATTACHMENT_COLUMN) == 1;
        mEngineConversationId = cursor.getLong(CONTENT_ENGINE_CONVERSATION_ID_COLUMN);
        mMessagesId = cursor.getLong(CONTENT_MESSAGES_TABLE_ID_COLUMN);
        mFromList = cursor.getString(CONTENT_FROM_LIST_COLUMN);
        mMeetingInfo = cursor.getString(CONTENT_MEETING_INFO_COLUMN);
        mHasInvite = cursor.getInt(CONTENT_FLAG_INVITE_COLUMN) == 1;
        mSnippet = cursor.getString(CONTENT_SNIPPET_COLUMN);
        mMessageCount = cursor.getInt(CONTENT_MESSAGE_COUNT_COLUMN);
        mConversationType = cursor.getInt(CONTENT_CONVERSATION_TYPE_COLUMN);
        mConversationDisplayStatus = cursor.getInt(CONTENT_CONVERSATION_DISPLAY_STATUS_COLUMN);
        mConversationPreferredDisplayType = cursor.getInt(CONTENT_CONVERSATION_DISPLAY_TYPE_COLUMN);
        mFromEmailList = cursor.getString(CONTENT_FROM_EMAIL_LIST_COLUMN);
        mIsHighlightedConversation = cursor.getInt(CONTENT_IS_HIGHLIGHTED) == 1;
    }

    /**
     * Encodes the list request in query parameters. For example, account 3, mailbox 7, group mode
     * on and filter -1 give
     * ".../conversationList?account=3&mailbox=7&groupEnabled=1&groupConvIdFilter=-1". A filter of
     * -1 means no group filter to getGroupFilter.
     */
    public static Uri buildConversationListUri(long accountId, long mailboxId, boolean isGroupMode, 
            long groupConvIdFilter) {
        return CONTENT_LIST_URI.buildUpon().appendQueryParameter(QUERY_PARAMETER_ACCOUNT, 
                String.valueOf(accountId)).appendQueryParameter(QUERY_PARAMETER_MAILBOX, 
                String.valueOf(mailboxId)).appendQueryParameter(QUERY_PARAMETER_GROUP_ENABLED, 
                        isGroupMode ? "1" : "0").appendQueryParameter(QUERY_PARAMETER_GROUP_CONV_ID_FILTER, 
                                String.valueOf(groupConvIdFilter)).build();
    }

    /**
     * The search type is sent as its enum ordinal, so SUBJECT becomes "3".
     * buildBaseOfflineSearchSelction turns it back with SearchType.values(), so reordering the
     * enum changes what existing values mean.
     */
    public static Uri buildSearchOfflineUri(long accountId, long mailboxId, SearchType type,
            String searchText, boolean isGroupMode, long groupConvIdFilter) {
        return CONTENT_LIST_SEARCH_OFFLINE_URI.buildUpon().appendQueryParameter(QUERY_PARAMETER_ACCOUNT,
                String.valueOf(accountId)).appendQueryParameter(QUERY_PARAMETER_MAILBOX,
                        String.valueOf(mailboxId)).appendQueryParameter(QUERY_PARAMETER_SEARCH_TYPE,
                                String.valueOf(type.ordinal())).appendQueryParameter(QUERY_PARAMETER_SEARCH_TEXT,
                                        searchText).appendQueryParameter(QUERY_PARAMETER_GROUP_ENABLED,
                                                isGroupMode ? "1" : "0").appendQueryParameter(QUERY_PARAMETER_GROUP_CONV_ID_FILTER,
                                                        String.valueOf(groupConvIdFilter)).build();
    }   

    /**
     * True when a message update touches any of the six columns that
     * updateStandardConversationChangedMembers copies into a standard conversation. It checks keys
     * only, so a key present with a null value still counts.
     */
    public static boolean containConversationRelatedContentValues(ContentValues messageContentValues) {
        return messageContentValues.containsKey("displayName") || 
                messageContentValues.containsKey("timeStamp") ||
                messageContentValues.containsKey("subject") ||
                messageContentValues.containsKey("fromList") ||
                messageContentValues.containsKey("meetingInfo") ||
                messageContentValues.containsKey("snippet");
    }
    
    /**
     * True when a message update touches a column the conversation flags depend on. flagLoaded is
     * included even though getContentValueFlagsChange only counts read, favorite and attachment.
     */
    public static boolean containConversationRelatedFlags(ContentValues messageContentValues) {
        return messageContentValues.containsKey("flagAttachment") || 
                messageContentValues.containsKey("flagRead") ||
                messageContentValues.containsKey("flagFavorite") ||
                messageContentValues.containsKey("flagLoaded");
    }
    
    /**
     * True only when groupConversationId is present and converts to -1. An absent key, a value
     * that getAsLong cannot convert (which yields null), or any other id gives false.
     */
    public static boolean containGroupeRemovalContentValues(ContentValues messageContentValues) {
        Long groupId = messageContentValues.getAsLong("groupConversationId");
        return (groupId != null && groupId == -1L);
    }
    
    /**
     * Builds a new standard conversation from a message's values. Only keys present in the input
     * are copied. fromList also produces fromEmailList and isHighlighted, and a non-empty
     * meetingInfo sets flagInvite. Every result gets engine id -1, count 1, the standard type, a
     * display status, and a localTimeStamp.
     */
    public static ContentValues getStandardConversationValues(Context context, ContentValues messageContentValues) {
        ContentValues result = new ContentValues();
        if (messageContentValues.containsKey("displayName")) {
            result.put("displayName", 
                    messageContentValues.getAsString("displayName")); 
        }
        if (messageContentValues.containsKey("timeStamp")) {
            result.put("timeStamp", 
                    messageContentValues.getAsLong("timeStamp")); 
        }
        if (messageContentValues.containsKey("subject")) {
            result.put("subject", 
                    messageContentValues.getAsString("subject")); 
        } 
        if (messageContentValues.containsKey("flagRead")) {
            result.put("flagRead", 
                    messageContentValues.getAsBoolean("flagRead")); 
        }
        if (messageContentValues.containsKey("flagFavorite")) {
            result.put("flagFavorite", 
                    messageContentValues.getAsBoolean("flagFavorite")); 
        }
        if (messageContentValues.containsKey("flagAttachment")) {
            result.put("flagAttachment", 
                    messageContentValues.getAsBoolean("flagAttachment")); 
        }
        if (messageContentValues.containsKey("fromList")) {
            String fromList = messageContentValues.getAsString("fromList");
            String fromEmailList = extractEmailAddreses (fromList);
            result.put("fromList", 
                    fromList); 
            result.put("fromEmailList", fromEmailList);
            result.put("isHighlighted",
                    VipContactStore.getInstance(context).isContainingVIPContactAddress(fromEmailList));
        } 

        if (messageContentValues.containsKey("meetingInfo")) {
            String meetingInfo = messageContentValues.getAsString("meetingInfo");
            result.put("meetingInfo", meetingInfo);
            // An empty or null meetingInfo is still copied, but flagInvite is then not put at all,
            // so the column keeps whatever value the insert gives it by default.
            if (!Strings.isNullOrEmpty(meetingInfo)) {
                result.put("flagInvite", true); 
            }
        }  
        if (messageContentValues.containsKey("snippet")) {
            result.put("snippet", 
                    messageContentValues.getAsString("snippet")); 
        }
        if (messageContentValues.containsKey("accountKey")) {
            result.put("accountKey", 
                    messageContentValues.getAsLong("accountKey")); 
        }
        result.put("engineConversationId", INVALID_CONVERSATION_ID); 
        result.put("messageCount", 1); 
        result.put("conversationType", CONVERSATION_TYPE_STANDARD);
        Integer feedType = messageContentValues.getAsInteger("engineFeed");
        // A conversation starts hidden unless engineFeed is exactly 2. An absent engineFeed also
        // leaves it hidden.
        int desplaySatus = CONVERSATION_DISPLAY_STATUS_HIDDEN;
        if (feedType != null && feedType == 2) {
            desplaySatus = CONVERSATION_DISPLAY_STATUS_SHOWN;
        }
        result.put("conversationDisplayStatus", desplaySatus);
        // If now is 1,000,000 ms and flagLoaded is absent or anything other than 1, the stored
        // localTimeStamp is 1,300,000.
        Long timestamp = System.currentTimeMillis();
        Integer loaded = messageContentValues.getAsInteger("flagLoaded");
        if ((loaded == null) || (loaded != 1))
            // Messages that are not fully loaded get a later local creation time
            timestamp += Conversation.MINUTE * 5;
        result.put("localTimeStamp", timestamp);
        return result;
    }

    /**
     * Builds the same values from a message cursor read by fixed positions. The cursor's
     * projection must therefore place its columns at exactly these indexes: 0 is the message id, 5
     * is tested as the loaded flag, 13 is the account key, 14 is fromList, 20 is meetingInfo, 21
     * is the snippet, and so on. Unlike the ContentValues overload, every key is always written
     * and messagesTableId is set.
     */
    public static ContentValues getStandardConversationValues(Context context, Cursor cursor) {
        ContentValues result = new ContentValues();
        result.put("displayName", cursor.getString(1)); 
        result.put("timeStamp", cursor.getLong(2)); 
        result.put("subject", cursor.getString(3)); 
        // The int flags from positions 4, 6 and 7 become true only when they equal 1.
        result.put("flagRead", cursor.getInt(4)==1); 
        result.put("flagFavorite", cursor.getInt(6)==1); 
        result.put("flagAttachment", cursor.getInt(7)==1); 
        String fromList = cursor.getString(14);
        String fromEmailList = extractEmailAddreses(fromList);
        result.put("fromList", fromList); 
        result.put("fromEmailList", fromEmailList);
        result.put("isHighlighted",
                VipContactStore.getInstance(context).isContainingVIPContactAddress(fromEmailList));
        String meetingInfo = cursor.getString(20);
        result.put("meetingInfo", meetingInfo);
        if (!Strings.isNullOrEmpty(meetingInfo)) {
            result.put("flagInvite", true); 
        }
        result.put("snippet", 
                cursor.getString(21)); 
        result.put("accountKey", cursor.getLong(13)); 
        result.put("engineConversationId", INVALID_CONVERSATION_ID); 
        result.put("messageCount", 1); 
        result.put("conversationType", CONVERSATION_TYPE_STANDARD);
        Integer feedType = cursor.getInt(27);
        if (feedType != null && feedType == 2) {
            // Conversations built from a cursor start hidden whatever the feed type
        }
        result.put("conversationDisplayStatus", CONVERSATION_DISPLAY_STATUS_HIDDEN);
        Long timestamp = System.currentTimeMillis();
        // Position 5 is treated as the loaded flag. Any value other than 1 pushes localTimeStamp
        // five minutes later, as in the other overload.
        Integer loaded = cursor.getInt(5);
        if ((loaded == null) || (loaded != 1))
            // Messages that are not fully loaded get a later local creation time
            timestamp += Conversation.MINUTE * 5;
        result.put("localTimeStamp", timestamp);
        // Links the new conversation to the message whose row supplied these values.
        result.put("messagesTableId", cursor.getLong(0));
        return result;
    }

    /**
     * Creates and saves a hidden group conversation, seeded from the message's account, timestamp
     * and meeting info, and returns the new row's mId after save. The identifier goes into
     * mSnippet so later lookups by GROUP_IDENTIFIER_SELECTION find it.
     */
    public static long createGroupConversationForEmail(Context context, Message message, 
            String groupIdentifier, String groupDisplayedName, String groupSubject, String groupFromList) {
        Conversation result = new Conversation();
        result.mConversationType = Conversation.CONVERSATION_TYPE_GROUP;
        result.mDisplayedName = groupDisplayedName;
        result.mFromList = groupFromList;
        result.mFromEmailList = extractEmailAddreses(groupFromList);
        result.mIsHighlightedConversation = VipContactStore.getInstance(context).isContainingVIPContactAddress(result.mFromEmailList);
        result.mSubject = groupSubject;
        result.mSnippet = groupIdentifier;
        // The count starts at 0. Each call to addToGroupAndHandleDisplayFetures adds one.
        result.mMessageCount = 0;
        // The group stays hidden until addToGroupAndHandleDisplayFetures is called with
        // isDisplayGroup true.
        result.mConversationDisplayStatus = Conversation.CONVERSATION_DISPLAY_STATUS_HIDDEN;
        result.mAccountKey = message.mAccountKey;
        result.mTimeStamp = message.mTimeStamp;
        // Unlike standard conversations, no five-minute offset is applied here, whatever the
        // message's loaded state.
        result.mLocalCreationTimeStamp = System.currentTimeMillis();
        // A new group starts read, unstarred and without attachments.
        // getObjectArrayFromColumnsForGroup later shows the latest message's flags in place of
        // these.
        result.mIsRead = true;
        result.mHasFavorite = false;
        result.mHasAttachment = false;
        result.mEngineConversationId = Conversation.INVALID_CONVERSATION_ID;
        // Group conversations store the negated id of the message that created them
        result.mMessagesId = -message.mId;
        result.mMeetingInfo = message.mMeetingInfo;
        if (!Strings.isNullOrEmpty(result.mMeetingInfo)) {
            result.mHasInvite = true;
        }      
        result.save(context);
        return result.mId;
    }

    /**
     * Plain list selection for a real or virtual mailbox, built on the standard single-join
     * template.
     */
    public static String buildConversationListSelection(Context context, long accountId, long mailboxId) {
        return buildConversationListBaseSelection(context, accountId, mailboxId, CONVERSATION_QUERY_BASE);
    }

    /**
     * Two-stage formatting. For filter 42, groupFilter is "Message.groupConversationId=42 AND
     * Conversation.conversationType!=2" and the first slot becomes "%s AND ". The ORDER BY is
     * filled in now, leaving one %s that buildConversationListBaseSelection fills with the mailbox
     * condition. String.format ignores the extra sort argument passed in that second pass.
     */
    public static String buildConversationListWithGroupMesssagesSelection(Context context, long accountId, 
            long mailboxId, long groupConvIdFilter) {
        
        String groupFilter = getGroupFilter(groupConvIdFilter);
        String sortOrderBy = getSortOrderBy(context);
        String selectionPlaceHolder = "%s";
        // With no filter, the plain "%s" keeps a dangling "AND" out of the WHERE clause. The empty
        // filter then adds nothing.
        if (!"".equals(groupFilter)) {
            selectionPlaceHolder = "%s AND "; 
        }
        String baseQuery = String.format(CONVERSATION_GROUP_MESSAGES_QUERY_BASE, selectionPlaceHolder, 
                groupFilter, sortOrderBy); 
        return buildConversationListBaseSelection(context, accountId, mailboxId,
                baseQuery);
    }
    /**
     * Returns "" for INVALID_CONVERSATION_ID, otherwise the id filter with the id substituted.
     */
    private static String getGroupFilter(long groupConvIdFilter) {
        String groupFilter = "";
        if (groupConvIdFilter != Conversation.INVALID_CONVERSATION_ID) {
            groupFilter = String.format(Conversation.CONVERSATION_GROUP_MESSAGES_ID_FILTER, groupConvIdFilter); 
        }
        return groupFilter;
    }
    /**
     * A negative mailbox id means a virtual mailbox, which is handled by getSpecialFilterSlection.
     * A non-negative id selects its own messages. For example, mailbox 7 that is not an outbox
     * gives "Message.mailboxKey=7 AND Message.flagLoaded IN (2,1)".
     */
    private static String buildConversationListBaseSelection(Context context,
            long accountId, long mailboxId, String baseQuery) {
        StringBuilder selection = new StringBuilder();
        String sortOrderBy = getSortOrderBy(context);
        
        if (mailboxId < 0) {
            return getSpecialFilterSlection(accountId, mailboxId, baseQuery,
                    sortOrderBy);
        } else {
            selection.append("Message").append(".").append("mailboxKey")
                .append('=')
                .append(mailboxId);
            // Outbox messages are listed whatever their flagLoaded value. Every other real mailbox
            // lists only messages with flagLoaded 1 or 2.
            if (Mailbox.getMailboxType(context, mailboxId) != Mailbox.TYPE_OUTBOX) {
                selection.append(" AND ").append("Message.flagLoaded IN (2,1)");
            }
            // The base supplies two placeholders on the first call. On the group path only one is
            // left, and the sort argument is ignored.
            return String.format(baseQuery, selection, sortOrderBy);
        }
    }

    // Reflect custom mailboxes in the where clause.
    private static String getSpecialFilterSlection(long accountId,
            long mailboxId, String baseQuery, String sortOrderBy) {
        
        // For a specific account (positive and not the combined view), the condition slot becomes
        // "Message.accountKey=N AND %s " and the next slot is rewritten as "%s". This restores the
        // placeholders for the mailbox condition and the sort order. If the base has only one
        // placeholder left, as on the group path, the spare "%s" argument is ignored.
        String query = baseQuery;
        if (accountId > 0 && accountId != Account.ACCOUNT_ID_COMBINED_VIEW) {
            query = String.format(query, MESSAGES_ACCOUNT_ID_COLUMN 
                    + "=" + accountId + " AND %s ", "%s");
        }
        // Each virtual-mailbox id maps to a condition on mailbox type. -2 and -5 select types 0
        // and 3 with loaded messages, -6 selects type 4 without a loaded test, -3 selects unread
        // messages in type 0, and -4 selects starred messages outside type 6.
        if (mailboxId == -2L) {
            return String.format(query, "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0)"
                    + " AND Message.flagLoaded IN (2,1)", sortOrderBy);
        } else  if (mailboxId == -5L) {
            return String.format(query, "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 3)"
                    + " AND Message.flagLoaded IN (2,1)", sortOrderBy);
        } else if (mailboxId == -6L) {
            return String.format(query, "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 4)", sortOrderBy);
        } else if (mailboxId == -3L) {
            return String.format(query, "Message.flagRead=0"
                    + " AND mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0)"
                    + " AND Message.flagLoaded IN (2,1)", sortOrderBy);
        }  else if (mailboxId == -4L) {
            // In the combined view the starred condition carries no account test. For a single
            // account, the account condition is written into the selection here as well.
            if (accountId == Account.ACCOUNT_ID_COMBINED_VIEW) {
                return String.format(query, "Message.flagFavorite=1"
                        + " AND mailboxKey NOT IN (SELECT _id FROM Mailbox WHERE type = 6)"
                        + " AND Message.flagLoaded IN (2,1)", sortOrderBy);
            } else {
                StringBuilder selection = new StringBuilder();
                selection.append("Message.accountKey")
                .append('=')
                .append(accountId)
                .append(" AND ")
                .append("Message.flagFavorite=1 AND mailboxKey NOT IN (SELECT _id FROM Mailbox WHERE type = 6)"
                        + " AND Message.flagLoaded IN (2,1)");
                return String.format(query, selection, sortOrderBy);
            }
                
        } else {
            // Any other negative id yields a null selection for the caller.
            return null;
        }
    }

    /**
     * The condition comes from accountId, searchType and searchText, and the result has no mailbox
     * test. The offline search template fixes the order to newest first.
     */
    public static String buildSearchSelection(Context context, long accountId, long mailboxId, 
            int searchType, String searchText) {
        StringBuilder selection = buildBaseOfflineSearchSelction(accountId, searchType, searchText);
        return  String.format(Conversation.CONVERSATION_SEARCH_OFFLINE_QUERY_BASE, selection); 
    }
    
    /**
     * The same search condition as buildSearchSelection, put into the group-aware template, with
     * "AND " and the group filter appended only when a filter id is given.
     */
    public static String buildGroupMessagesSearchSelection(Context context, long accountId, long mailboxId, 
            int searchType, String searchText, long groupConvIdFilter) {
        StringBuilder selection = buildBaseOfflineSearchSelction(accountId, searchType, searchText);
        String groupFilter = getGroupFilter(groupConvIdFilter);
        return String.format(CONVERSATION_GROUP_MESSAGES_SEARCH_OFFLINE_QUERY_BASE, selection,
                "".equals(groupFilter) ? "" : "AND " + groupFilter); 
    }

    /**
     * Builds an optional account test followed by a parenthesised OR list of LIKE terms. The
     * parentheses keep the OR terms from binding with the account AND. For example, account 3,
     * SUBJECT and the text bob's give "Message.accountKey=3 AND (Message.subject like '%bob''s%' )
     * ".
     */
    private static StringBuilder buildBaseOfflineSearchSelction(long accountId,
            int searchType, String searchText) {
        StringBuilder selection = new StringBuilder();
        // sqlEscapeString wraps the text in single quotes and doubles any embedded quote.
        // appendLikeValue later removes the outer pair so the text can sit between % wildcards.
        String escapeSearchString =  DatabaseUtils.sqlEscapeString(searchText);
        // The account test is added only for ids strictly between 0 and ACCOUNT_ID_COMBINED_VIEW.
        // Other ids search across all accounts.
        if (accountId > 0 && accountId < Account.ACCOUNT_ID_COMBINED_VIEW) {
            selection.append(MESSAGES_ACCOUNT_ID_COLUMN)
            .append('=')
            .append(accountId)
            .append(" AND ");
        }
        selection.append("(");
        // An int outside the enum's range throws ArrayIndexOutOfBoundsException here. ONLINE and
        // NONE pass this lookup but reach the default branch.
        SearchType type = SearchType.values()[searchType];
        switch (type) {
            // Each term except the last passes true so an OR joins it to the next. The last term
            // passes false so no OR sits before the closing parenthesis.
            case ALL: {
                appendLikeValue(selection, "MessageContacts", "fromListContacts", 
                        escapeSearchString, true);
                appendLikeValue(selection, "MessageContacts", "toListContacts", 
                        escapeSearchString, true);
                appendLikeValue(selection, "MessageContacts", "ccListContacts", 
                        escapeSearchString, true);
                appendLikeValue(selection, "MessageContacts", "bccListContacts", 
                        escapeSearchString, true);
                appendLikeValue(selection, "Message", 
                        "subject", escapeSearchString, true);
                appendLikeValue(selection, "Body", 
                        "textContent", escapeSearchString, false);
            }
            break;
            case FROM: {
                appendLikeValue(selection, "MessageContacts", "fromListContacts", 
                    escapeSearchString, false);
            }
            break;
            case TO: {
                appendLikeValue(selection, "MessageContacts", "toListContacts", 
                        escapeSearchString, true);
                appendLikeValue(selection, "MessageContacts", "ccListContacts", 
                        escapeSearchString, true);
                appendLikeValue(selection, "MessageContacts", "bccListContacts", 
                        escapeSearchString, false);            
            }
            break;
            case SUBJECT: {
                appendLikeValue(selection, "Message", 
                    "subject", escapeSearchString, false);            
            }
            break;
            case BODY: {
                appendLikeValue(selection, "Body", 
                        "textContent", escapeSearchString, false);
            }
            break;
            // Only the offline types ALL, FROM, TO, SUBJECT and BODY build a condition. ONLINE and
            // NONE end here with an IllegalArgumentException.
            default:
                throw new IllegalArgumentException("the search type should be valid. type=" 
                        + type.toString());
        
        }
        selection.append(") ");
        return selection;
    }
    
    // likeSearch is an escaped SQL string literal; its surrounding quotes are dropped here.
    private static StringBuilder appendLikeValue(StringBuilder builder, String tableName, 
            String field, String likeSearch, boolean addOrInTheEnd) {
        // Drops the first and last characters, which are the quotes added by sqlEscapeString. The
        // input therefore needs at least two characters, which a quoted string always has.
        String likeQuerySanitized = likeSearch.substring(1, likeSearch.length() -1);
        builder.append(tableName)
        .append(".")
        .append(field)
        .append(" like ")
        .append("'%")
        .append(likeQuerySanitized)
        .append("%' ");
        // Callers chain terms by passing true for every term but the last.
        if (addOrInTheEnd) {
            builder.append(" OR ");
        }
        return builder;
    }

    /**
     * Updates the in-memory fields of a standard conversation from a message's values and reports
     * whether anything changed. Nothing is persisted here. A value that is absent or null never
     * clears a field, only a non-null value that differs from the current one is copied, and
     * non-standard conversations return false at once.
     */
    public static boolean updateStandardConversationChangedMembers(Context context, Conversation conversation,
            ContentValues messageValues) {
        boolean conversationChanged = false;
        if(conversation.mConversationType != CONVERSATION_TYPE_STANDARD) {
            return conversationChanged;
        }
        String displayName = messageValues.getAsString("displayName");
        Long timeStamp = messageValues.getAsLong("timeStamp");
        String subject = messageValues.getAsString("subject");
        String fromList = messageValues.getAsString("fromList");
        String meetingInfo = messageValues.getAsString("meetingInfo");
        String snippet = messageValues.getAsString("snippet");

        if (displayName != null && (conversation.mDisplayedName == null || !(conversation.mDisplayedName.equals(displayName)))) {
            conversation.mDisplayedName = displayName;
            conversationChanged = true;
        }
        // getAsLong returns a Long, which is unboxed for the comparison with the long field.
        if (timeStamp != null && !(conversation.mTimeStamp == timeStamp)) {
            conversation.mTimeStamp = timeStamp;
            conversationChanged = true;
        }
        if (subject != null && (conversation.mSubject == null || !(conversation.mSubject.equals(subject)))) {
            conversation.mSubject = subject;
            conversationChanged = true;
        }
        // A new sender list also recomputes the address list and the VIP highlight, so those three
        // fields stay consistent.
        if (fromList != null && (conversation.mFromList == null || !(conversation.mFromList.equals(fromList)))) {
            String fromEmailList = extractEmailAddreses(fromList);
            conversation.mFromList = fromList;
            conversation.mFromEmailList = fromEmailList;
            conversation.mIsHighlightedConversation = VipContactStore.getInstance(context).isContainingVIPContactAddress(fromEmailList);
            conversationChanged = true;
        }
        if (meetingInfo != null && (conversation.mMeetingInfo == null || !(conversation.mMeetingInfo.equals(meetingInfo)))) {
            conversation.mMeetingInfo = meetingInfo;
            conversationChanged = true;
        }
        if (snippet != null && (conversation.mSnippet == null || !(conversation.mSnippet.equals(snippet)))) {
            conversation.mSnippet = snippet;
            conversationChanged = true;
        }
        return conversationChanged;
    }

    public static String extractEmailAddreses(String fromList) {
        StringBuilder result = new StringBuilder();
        if (Strings.isNullOrEmpty(fromList)) {
            return result.toString();
        }
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(fromList);
        String address;
        Rfc822Token token;
        for (int i = 0; i < tokens.length; i++) {
            token = tokens[i];
            address = token.getAddress();
            if (!Strings.isNullOrEmpty(address)) {
                result.append(address).append(';');
            }
        }
        return result.toString();

    }


    /**
     * Selects hidden, non-group conversations created before fromTime. fromTime 5000 gives
     * "Conversation.conversationDisplayStatus=0 AND Conversation.localTimeStamp<5000 AND
     * Conversation.conversationType!=2". Because unloaded messages get localTimeStamp five minutes
     * later, they fall under a given cutoff five minutes after loaded ones.
     */
    public static String getHiddenConversationsSelection(long fromTime) {
        StringBuilder builder = new StringBuilder(50).append(CONVERSATION_DISPLAY_AS_HIDDEN).append(" AND ")
                .append(Conversation.TABLE_NAME).append(".")
                .append("localTimeStamp").append("<").append(fromTime)
                .append(" AND ").append(NO_CONVERSATIONS_FROM_GROUP_TYPE);

        return builder.toString();
    }
    /**
     * Adds the hidden-conversation conditions to the mailbox condition through
     * CONVERSATION_HIDDEN_QUERY_BASE. The virtual-mailbox cases match getSpecialFilterSlection,
     * but no account prefix is added except in the single-account starred case, and the result has
     * no ORDER BY.
     */
    public static String getHiddenConversationsSelection(Context context, long accountId, long mailboxId, long fromTime) {
        String hiddenConversationWhere = Conversation.getHiddenConversationsSelection(fromTime);
        if (mailboxId == -2L) {
            return String.format(Conversation.CONVERSATION_HIDDEN_QUERY_BASE, 
                    "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0)"
                    + " AND Message.flagLoaded IN (2,1)", hiddenConversationWhere);
        } else if (mailboxId == -5L) {
            return String.format(Conversation.CONVERSATION_HIDDEN_QUERY_BASE, 
                    "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 3)"
                    + " AND Message.flagLoaded IN (2,1)", hiddenConversationWhere);
        } else if (mailboxId == -6L) {
            return String.format(Conversation.CONVERSATION_HIDDEN_QUERY_BASE, 
                    "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 4)", hiddenConversationWhere);
        } else if (mailboxId == -3L) {
            return String.format(Conversation.CONVERSATION_HIDDEN_QUERY_BASE, 
                    "Message.flagRead=0"
                    + " AND mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0)"
                    + " AND Message.flagLoaded IN (2,1)", hiddenConversationWhere);
        }  else if (mailboxId == -4L) {
            // The combined view gets no account test, while a single account gets an explicit
            // Message.accountKey condition.
            if (accountId == Account.ACCOUNT_ID_COMBINED_VIEW) {
                return String.format(Conversation.CONVERSATION_HIDDEN_QUERY_BASE, 
                        "Message.flagFavorite=1"
                        + " AND mailboxKey NOT IN (SELECT _id FROM Mailbox WHERE type = 6)"
                        + " AND Message.flagLoaded IN (2,1)", hiddenConversationWhere);
            } else {
                StringBuilder selection = new StringBuilder();
                selection.append("Message.accountKey")
                    .append('=')
                    .append(accountId)
                    .append(" AND ")
                    .append("Message.flagFavorite=1 AND mailboxKey NOT IN (SELECT _id FROM Mailbox WHERE type = 6)"
                    + " AND Message.flagLoaded IN (2,1)");
                    return String.format(Conversation.CONVERSATION_HIDDEN_QUERY_BASE, 
                            selection, hiddenConversationWhere);
            }

        } else {
            // Every other id takes this branch, including negative ids with no virtual-mailbox
            // case above, and is treated as a real mailbox key.
            StringBuilder selection = new StringBuilder();
            selection.append("mailboxKey")
            .append('=')
            .append(mailboxId);
            // As in the list selection, outbox messages are selected whatever their loaded state.
            if (Mailbox.getMailboxType(context, mailboxId) != Mailbox.TYPE_OUTBOX) {
                selection.append(" AND ").append("Message.flagLoaded IN (2,1)");
            }
            return String.format(Conversation.CONVERSATION_HIDDEN_QUERY_BASE, selection,
                    hiddenConversationWhere);
        }
    }

    /**
     * Recomputes the read, favorite and attachment flags from the messages whose conversationId is
     * this row and writes any differences with update. Messages linked only through
     * groupConversationId are not counted. It returns true only when a change was written, and
     * false for a negative id, a null cursor, or an error.
     */
    public boolean updateConversationFlagsState(Context context) {
        if (mId == -1L || mId < 0) { 
            return false;
        }
        Cursor c;
        boolean isUpdated = false;
        try {
            c = context.getContentResolver().query(Message.CONTENT_URI, 
                    Message.FLAGS_PROJECTION,
                    "conversationId=?", new String[] { String.valueOf(mId)},
                    null);
            int countReadMessageFlags = 0;
            int countFavoriteMessageFlags = 0;
            int countAttachmentMessageFlags = 0;
            int totalMessages;
            if (c == null) {
                return isUpdated;
            }
            try {
                totalMessages = c.getCount();
                // The sums treat the first three columns of Message.FLAGS_PROJECTION as 0/1 flags,
                // so each sum counts the messages that have that flag set.
                while (c.moveToNext()) {
                    countReadMessageFlags += c.getInt(0);
                    countFavoriteMessageFlags += c.getInt(1);
                    countAttachmentMessageFlags += c.getInt(2);
                }   
            } catch (Exception e) {
                LOG.error("updateConversationFlagsState() error", e);
                return false;
            }finally{
                c.close();
            }
            // The comparison uses this instance's current fields. The fields themselves are not
            // changed here, so the in-memory object keeps the old flag values after update.
            ContentValues updateValues = getContentValueFlagsChange(countReadMessageFlags, countFavoriteMessageFlags, 
                    countAttachmentMessageFlags, totalMessages);
            if (updateValues.size() > 0) {
                update(context, updateValues);
                isUpdated = true;
                LOG.warn("updateConversationFlagsState() update the conversation due to changes in messages!!");
            }
        } catch (Exception e) {
            LOG.error("updateConversationFlagsState() error", e);

        }
        return isUpdated;
    }

    /**
     * Returns only the flags that must change. With 3 messages of which 2 are read and mIsRead
     * true, flagRead becomes false. If all 3 are read and mIsRead is false, it becomes true.
     * Favorite turns on when any message is starred and off when none is. Attachment is only ever
     * put as true, whenever any message has one. With zero messages, read counts as all read and
     * favorite as none.
     */
    public ContentValues getContentValueFlagsChange(int countReadMessageFlags, int countFavoriteMessageFlags,
            int countAttachmentMessageFlags, int totalMessages) {
        ContentValues updateValues = new ContentValues(); 
        if (countReadMessageFlags < totalMessages && mIsRead) {
            updateValues.put("flagRead", false);
        } else if (countReadMessageFlags == totalMessages && !mIsRead) {
            updateValues.put("flagRead", true);
        }
        if (countFavoriteMessageFlags > 0 && !mHasFavorite) {
            updateValues.put("flagFavorite", true);
        } else if (countFavoriteMessageFlags == 0 && mHasFavorite) {
            updateValues.put("flagFavorite", false);
        }
        if (countAttachmentMessageFlags > 0) {
            updateValues.put("flagAttachment", true);
        }
        return updateValues;
    }
    
    /**
     * Copies the cursor's current row into an Object array by each column's stored type. Integers
     * become Long and floats become Float. NULL values, columns with a null name, and columns
     * whose read throws are left as null in the array. The array length follows the cursor's
     * column count.
     */
    public static Object[] getObjectArrayFromColumns(String[] projection, Cursor conversationCursor) {
        int columnCount = conversationCursor.getColumnCount();
        Object[] cursorColumns = new Object[columnCount];
        for (int i = 0; i < columnCount; i++) {
            if (conversationCursor.getColumnName(i) == null) {
                continue;
            }
            try {
                int colType = conversationCursor.getType(i);
                switch (colType) {
                    case Cursor.FIELD_TYPE_BLOB: {
                        cursorColumns[i] = conversationCursor.getBlob(i);
                    } break;
                    case Cursor.FIELD_TYPE_FLOAT: {
                        cursorColumns[i] = conversationCursor.getFloat(i);   
                    } break;
                    case Cursor.FIELD_TYPE_INTEGER: {
                        cursorColumns[i] = conversationCursor.getLong(i);    
                    } break;
                    case Cursor.FIELD_TYPE_STRING: {
                        cursorColumns[i] = conversationCursor.getString(i);   
                    } break;
                }
            } catch (Exception e) {
                LOG.error("getObjectArrayFromColumns() error", e);
            }
          }
        return cursorColumns;
    }
    
    /**
     * Builds a display row for a group conversation from a cursor laid out like
     * CONTENT_PROJECTION. The array size comes from the cursor, which needs at least 21 columns.
     * Stored values are copied except the timestamp, the three flags and the snippet, which come
     * from the latest group message, and the message count, which comes from totalMessages.
     */
    public static Object[] getObjectArrayFromColumnsForGroup(Cursor groupConversationCursor, Message latestGroupMessage, 
        int totalMessages) {
        Object[] cursorColumns = new Object[groupConversationCursor.getColumnCount()];
        // The index advances one step per assignment, so each value lands at the
        // CONTENT_PROJECTION position named in its trailing comment.
        int indexColmn = 0;
        // RECORD_ID
        cursorColumns[indexColmn] = groupConversationCursor.getLong(indexColmn);
        indexColmn++;
        cursorColumns[indexColmn] = groupConversationCursor.getString(indexColmn);    // DISPLAY_NAME
        indexColmn++;
        cursorColumns[indexColmn] = latestGroupMessage.mTimeStamp;    // TIMESTAMP
        indexColmn++;
        cursorColumns[indexColmn] = groupConversationCursor.getLong(indexColmn);    // LOCAL_CREATION_TIMESTAMP
        indexColmn++;
        cursorColumns[indexColmn] = groupConversationCursor.getString(indexColmn);    // SUBJECT
        indexColmn++;
        // The flags are stored as Integer 1 or 0, whereas getObjectArrayFromColumns would hold
        // integer columns as Long.
        cursorColumns[indexColmn] = latestGroupMessage.mFlagRead ? 1 : 0;    // FLAG_READ
        indexColmn++;
        cursorColumns[indexColmn] = latestGroupMessage.mFlagFavorite ? 1 : 0;    // FLAG_FAVORITE
        indexColmn++;
        cursorColumns[indexColmn] = latestGroupMessage.mFlagAttachment ? 1 : 0;    // FLAG_ATTACHMENT
        indexColmn++;
        cursorColumns[indexColmn] = groupConversationCursor.getLong(indexColmn);    // ENGINE_ID_COLUMN
        indexColmn++;
        cursorColumns[indexColmn] = groupConversationCursor.getLong(indexColmn);    // MESSAGES_TABLE
        indexColmn++;
        cursorColumns[indexColmn] = groupConversationCursor.getString(indexColmn);    // FROM_LIST
        indexColmn++;
        cursorColumns[indexColmn] = groupConversationCursor.getString(indexColmn);    // MEETING_INFO
        indexColmn++;
        // The snippet slot shows the latest message's subject rather than the stored group
        // identifier.
        cursorColumns[indexColmn] = latestGroupMessage.mSubject;    // SNIPPET
        indexColmn++;
        cursorColumns[indexColmn] = totalMessages;    // MESSAGE_COUNT_COLUMN
        indexColmn++;
        cursorColumns[indexColmn] = groupConversationCursor.getInt(indexColmn);    // CONTENT_CONVERSATION_TYPE
        indexColmn++;
        cursorColumns[indexColmn] = groupConversationCursor.getInt(indexColmn);    // CONTENT_CONVERSATION_DISPLAY_STATUS
        indexColmn++;
        cursorColumns[indexColmn] = groupConversationCursor.getLong(indexColmn);    // ACCOUNT_KEY_COLUMN
        indexColmn++;
        cursorColumns[indexColmn] = groupConversationCursor.getInt(indexColmn);    // FLAG_INVITE
        indexColmn++;
        cursorColumns[indexColmn] = groupConversationCursor.getInt(indexColmn);    // CONVERSATION_DISPLAY_TYPE
        indexColmn++;
        cursorColumns[indexColmn] = groupConversationCursor.getString(indexColmn);    // FROM_EMAIL_LIST
        indexColmn++;
        cursorColumns[indexColmn] = groupConversationCursor.getInt(indexColmn);    // IS_HIGHLIGHTED

        
        return cursorColumns;
    }

    /**
     * Adds one message to an existing group conversation. It reads the group's row, stops with
     * false if the row is missing or not of group type, then writes the incremented count, an
     * unhide if requested, and new name and subject values. It returns true when the update
     * touched at least one row, and false on any exception.
     */
    public static boolean addToGroupAndHandleDisplayFetures(Context context, Message message, 
            long emailGroupConversationId, boolean isDisplayGroup, String displyName, String groupSubject) {
        boolean isUpdated = false;
        int messageCount = 0;
        int displayStatus = 0;
        String currentDisplyName = "";
        try {
            String[] convIdArgs = {String.valueOf(emailGroupConversationId)};
            Cursor c = context.getContentResolver().query(Conversation.CONTENT_URI, 
                    Conversation.GROUP_PROJECTION, "_id =?", convIdArgs, null);
            if (c == null) {
                LOG.error("cannot find Group Conversation id: " + emailGroupConversationId);
                return isUpdated;
            }
            try {
                // A cursor with no rows means the id is unknown. Nothing is written in that case.
                if (c.getCount() == 0) {
                    LOG.error("cannot find Group Conversation id: " + emailGroupConversationId);
                    return false;
                }
                if (c.moveToFirst()) {
                    messageCount = c.getInt(Conversation.GROUP_PROJECTION_MESSAGE_COUNT_COLUMN);
                    displayStatus = c.getInt(Conversation.GROUP_PROJECTION_DISPLAY_STATUS_COLUMN); 
                    currentDisplyName = c.getString(Conversation.GROUP_PROJECTION_DISPLAY_NAME);
                    String currentSubject = c.getString(Conversation.GROUP_PROJECTION_SUBJECT);
                    int convType = c.getInt(Conversation.GROUP_PROJECTION_CONVERSATION_TYPE_COLUMN);
                    // The id must point at a group row. Incrementing a standard or engine-fed
                    // conversation this way is refused.
                    if (convType != Conversation.CONVERSATION_TYPE_GROUP) {
                        LOG.error("Id: " + emailGroupConversationId + " Is not of group type");
                        return false;
                    }
                }
            } finally {
                c.close();
            }
            ContentValues updateValues = new ContentValues();

            // The new count is one more than the stored one, so a stored 4 becomes 5.
            updateValues.put("messageCount", messageCount + 1);
            // A group is only ever moved from hidden to shown here, and only when the caller asks
            // for display.
            if (isDisplayGroup && displayStatus == CONVERSATION_DISPLAY_STATUS_HIDDEN) {
                updateValues.put("conversationDisplayStatus", CONVERSATION_DISPLAY_STATUS_SHOWN);
                LOG.debug("Unhide conversation id: " + emailGroupConversationId);
            }
            if (currentDisplyName != displyName) {
                // Null or empty names and subjects are not written, so the stored values stay in
                // place.
                if (!Strings.isNullOrEmpty(displyName)) {
                    updateValues.put("displayName", displyName);
                }
                if (!Strings.isNullOrEmpty(groupSubject)) {
                    updateValues.put("subject", groupSubject);
                }
            }
            isUpdated = context.getContentResolver().update(
                    Conversation.CONTENT_URI, updateValues, "_id =?", convIdArgs) > 0;
        } catch (Exception e) {
            LOG.error("addMessageToGroupConversation()", e);

        }
        return isUpdated;
    }

    /**
     * Maps the current sort order from SortOrderManager to ORDER BY text. Date and any unlisted
     * value give newest first. The list selection builders call it each time, so a change in sort
     * preference applies to the next selection built.
     */
    public static final String getSortOrderBy(final Context context){
            SortOrderManager.SortOrder orderBy = SortOrderManager.getInstance(context)
                    .getCurrentSortOrder();
            switch (orderBy) {
                case Date:
                    return ORDER_BY_DATE_NEWEST;
                case Unread:
                    return ORDER_BY_UNREAD;
                case Star:
                    return ORDER_BY_STAR;
                case Attachment:
                    return ORDER_BY_ATTACHMENT;
                case Date_Oldest:
                    return ORDER_BY_DATE_OLDEST;
                default:
                    return ORDER_BY_DATE_NEWEST;
            }
    }
    
    /**
     * Values that set a conversation to shown, for passing to an update.
     */
    public static ContentValues getConversationDisplayStatusShown() {
        ContentValues values = new ContentValues();
        values.put("conversationDisplayStatus", CONVERSATION_DISPLAY_STATUS_SHOWN);
        return values;
    }

    /**
     * The ordinal of each value travels through the search URI. ONLINE and NONE have no offline
     * search condition.
     */
    public static enum SearchType {
        ALL, FROM, TO, SUBJECT, BODY, ONLINE, NONE
    }
    
    /**
     * Per-account counts of conversations and messages. The private constructor means instances
     * come only from generateReport.
     */
    public static class ConversationReport {
        /**
         * The MESSAGE_* indexes refer to MESSAGE_CONTENT_PROJECTION, where 0 is
         * groupConversationId and 1 is conversationId. The CONVERSATION_* indexes refer to
         * CONVERSATION_CONTENT_PROJECTION.
         */
        private static final int MESSAGE_CONVERSATION_ID_COLUM = 1;
        private static final int MESSAGE_GROUP_CONVERSATION_ID_COLUM = 0;
        private static final int CONVERSATION_DISPLAY_STATUS_COLUM = 3;
        private static final int CONVERSATION_TYPE_COLUM = 2;
        private static final int CONVERSATION_MESSAGE_COUNT_COLUM = 1;
        private static final int CONVERSATION_ID_COLUM = 0;
        private static final String[] CONVERSATION_CONTENT_PROJECTION = {
            "_id",
            "messageCount", 
            "conversationType",
            "conversationDisplayStatus",
            "conversationDisplayType"

        };
        private static final int CONVERSATION_DISPLAY_TYPE_COLUM = 4;
        private static final String[] MESSAGE_CONTENT_PROJECTION = {
            "groupConversationId",
            "conversationId"
            
        };
       
        /**
         * Public counters. analiyzeConversationTable and analiyzeMessageTable fill them, and
         * formatReport prints them in a fixed order.
         */
        public int mNumOfDigestedConversations = 0;
        public int mNumOfNonTrivialConversations = 0;
        public int mNumOfAmsInNonTrivialConversations = 0;

        public int mNumOfNonDigestedConversations = 0;
        public int mNumOfConvernsationBestDesplayAsOriginal = 0;
        public int mNumOfVisibleGroups = 0;
        public int mNumOfEmails = 0;
        public int mNumOfEmailsInVisibleGroups = 0;
        public int mNumOfEmailsInNonTrivialConversations = 0;
       
        public final long mAccountId;
        /**
         * Filled by the conversation pass and read by the message pass. Shown group ids and ids of
         * engine-fed conversations with more than one message are kept here.
         */
        private Set<Long> mVisableGroupIds = new HashSet<Long>();
        private Set<Long> mNonTrivialConversations = new HashSet<Long>();

        private ConversationReport(long accountId) {
            mAccountId = accountId;
        }
        
        /**
         * Builds a report for each account id, in order. Accounts whose report is null are left
         * out, so the result can be shorter than the input and its positions need not match the
         * input array.
         */
        public static ArrayList<ConversationReport> generateReport(Context context, long[] accountIds) {
            ArrayList<ConversationReport> result = new ArrayList<ConversationReport>(accountIds.length);
            ConversationReport report;
            for (long accountId : accountIds) {
                report = ConversationReport.generateReport(context, accountId);
                if (report != null) {
                    result.add(report);
                }
            }
            return result;
        }
        /**
         * The conversation pass must run before the message pass, because analiyzeMessageTable
         * looks up the id sets that it fills. It returns null for a negative account id, for
         * either cursor being null, or for either pass failing. Each cursor is closed in finally.
         */
        private static ConversationReport generateReport(Context context, long accountId) {
            ConversationReport result = new ConversationReport(accountId);
            if (accountId < 0) {
                return null;
            }
            String[] accountIdStrArr = {String.valueOf(accountId)};
            Cursor conversationsCursor = context.getContentResolver().query(
                Conversation.CONTENT_URI, CONVERSATION_CONTENT_PROJECTION, 
                "accountKey=?", accountIdStrArr, null);
            if (conversationsCursor == null) {
                return null;
            }
            boolean sucess;
            try {
                sucess = result.analiyzeConversationTable(conversationsCursor);
            } finally {
                if (conversationsCursor != null) {
                    conversationsCursor.close();
                }
            }
            if (!sucess) {
                return null;
            }
            
            Cursor messagesCursor = context.getContentResolver().query(
                    Message.CONTENT_URI, MESSAGE_CONTENT_PROJECTION, 
                "accountKey=?", accountIdStrArr, null);
            if (messagesCursor == null) {
                return null;
            }
            boolean sucess1;
            try {
                sucess1 = result.analiyzeMessageTable(messagesCursor);
            } finally {
                if (messagesCursor != null) {
                    messagesCursor.close();
                }
            }
            if (!sucess1) {
                return null;
            }
            
            return result;
        }
        /**
         * Returns false for an account with no conversations, so no report is produced for it. For
         * example, three engine-fed rows with counts 1, 3 and 2 give 3 digested conversations, 2
         * non-trivial ones, and 5 messages in non-trivial conversations.
         */
        private boolean analiyzeConversationTable(Cursor conversationsCursor) {
            if (conversationsCursor.getCount() == 0){
                return false;
            }
            while (conversationsCursor.moveToNext()) {
                int conversationType = conversationsCursor.getInt(CONVERSATION_TYPE_COLUM);
                int messageCount = conversationsCursor.getInt(CONVERSATION_MESSAGE_COUNT_COLUM);              
                long conversationId = conversationsCursor.getLong(CONVERSATION_ID_COLUM);              
                if (conversationType == Conversation.CONVERSATION_TYPE_ENGINE_FED) {
                    mNumOfDigestedConversations++;
                    if (messageCount > 1) {
                        mNonTrivialConversations.add(conversationId);
                        mNumOfAmsInNonTrivialConversations += messageCount;
                    }
                } else if (conversationType == Conversation.CONVERSATION_TYPE_STANDARD) {
                    mNumOfNonDigestedConversations++;
                } else if (conversationType == Conversation.CONVERSATION_TYPE_GROUP) {
                    // A group is counted as visible only when its display status is shown. Hidden
                    // groups are not recorded.
                    if (conversationsCursor.getInt(CONVERSATION_DISPLAY_STATUS_COLUM) 
                            == Conversation.CONVERSATION_DISPLAY_STATUS_SHOWN) {
                        mVisableGroupIds.add(conversationId);
                    }
                } else {
                    LOG.error("AnaliyzeConversationTable: Unsuported conversationType " + conversationType);
                }
                int displayType = conversationsCursor.getInt(CONVERSATION_DISPLAY_TYPE_COLUM);
                // Group rows are excluded from the view-as-original count whatever their display
                // type.
                if (conversationType != Conversation.CONVERSATION_TYPE_GROUP 
                        && displayType == Conversation.CONVERSATION_PREFERRED_DISPLAY_TYPE_VIEW_AS_ORIGINAL) {
                    mNumOfConvernsationBestDesplayAsOriginal++;
                } 
            }
            // The public counters take the set sizes, so an id seen twice counts once.
            mNumOfNonTrivialConversations = mNonTrivialConversations.size();
            mNumOfVisibleGroups = mVisableGroupIds.size();
            return true;
        }
        
        /**
         * Counts every message of the account, plus those filed under a visible group and those in
         * a non-trivial conversation. One message can add to both of the latter counts. It always
         * returns true.
         */
        private boolean analiyzeMessageTable(Cursor messagesCursor) {
            while (messagesCursor.moveToNext()) {
                mNumOfEmails++;
                long groupId = messagesCursor.getLong(MESSAGE_GROUP_CONVERSATION_ID_COLUM);
                // A group id of -1 is skipped before the set lookup.
                if (groupId != -1L && mVisableGroupIds.contains(groupId)) {
                    mNumOfEmailsInVisibleGroups++;
                }
                Long conversationId = messagesCursor.getLong(MESSAGE_CONVERSATION_ID_COLUM);
                if (conversationId != Conversation.INVALID_CONVERSATION_ID 
                        && mNonTrivialConversations.contains(conversationId)) {
                    mNumOfEmailsInNonTrivialConversations++;
                }
            }
            return true;
        }
        
        /**
         * Produces one line of comma-separated "Label:value" pairs, beginning with the account,
         * for example "AccountID:3,Num Of Digested Conversations:5,..." and so on through the
         * emails in non-trivial conversations.
         */
        public String formatReport() {
            StringBuilder sb = new StringBuilder();
            sb.append("AccountID").append(":").append(mAccountId).append(",")
            .append("Num Of Digested Conversations").append(":").append(mNumOfDigestedConversations)
            .append(",").append("Num Of Non Trivial Conversations").append(":").append(mNumOfNonTrivialConversations)
            .append(",").append("Num Of Ams In Non Trivial Conversations").append(":").append(mNumOfAmsInNonTrivialConversations)
            .append(",").append("Num Of Non Digested Conversations").append(":").append(mNumOfNonDigestedConversations)
            .append(",").append("Num Of Conversation Best Display As Original").append(":").append(mNumOfConvernsationBestDesplayAsOriginal)
            .append(",").append("Num Of Visible Groups").append(":").append(mNumOfVisibleGroups)
            .append(",").append("Num Of Emails").append(":").append(mNumOfEmails)
            .append(",").append("Num Of Emails In Visible Groups").append(":").append(mNumOfEmailsInVisibleGroups)
            .append(",").append("Num Of Emails In Non Trivial Conversations").append(":").append(mNumOfEmailsInNonTrivialConversations);

            return sb.toString();
        }
        
    }

}
