/*
 * Opens the engine's SQLite database through ORMLite at a fixed schema version, with table
 * settings read from a raw config resource. Creating the database only sets a flag. On the later
 * onOpen of that same helper, the flag turns off locking and turns on write-ahead logging, so a
 * database that already existed keeps its default settings. An upgrade only writes a log line.
 */
package com.valvoza.engine.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.valvoza.engine.R;

import org.apache.log4j.Logger;

public class EngineDatebaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade for any database stored at a lower
     * version, and that call leaves the existing tables as they are.
     */
    private static final int DATABASE_VERSION = 896;
    private static Logger LOG = Logger.getLogger(EngineDatebaseHelper.class);
    /**
     * Only onCreate sets this and only onOpen reads it; it stays false when the database file
     * already existed before this helper opened it.
     */
    private volatile boolean m_isDatabaseCreate = false;


    /**
     * @param p_context
     * @param p_databaseName
     */
    public EngineDatebaseHelper(Context p_context, String p_databaseName) {
        super(p_context, p_databaseName, null, DATABASE_VERSION, R.raw.ormlite_config);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Constructor");
        }
    }


    @Override
    public void onCreate(SQLiteDatabase p_database, ConnectionSource p_connectionSource) {
        LOG.debug("onCreate , isOpnen=" + p_database.isOpen());
        m_isDatabaseCreate = true;
    }


    /**
     * Only logs the upgrade; no tables are changed.
     *
     * @param p_database
     * @param p_connectionSource
     * @param p_oldVersion
     * @param p_newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase p_database, ConnectionSource p_connectionSource, int p_oldVersion,
                          int p_newVersion) {
        try {
            LOG.debug("onUpgrade() - data base being upgrade");
            return;
        } catch (Exception e) {
            LOG.error("Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }


    @Override
    public void onOpen(SQLiteDatabase p_database) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("onOpen()");
        }

        // SQLiteOpenHelper calls onCreate before onOpen on the same open, so this branch runs only
        // on the open that created the file.
        if (m_isDatabaseCreate) {
            p_database.setLockingEnabled(false);
            LOG.debug("onOpen() - set locking false on data base.");
            boolean enableWriteAheadLoggingResult = p_database.enableWriteAheadLogging();
            LOG.debug("onOpen() - enable write-ahead logging =" + enableWriteAheadLoggingResult);
        } 
    }

}
