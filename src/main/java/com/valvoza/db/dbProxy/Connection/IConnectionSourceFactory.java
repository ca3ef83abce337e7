package com.valvoza.db.dbProxy.Connection;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Interface for creating a connection source for the Db proxy.
 */
public interface IConnectionSourceFactory {
    /**
     * Creates a connection source for the given DB.
     * @param dbUrl The URL of the DB.
     * @return {@link com.j256.ormlite.support.ConnectionSource} to use.
     **/
    public ConnectionSource getConnectionSource(String dbUrl) throws SQLException;
}
