package com.valvoza.booklib.provider;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the SQLite schema behind BookContent. Column names come from BookContent, so renames
 * there change the schema too.
 */
public class BookDBHelper extends SQLiteOpenHelper {

    private static String DBNAME = "Book";
    /**
     * Changing this makes SQLiteOpenHelper call onUpgrade on existing databases instead of
     * onCreate.
     */
    private static final int DB_VERSION = 1;

    public BookDBHelper(Context context){
        super(context, DBNAME,null,DB_VERSION);
    }

    public BookDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    public BookDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Runs once, only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The _id here is a plain integer primary key, not autoincrement. BookAccount.restore
        // reads it as accountId.
        String createAccountTable = "create table " + BookContent.BookAccount.TABLE_NAME + " ("
                + BookContent.RECORD_ID + " integer primary key, "
                + BookContent.BookAccount.LAST_SYNCED_MAILBOX_ID + " integer, "
                + BookContent.BookAccount.LAST_SYNCED_START_TIME + " integer, "
                + BookContent.BookAccount.LAST_SYNCED_END_TIME + " integer)";

        // unique(accountId, mailboxId, serverId) rejects a second header with the same server id
        // in the same mailbox. AUTOINCREMENT keeps ids from being reused after deletes.
        String createEmailHeaderTable = "create table " + BookContent.BookEmailHeader.TABLE_NAME + " ("
                + BookContent.RECORD_ID + " integer primary key autoincrement, "
                + BookContent.BookEmailHeader.SERVER_ID + " text not null, "
                + BookContent.BookEmailHeader.SENDER + " text, "
                + BookContent.BookEmailHeader.SUBJECT + " text, "
                + BookContent.BookEmailHeader.TIMESTAMP + " integer, "
                + BookContent.BookEmailHeader.HEADER_HASH + " text, "
                + BookContent.BookEmailHeader.DOWNLOAD_PHASE + " integer not null, "
                + BookContent.BookEmailHeader.FILTER_PHASE + " integer not null, "
                + BookContent.BookEmailHeader.REPORT_PHASE + " integer not null, "
                + BookContent.BookEmailHeader.ACCOUNT_ID + " integer not null, "
                + BookContent.BookEmailHeader.MAILBOX_ID + " integer not null, "
                + BookContent.BookEmailHeader.FULL_BODY_URI + " text, "
                + BookContent.BookEmailHeader.FULL_BODY_SIZE + " integer, "
                + "unique(" + BookContent.BookEmailHeader.ACCOUNT_ID + ", "
                + BookContent.BookEmailHeader.MAILBOX_ID + ", "
                + BookContent.BookEmailHeader.SERVER_ID + ")"
                + ")";

        // The two tables are independent, so their creation order does not matter.
        db.execSQL(createAccountTable);
        db.execSQL(createEmailHeaderTable);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
