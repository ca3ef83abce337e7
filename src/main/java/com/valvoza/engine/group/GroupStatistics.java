/*
 * Keeps per-account, per-group message counters and stores them as rows of the statistics table
 * through the ContentResolver. An object is filled either by the three-argument constructor, as a
 * new unsaved group with zero counts, or by restore from a cursor read with CONTENT_PROJECTION.
 * updateStatistics changes the counters only in memory, and save writes them, inserting on the
 * first call and updating the same row afterward. Lookups match on group hash plus account id.
 * getOrCreateGroupStatistics combines that lookup with an immediate insert when no row exists.
 */
package com.valvoza.engine.group;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valvoza.emailcommon.provider.EmailContent;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GroupStatistics {
    /**
     * Sentinel id meaning no row exists yet; isSaved compares mId against it, and save replaces it
     * with the inserted row id.
     */
    public static final int NOT_SAVED = -1;
    private static final Logger LOG = Logger.getLogger(GroupStatistics.class);
    public static final String TABLE_NAME = "statistics";

    public static final String AUTHORITY = "com.valvoza.email.provider";
    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/statistics");

    /**
     * Projection of all statistics columns, in the order of the CONTENT_*_COLUMN indexes.
     */
    public static final String[] CONTENT_PROJECTION = new String[] {
        StatisticsColumns.ID,
        StatisticsColumns.ACCOUNT_ID,
        StatisticsColumns.GROUP_TYPE,
        StatisticsColumns.GROUP_HASH,
        StatisticsColumns.GROUP_TOTAL_EMAIL,
        StatisticsColumns.GROUP_TOO_BIG_EMAIL_COUNT,
        StatisticsColumns.GROUP_IGNORE_EMAIL_COUNT,
        StatisticsColumns.GROUP_COMPLEX_EMAIL_COUNT,
        StatisticsColumns.GROUP_SENT_EMAIL_COUNT,
        StatisticsColumns.GROUP_CONVERSATION_COUNT
    };

    /**
     * Indexes into CONTENT_PROJECTION; they must stay in the same order as that array, because
     * restore reads each column by these positions.
     */
    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_ACCOUNT_ID_COLUMN = 1;
    public static final int CONTENT_GROUP_TYPE_COLUMN = 2;
    public static final int CONTENT_GROUP_HASH_COLUMN = 3;
    public static final int CONTENT_GROUP_TOTAL_EMAIL_COLUMN = 4;
    public static final int CONTENT_GROUP_TOO_BIG_EMAIL_COUNT_COLUMN = 5;
    public static final int CONTENT_GROUP_IGNORE_EMAIL_COUNT_COLUMN = 6;
    public static final int CONTENT_GROUP_COMPLEX_EMAIL_COUNT_COLUMN = 7;
    public static final int CONTENT_GROUP_SENT_EMAIL_COUNT_COLUMN = 8;
    public static final int CONTENT_GROUP_CONVERSATION_COUNT_COLUMN = 9;

    /**
     * Starts as NOT_SAVED so a new object is inserted on its first save; restore and save set it
     * to the real row id.
     */
    public long mId = NOT_SAVED;
    public Uri mBaseUri = CONTENT_URI;
    public long mAccountId;
    public GroupType mGroupType;
    public String mGroupHash;
    public int mTotalCount;
    public int mTooBigCount;
    public int mIgnoreCount;
    public int mComplexCount;
    public int mSentCount;
    public int mConversationCount;

    public interface StatisticsColumns {
        public static final String ID = "_id";
        public static final String ACCOUNT_ID = "accountId";

        public static final String GROUP_TYPE = "groupType";
        public static final String GROUP_HASH = "groupHash";

        public static final String GROUP_TOTAL_EMAIL = "totalCount";
        public static final String GROUP_TOO_BIG_EMAIL_COUNT = "tooBigCount";
        public static final String GROUP_IGNORE_EMAIL_COUNT = "ignoreCount";
        public static final String GROUP_COMPLEX_EMAIL_COUNT = "complexCount";
        public static final String GROUP_SENT_EMAIL_COUNT = "sentCount";
        public static final String GROUP_CONVERSATION_COUNT = "conversationCount";
    }

    /**
     * Selects the single row for a group in an account; the arguments must be given as hash first,
     * then account id, as restoreWithGroupHash passes them.
     */
    private static final String SELECTION_GROUP_HASH = StatisticsColumns.GROUP_HASH
            + "=? AND " + StatisticsColumns.ACCOUNT_ID + "=?";

    private static final String SELECTION_GROUP_ALL_IN_ACCOUNT = StatisticsColumns.ACCOUNT_ID + "=?";

    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    public GroupStatistics() {

    }

    public GroupStatistics(long accountId, GroupType groupType, String groupHash) {
        mAccountId = accountId;
        mGroupType = groupType;
        mGroupHash = groupHash;
        mTotalCount = 0;
        mTooBigCount = 0;
        mIgnoreCount = 0;
        mComplexCount = 0;
        mSentCount = 0;
        mConversationCount = 0;
    }

    /**
     * Builds the row for insert or update; the _id column is left out, so the id comes only from
     * the Uri returned on insert, or from getUri on update.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put(StatisticsColumns.ACCOUNT_ID, mAccountId);
        // The group type is stored as its enum ordinal and read back by restore through
        // GroupType.values(), so reordering GroupType changes the meaning of stored rows.
        values.put(StatisticsColumns.GROUP_TYPE, mGroupType.ordinal());

        values.put(StatisticsColumns.GROUP_TOTAL_EMAIL, mTotalCount);
        values.put(StatisticsColumns.GROUP_TOO_BIG_EMAIL_COUNT, mTooBigCount);
        values.put(StatisticsColumns.GROUP_IGNORE_EMAIL_COUNT, mIgnoreCount);
        values.put(StatisticsColumns.GROUP_COMPLEX_EMAIL_COUNT, mComplexCount);
        values.put(StatisticsColumns.GROUP_SENT_EMAIL_COUNT, mSentCount);
        values.put(StatisticsColumns.GROUP_CONVERSATION_COUNT, mConversationCount);

        values.put(StatisticsColumns.GROUP_HASH, mGroupHash);

        return values;
    }

    /**
     * Inserts when mId is NOT_SAVED and updates the existing row otherwise; either way it returns
     * the row's Uri.
     */
    public Uri save(Context context) {
        Uri res;
        if (isSaved()) {
            update(context, toContentValues());
            res = getUri();
        } else {
            // After the insert, the second path segment of the returned Uri is parsed as the new
            // id, e.g. segments statistics and 42 give mId 42; a Uri of another shape would make
            // get or parseLong throw.
            res = context.getContentResolver().insert(mBaseUri, toContentValues());
            // Set our Id from the id in the returned Uri
            mId = Long.parseLong(res.getPathSegments().get(1));
        }

        return res;
    }

    public int update(Context context, ContentValues contentValues) {
        int res;
        if (!isSaved()) {
            // Updates need the row id in the Uri, so an object that was never saved or restored is
            // refused here.
            throw new UnsupportedOperationException();
        } else {
            res = context.getContentResolver().update(getUri(), contentValues, null, null);
        }
        return res;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(mBaseUri, mId);
    }

    /**
     * Fills this object from the current row of the cursor.
     * @param c cursor positioned on a row read with CONTENT_PROJECTION
     */
    public void restore(Cursor c) {
        // Resets the base Uri so that later save and update calls target the statistics table,
        // whatever mBaseUri held before.
        mBaseUri = CONTENT_URI;
        mId = c.getLong(CONTENT_ID_COLUMN);
        mAccountId = c.getLong(CONTENT_ACCOUNT_ID_COLUMN);
        mGroupType = GroupType.values()[c.getInt(CONTENT_GROUP_TYPE_COLUMN)];
        mGroupHash = c.getString(CONTENT_GROUP_HASH_COLUMN);
        mTotalCount = c.getInt(CONTENT_GROUP_TOTAL_EMAIL_COLUMN);
        mTooBigCount = c.getInt(CONTENT_GROUP_TOO_BIG_EMAIL_COUNT_COLUMN);
        mIgnoreCount = c.getInt(CONTENT_GROUP_IGNORE_EMAIL_COUNT_COLUMN);
        mComplexCount = c.getInt(CONTENT_GROUP_COMPLEX_EMAIL_COUNT_COLUMN);
        mSentCount = c.getInt(CONTENT_GROUP_SENT_EMAIL_COUNT_COLUMN);
        mConversationCount = c.getInt(CONTENT_GROUP_CONVERSATION_COUNT_COLUMN);
    }

    /**
     * Restore a GroupStatistics from the database, given its group hash and account
     * @param context
     * @param aAccountId
     * @param aGroupHash
     * @return the instantiated GroupStatistics or null if non exists
     */
    public static GroupStatistics restoreWithGroupHash(Context context, long aAccountId, String aGroupHash) {
        try {
            Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    SELECTION_GROUP_HASH, new String[] {aGroupHash, String.valueOf(aAccountId)}, null);

            // A null cursor and a query with no matching row both give null, which
            // getOrCreateGroupStatistics treats as a missing group.
            if (c == null) return null;
            try {
                if (c.moveToFirst()) {
                    GroupStatistics content = new GroupStatistics();
                    content.restore(c);
                    return content;
                }
                return null;
            } finally {
                c.close();
            }

        } catch (Exception e) {
            // Any failure in the query or in restore is logged and becomes a null result instead
            // of propagating.
            LOG.error("restoreWithGroupHash() - restore fail!!", e);
        }

        return null;
    }

    /**
     * Returns every statistics row of the account as objects, or null when the cursor is null, no
     * row matches, or the query throws; callers get null rather than an empty list.
     */
    public static ArrayList<GroupStatistics> getAllStatisticsByAccount(Context context,
            long accountId) {
        try {
            Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    SELECTION_GROUP_ALL_IN_ACCOUNT, new String[] {String.valueOf(accountId)}, null);

            if (c == null) {
                return null;
            } else {
                // Sized from the cursor count so the list does not grow while rows are added.
                ArrayList<GroupStatistics> statistics = new ArrayList<GroupStatistics>(c.getCount());
                try {
                    if (c.moveToFirst()) {
                        while (true) {
                            GroupStatistics content = new GroupStatistics();
                            content.restore(c);
                            statistics.add(content);
                            if (!c.moveToNext()) {
                                break;
                            }
                        }
                    } else {
                        return null;
                    }
                } finally {
                    c.close();
                }
                return statistics;
            }

        } catch (Exception e) {
            LOG.error("restoreWithGroupHash() - restore fail!!", e);
        }

        return null;
    }

    /**
     * Looks the group up by hash and account; if none is found, it inserts a zero-count row at
     * once, so the returned object is saved and later saves update that row. groupType is used
     * only when creating.
     */
    public static GroupStatistics getOrCreateGroupStatistics(Context context, String groupHash,
            long accountId, GroupType groupType) {
        GroupStatistics result = restoreWithGroupHash(context, accountId, groupHash);
        if (result == null) {
            result = new GroupStatistics(accountId, groupType, groupHash);
            result.save(context);
        }
        return result;
    }

    /**
     * Counts one message in memory: each known characteristic bumps its own counter and the total,
     * e.g. ComplexMessage then SimpleMessage leaves mComplexCount at 1 and mTotalCount at 2.
     * Nothing is written until save is called.
     */
    public void updateStatistics(MessageCharacteristic messageCharacteristic) {
        switch (messageCharacteristic) {
            case MessageTooBig:
                mTooBigCount++;
                break;
            case IgnoredMessage:
                mIgnoreCount++;
                break;
            case ComplexMessage:
                mComplexCount++;
                break;
            case SimpleMessage:
                // No update needed.
                break;
            case MessageInConversation:
                mConversationCount++;
                break;
            case SentMessage:
                mSentCount++;
                break;
            // Unknown values return early, so they are not added to mTotalCount either.
            default:
                LOG.error("Ignoring Unknown MessageCharacteristic Type: "
                        + messageCharacteristic);
                return;
        }

        mTotalCount++;
    }
}
