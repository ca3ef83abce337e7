package com.valvoza.booklib.provider;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.data.SyncCatalog.EmailDownloadPhase;
import com.valvoza.booklib.data.SyncCatalog.EmailFilteringPhase;
import com.valvoza.booklib.data.SyncCatalog.EmailReportingPhase;

/**
 * Contract for the booklib content provider. It holds URIs, table and column names, and row
 * objects that read and write those columns.
 */
public class BookContent {

    public static final String AUTHORITY = "com.valvoza.booklib.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final String WIPE_TABLES = "wipe";
    public static final Uri WIPE_URI = Uri.parse(CONTENT_URI + "/" + WIPE_TABLES);

    public static final String RECORD_ID = "_id";

    public interface BookAccountColumns {
        public static final String LAST_SYNCED_MAILBOX_ID = "lastSyncMailboxId";
        public static final String LAST_SYNCED_START_TIME = "lastSyncStartTime";
        public static final String LAST_SYNCED_END_TIME = "lastSyncEndTime";
    }

    public static class BookAccount extends BookContent implements BookAccountColumns {
        public static final String TABLE_NAME = "bookaccount";
        public static final Uri CONTENT_URI = Uri.parse(BookContent.CONTENT_URI + "/" + TABLE_NAME);

        /**
         * The order must match the PROJECTION_ALL_*_COLUMN indices and the read order in restore.
         * Reordering shifts every read.
         */
        public static final String[] PROJECTION_ALL = {
                RECORD_ID,
                LAST_SYNCED_MAILBOX_ID,
                LAST_SYNCED_START_TIME,
                LAST_SYNCED_END_TIME
        };

        /**
         * These are instance fields, not static, so reading them needs a BookAccount object.
         */
        public final int PROJECTION_ALL_ID_COLUMN = 0;
        public final int PROJECTION_ALL_LAST_SYNCED_MAILBOX_ID_COLUMN = 1;
        public final int PROJECTION_ALL_LAST_SYNCED_START_TIME_COLUMN = 2;
        public final int PROJECTION_ALL_LAST_SYNCED_END_TIME_COLUMN = 3;

        public long accountId;
        public long lastSyncMailboxId;
        public long lastSyncStartTime;
        public long lastSyncEndTime;

        /**
         * Reads columns 0 to 3 in sequence, so the cursor must come from PROJECTION_ALL and be
         * positioned on a row. The _id column is stored as accountId.
         */
        public void restore(Cursor cursor) {
            int cursorWalker = 0;

            accountId = cursor.getLong(cursorWalker++);
            lastSyncMailboxId = cursor.getLong(cursorWalker++);
            lastSyncStartTime = cursor.getLong(cursorWalker++);
            lastSyncEndTime = cursor.getLong(cursorWalker++);
        }
    }

    public interface BookEmailHeaderColumns {
        public static final String SERVER_ID = "serverId";
        public static final String SENDER = "senderAddress";
        public static final String SUBJECT = "subject";
        public static final String TIMESTAMP = "timestamp";
        public static final String HEADER_HASH = "headerHash";
        public static final String DOWNLOAD_PHASE = "downloadPhase";
        public static final String FILTER_PHASE = "filterPhase";
        public static final String REPORT_PHASE = "reportPhase";
        public static final String ACCOUNT_ID = "accountId";
        public static final String MAILBOX_ID = "mailboxId";
        public static final String FULL_BODY_URI = "fullbodyUri";
        public static final String FULL_BODY_SIZE = "fullbodySize";
    }


    public static class BookEmailHeader extends BookContent implements BookEmailHeaderColumns {
        public static final String TABLE_NAME = "bookemailheader";
        public static final Uri CONTENT_URI = Uri.parse(BookContent.CONTENT_URI + "/" + TABLE_NAME);

        /**
         * The order must match the ALL_PROJECTION_*_COLUMN indices and restore. The three phase
         * columns sit at 6 to 8.
         */
        public static final String[] PROJECTION_ALL = {
                RECORD_ID,
                SERVER_ID,
                SENDER,
                SUBJECT,
                TIMESTAMP,
                HEADER_HASH,
                DOWNLOAD_PHASE,
                FILTER_PHASE,
                REPORT_PHASE,
                ACCOUNT_ID,
                MAILBOX_ID,
                FULL_BODY_URI,
                FULL_BODY_SIZE
        };

