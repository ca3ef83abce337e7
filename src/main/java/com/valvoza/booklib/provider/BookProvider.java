/*
 * Exposes three SQLite tables through a content provider, sending each URI through a static
 * UriMatcher whose codes carry the table index in their upper bits, so getTableName finds the
 * table by shifting the code right by BASE_SHIFT. Query, update and delete on an item URI fold its
 * numeric last path segment into the selection via whereWithId, while insert accepts only the two
 * collection URIs. Insert, update and delete notify the content resolver for the given URI, and
 * insert also notifies the new row's URI. The "wipe" URI is served only by query, where it empties
 * every other table and returns null. All database access goes through mDbHelper, which onCreate
 * builds and shutdown closes.
 */
package com.valvoza.booklib.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

public class BookProvider extends ContentProvider {


    /**
     * Order matters: a table's position equals its match code shifted right by BASE_SHIFT, so
     * account codes map to index 0, email-header codes to 1 and the wipe code to 2.
     */
    private static final String[] TABLE_NAMES = { "bookaccount", "bookemailheader",
        "wipe" };

    // Of the form: content://com.valvoza.booklib.provider/
    /* package */static final String AUTHORITY = "com.valvoza.booklib.provider";
    /**
     * MIME subtype for account URIs returned by getType; email-header types use their own literal
     * string instead.
     */
    private static final String AUTHORITY_SPECIFIC_STRING = "com.valvoza.booklib.bookaccount";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int BASE_SHIFT = 12; // 12 bits to the base type: 0, 0x1000, 0x2000, etc.

    // UriMatcher codes
    private static final int ACCOUNT_BASE = 0;
    private static final int ACCOUNT = ACCOUNT_BASE;
    private static final int ACCOUNT_ID = ACCOUNT_BASE + 1;

    private static final int EMAIL_HEADER_BASE = 1 << BASE_SHIFT;
    private static final int EMAIL_HEADER = EMAIL_HEADER_BASE;
    /**
     * Example: EMAIL_HEADER_ID is (1 << 12) + 1 = 4097, and 4097 >> 12 = 1 selects
     * "bookemailheader" in getTableName.
     */
    private static final int EMAIL_HEADER_ID = EMAIL_HEADER_BASE + 1;

    /**
     * Wipe has a base code only; no item variant is registered for it.
     */
    private static final int EMAIL_WIPE_BASE = 2 << BASE_SHIFT;

    static {
        // Account
        sUriMatcher.addURI(AUTHORITY, "bookaccount", ACCOUNT);
        sUriMatcher.addURI(AUTHORITY, "bookaccount/#", ACCOUNT_ID);

        sUriMatcher.addURI(AUTHORITY, "bookemailheader", EMAIL_HEADER);
        sUriMatcher.addURI(AUTHORITY, "bookemailheader/#", EMAIL_HEADER_ID);

        // Wipe
        sUriMatcher.addURI(AUTHORITY, "wipe", EMAIL_WIPE_BASE);
    }
    
    /**
     * Set in onCreate and cleared by shutdown; both database accessors dereference it, so no
     * database call may follow shutdown.
     */
    private BookDBHelper mDbHelper;


    @Override
    public boolean onCreate() {
        mDbHelper = new BookDBHelper(getContext()) ;
        return true;
    }

    /**
     * Wraps the inherited per-operation dispatch in one transaction, so the batch commits only if
     * every operation returns without throwing; an exception skips setTransactionSuccessful and
     * endTransaction rolls the whole batch back.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getReadableDb();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = getReadableDb();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Generate the body of the query.
        int match = sUriMatcher.match(uri);
        // Item codes narrow the selection to the row id, the wipe code is a side effect that
        // returns no cursor, and collection codes fall through with the caller's selection
        // unchanged.
        switch (match) {
            case ACCOUNT_ID:
            case EMAIL_HEADER_ID:
                selection = whereWithId(uri.getLastPathSegment(), selection);
                break;
            case EMAIL_WIPE_BASE:
                wipeAll();
                return null;
        }
        String table = getTableName(match);
        qb.setTables(table);

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        if (c != null) {
            // Ties the cursor to this URI so observers of it hear the notifyChange calls made by
            // insert, update and delete.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    /**
     * Deletes every row of each table except the "wipe" entry, which names a URI route rather than
     * a table; a null where clause makes delete remove all rows.
     */
    private void wipeAll() {
        SQLiteDatabase db = getWritableDb();
        for (String tableName : TABLE_NAMES) {
            if (!tableName.equals("wipe")) {
                db.delete(tableName, null, null);
            }
        }
    }

