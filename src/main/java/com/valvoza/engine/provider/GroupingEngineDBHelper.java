/*
 * Provides the grouping engine's SQLite database through Android's SQLiteOpenHelper. The framework
 * calls onCreate when no database file exists yet, and that builds the one statistics table. It
 * calls onUpgrade when the stored version is lower than DATABASE_VERSION, and that only logs the
 * two versions.
 */
package com.valvoza.engine.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This is the sqlite database used with the grouping engine.
 */
public final class GroupingEngineDBHelper extends SQLiteOpenHelper{

	private static final Logger LOG = Logger.getLogger(GroupingEngineDBHelper.class);

	// This class handles database creation and update
	public static final String DATABASE_NAME = "EmailGrouping.db";

	/**
	 * Existing databases are compared against this number, so raising it makes the framework call
	 * onUpgrade on them instead of onCreate.
	 */
	private static final int DATABASE_VERSION = 1;

	public GroupingEngineDBHelper(Context context) {
		super(context,DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogMF.info(LOG,"onCreate() - Grouping engine database created. version :{0}",DATABASE_VERSION);
		createStatisticsTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
		LogMF.info(LOG,"onUpgrade() - Grouping engine database updated. new version:{0} , old version:{1}",newVersion,oldVersion);

		

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
	}


	/*
	 * Here we create the tables we need
	 */
	private static void createStatisticsTable(SQLiteDatabase db) {
		LogMF.debug(LOG, "createStatisticsTable() - create the statistics table", null);
		// The leading space separates the table name from the parenthesis, giving "create table
		// statistics (_id integer primary key autoincrement, accountId integer, ...
		// conversationCount integer);".
		StringBuilder str = new StringBuilder(100).append(" (").append("_id")
				.append(" integer primary key autoincrement, ").append("accountId")
				.append(" integer, ").append("groupType").append(" integer, ")
				.append("groupHash").append(" text, ").append("totalCount")
				.append(" integer, ").append("tooBigCount").append(" integer, ")
				.append("ignoreCount").append(" integer, ")
				.append("complexCount").append(" integer, ")
				.append("sentCount").append(" integer, ")
				.append("conversationCount").append(" integer")
				.append(");");
		db.execSQL("create table statistics" + str);

	}


}
