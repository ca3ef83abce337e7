package com.valvoza.email.engine.database.connection;

import android.content.Context;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class EngineDatabaseUtil {
    private static Logger LOG = Logger.getLogger(EngineDatabaseUtil.class);
    /**
     * Deletes every app database whose name starts with "valvoza.db". The version is only logged.
     * A failed delete is logged, not retried or thrown.
     */
    public static void removeAllEngineDbs(Context context, String version)
    {
        if (LOG.isInfoEnabled()) LOG.info("removeAllEngineDbs() - remove all engine Dbs since there is new Engine version :" + version);
        String[] datbaseList = context.databaseList();

        for(String dbName : datbaseList)
        {
            if(dbName.startsWith("valvoza.db"))
            {
                boolean isRemoved = context.deleteDatabase(dbName);
                LogMF.info(LOG,"removeAllEngineDbs() - try to remove the database :{0} , isremoved :{1}", dbName, isRemoved);
            }
        }

    }
}