        public final int ALL_PROJECTION_ID_COLUMN = 0;
        public final int ALL_PROJECTION_SERVER_ID_COLUMN = 1;
        public final int ALL_PROJECTION_SENDER_COLUMN = 2;
        public final int ALL_PROJECTION_SUBJECT_COLUMN = 3;
        public final int ALL_PROJECTION_TIMESTAMP_COLUMN = 4;
        public final int ALL_PROJECTION_HEADER_HASH_COLUMN = 5;
        public final int ALL_PROJECTION_DOWNLOAD_PHASE_COLUMN = 6;
        public final int ALL_PROJECTION_FILTER_PHASE_COLUMN = 7;
        public final int ALL_PROJECTION_REPORT_PHASE_COLUMN = 8;
        public final int ALL_PROJECTION_ACCOUNT_ID_COLUMN = 9;
        public final int ALL_PROJECTION_MAILBOX_ID_COLUMN = 10;
        public final int ALL_PROJECTION_FULL_BODY_URI_COLUMN = 11;
        public final int ALL_PROJECTION_FULL_BODY_SIZE_COLUMN = 12;

        public long id;
        public String serverId;
        public String senderAddress;
        public String subject;
        public long timestamp;
        public String headerHash;
        /**
         * A new header starts with every phase at InitialDefaultState.
         */
        public EmailDownloadPhase downloadPhase = EmailDownloadPhase.InitialDefaultState;
        public EmailFilteringPhase filterPhase = EmailFilteringPhase.InitialDefaultState;
        public EmailReportingPhase reportPhase = EmailReportingPhase.InitialDefaultState;
        public long accountId;
        public long mailboxId;
        public String fullBodyUri;
        public int fullBodySize;

        public EmailHeader getEmailHeader() {
            return new EmailHeader(id, accountId, mailboxId, serverId, senderAddress, subject, timestamp);
        }

        /**
         * The cursor must come from PROJECTION_ALL and be positioned on a row. Columns are read by
         * position, not by name.
         */
        public void restore(Cursor cursor) {
            int cursorWalker = 0;

            id = cursor.getLong(cursorWalker++);
            serverId = cursor.getString(cursorWalker++);
            senderAddress = cursor.getString(cursorWalker++);
            subject = cursor.getString(cursorWalker++);
            timestamp = cursor.getLong(cursorWalker++);
            headerHash = cursor.getString(cursorWalker++);

            int downloadPhaseInt = cursor.getInt(cursorWalker++);
            // Phases are stored as enum ordinals. A stored value outside values() throws
            // ArrayIndexOutOfBoundsException, and reordering enum constants changes the meaning of
            // existing rows.
            downloadPhase = EmailDownloadPhase.values()[downloadPhaseInt];

            int filterPhaseInt = cursor.getInt(cursorWalker++);
            filterPhase = EmailFilteringPhase.values()[filterPhaseInt];

            int reprotPhaseInt = cursor.getInt(cursorWalker++);
            reportPhase = EmailReportingPhase.values()[reprotPhaseInt];

            accountId = cursor.getLong(cursorWalker++);
            mailboxId = cursor.getLong(cursorWalker++);

            fullBodyUri = cursor.getString(cursorWalker++);
            fullBodySize = cursor.getInt(cursorWalker++);
        }

        /**
         * The _id column is AUTOINCREMENT, so stored rows have ids of 1 or more. 0 means the row
         * was never inserted.
         */
        private boolean isSaved() {
            return (id > 0);
        }


        /**
         * The id is left out, so an update never rewrites the primary key. Phases are written as
         * ordinals, matching restore.
         */
        private ContentValues toContentValues() {
            ContentValues cv = new ContentValues();

            cv.put(BookEmailHeader.SERVER_ID, serverId);
            cv.put(BookEmailHeader.SENDER, senderAddress);
            cv.put(BookEmailHeader.SUBJECT, subject);
            cv.put(BookEmailHeader.TIMESTAMP, timestamp);
            cv.put(BookEmailHeader.HEADER_HASH, headerHash);
            cv.put(BookEmailHeader.DOWNLOAD_PHASE, downloadPhase.ordinal());
            cv.put(BookEmailHeader.FILTER_PHASE, filterPhase.ordinal());
            cv.put(BookEmailHeader.REPORT_PHASE, reportPhase.ordinal());
            cv.put(BookEmailHeader.ACCOUNT_ID, accountId);
            cv.put(BookEmailHeader.MAILBOX_ID, mailboxId);
            cv.put(BookEmailHeader.FULL_BODY_URI, fullBodyUri);
            cv.put(BookEmailHeader.FULL_BODY_SIZE, fullBodySize);

            return cv;
        }

        /**
         * Throws IllegalStateException for an unsaved header. Otherwise it targets a single row,
         * e.g. id 42 gives ".../bookemailheader/42".
         */
        public ContentProviderOperation updateOps() {
            if (!isSaved())
                throw new IllegalStateException("The item can't be updated because it isn't in DB");

            return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CONTENT_URI, id))
                    .withValues(toContentValues())
                    .build();
        }
    }
}
