package com.valvoza.email.engine.database;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.valvoza.engine.db.DbTables;

/**
 * Writes the ORMLite config file for the engine database tables.
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * Standalone entry point. Rerun it after the table classes change so the config file matches
     * them.
     */
    public static void main(String[] args) throws Exception
    {
        writeConfigFile("ormlite_config.txt", DbTables.getTablesClasses());
    }

}
