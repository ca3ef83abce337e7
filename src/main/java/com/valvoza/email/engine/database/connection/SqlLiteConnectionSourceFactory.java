/*
 * Supplies ORMLite connection sources and keeps one EngineDatebaseHelper per database URL, so
 * repeated requests for the same URL share one helper. getConnectionSource creates a helper on
 * first use, under a lock on the map. release closes every cached helper and empties the map, so
 * the next request builds new helpers.
 */
package com.valvoza.email.engine.database.connection;

import android.content.Context;

import com.j256.ormlite.support.ConnectionSource;
import com.valvoza.db.dbProxy.Connection.IConnectionSourceFactory;
import com.valvoza.engine.helper.EngineDatebaseHelper;

import java.sql.SQLException;
import java.util.Hashtable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SqlLiteConnectionSourceFactory implements IConnectionSourceFactory {
    	
    private static Logger LOG = Logger.getLogger(SqlLiteConnectionSourceFactory.class);
    private Context m_context;
    
    //keeps one DatabaseHelper per url
    private  Hashtable<String,EngineDatebaseHelper> m_databaseHelpers = new Hashtable<String,EngineDatebaseHelper>();

    
	String _username;
	String _password;
	public static final String ENGINE_DATABASE_VERSION = "1.0.2";

    public SqlLiteConnectionSourceFactory(Context context)
    {
        LOG.debug("SqlLiteConnectionSourceF  actory() - create factory");
        m_context = context;
    }

	@Override
	public ConnectionSource getConnectionSource(String databaseUrl)  throws SQLException
	{
        // A null or empty URL returns null instead of throwing, so callers must handle a null
        // source.
        if(StringUtils.isEmpty(databaseUrl))
        {
            return null;
        }

        String threadName = Thread.currentThread().getName();
        LOG.debug("getConnectionSource() - from thread :" + threadName  +" databaseUrl=" + databaseUrl) ;
        EngineDatebaseHelper helper;
        // The lock makes the lookup and the insert one step, so two threads asking for a new URL
        // cannot both create a helper.
        synchronized (m_databaseHelpers)
        {
        helper  = m_databaseHelpers.get(databaseUrl);
        if(helper == null)
        {
            helper = new EngineDatebaseHelper(m_context,databaseUrl);
            m_databaseHelpers.put(databaseUrl,helper);
            LOG.debug("getConnectionSource() - create Data base helper for url =" + databaseUrl);
        }
        else
        {
            LOG.debug("getConnectionSource() - get exist connection helper for url =" +databaseUrl);
        }
        }

        // The connection source is fetched outside the lock, from the helper cached for this URL.
        return helper.getConnectionSource();
	}

    public void release()
    {
        LOG.debug("release()");
        for(String helperKey : m_databaseHelpers.keySet())
        {
            EngineDatebaseHelper helper = m_databaseHelpers.get(helperKey);
            LOG.debug("release() db helper for = " + helper.getDatabaseName());
            helper.close();
        }

        // After clearing, a later getConnectionSource call creates a fresh helper for the URL.
        m_databaseHelpers.clear();
    }
	
}