    /**
     * Collection URIs get dir types and item URIs get item types; any other match, including wipe
     * and unmatched URIs, throws.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case ACCOUNT:
                return "vnd.android.cursor.dir/" + AUTHORITY_SPECIFIC_STRING;
            case ACCOUNT_ID:
                return "vnd.android.cursor.item/" + AUTHORITY_SPECIFIC_STRING;
            case EMAIL_HEADER:
                return "vnd.android.cursor.dir/" + "com.valvoza.booklib.emailheader";
            case EMAIL_HEADER_ID:
                return "vnd.android.cursor.item/" + "com.valvoza.booklib.emailheader";
        }
        throw new IllegalStateException("Unknown Uri: " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = getWritableDb();
        int match = getMatch(uri);
        long id;
        String table = getTableName(match);
        switch (match) {
            case ACCOUNT:
                // CONFLICT_REPLACE makes an account insert that collides with an existing unique
                // key replace that row instead of failing.
                id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case EMAIL_HEADER:
                // Plain insert returns -1 on conflict or error, which getUriForId turns into an
                // SQLException.
                id = db.insert(table, null, values);
                break;
            default:
                throw new IllegalStateException("Unknown Uri: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return getUriForId(id, uri);
    }

    /**
     * Item URIs restrict the delete to their id; collection URIs use the caller's selection as
     * given, so a null selection deletes every row of the table.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDb();
        int match = getMatch(uri);
        switch (match) {
            case ACCOUNT_ID:
            case EMAIL_HEADER_ID:
                selection = whereWithId(uri.getLastPathSegment(), selection);
                break;
            case EMAIL_WIPE_BASE:
                // Wipe is reachable only through query; unmatched URIs were already rejected by
                // getMatch.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        String table = getTableName(match);
        int result = db.delete(table, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * Follows the same id folding and wipe rejection as delete, then returns the number of rows
     * changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDb();
        int match = getMatch(uri);
        switch (match) {
            case ACCOUNT_ID:
            case EMAIL_HEADER_ID:
                selection = whereWithId(uri.getLastPathSegment(), selection);
                break;
            case EMAIL_WIPE_BASE:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        String table = getTableName(match);
        int result = db.update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public void shutdown() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    /**
     * UriMatcher returns NO_MATCH (-1) for unknown URIs; rejecting negatives here keeps
     * getTableName from indexing with a negative value.
     */
    private int getMatch(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return match;
    }

    private String getTableName(int match) {
        return TABLE_NAMES[match >> BASE_SHIFT];
    }

    /**
     * Builds "_id=<id>" and, when a caller selection exists, appends it in parentheses so its own
     * OR terms stay inside the id filter; e.g. id "7" with selection "a=1 OR b=2" gives "_id=7 AND
     * (a=1 OR b=2)".
     */
    private String whereWithId(String id, String selection) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("_id");
        sb.append("=");
        sb.append(id);
        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * Any id of 0 or less, including the -1 that SQLiteDatabase insert methods return on failure,
     * is reported as an SQLException instead of a URI.
     */
    private Uri getUriForId(long id, Uri uri) {
        if (id > 0) {
            Uri resultUri = ContentUris.withAppendedId(uri, id);
            // Notify with the path for the specific item (e.g. .../bookaccount/1)
            getContext().getContentResolver().notifyChange(resultUri, null);
            return resultUri;
        }
        throw new SQLException("Problem while inserting into uri: " + uri);
    }

    /**
     * Both accessors synchronize on the provider instance, so only one thread at a time asks the
     * helper for a database.
     */
    private synchronized SQLiteDatabase getWritableDb() {
        return mDbHelper.getWritableDatabase();
    }
    
    private synchronized SQLiteDatabase getReadableDb() {
        return mDbHelper.getReadableDatabase();
    }


}
