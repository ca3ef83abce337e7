/*
 * Builds ORMLite JDBC connection sources from a URL plus the username and password stored through
 * the setters, which stay null until set.
 */
package com.valvoza.db.dbProxy.Connection;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementation for {@link IConnectionSourceFactory} for DB connection using JDBC.
 *
 */
public class JDBCConnectionSourceFactory implements IConnectionSourceFactory {
    private static final Logger logger = Logger.getLogger(JDBCConnectionSourceFactory.class);
    String username;
    String password;

    @Override
    public ConnectionSource getConnectionSource(String databaseUrl) throws SQLException {
        // A null or empty URL yields null rather than an exception, so callers must check the
        // result.
        if (StringUtils.isEmpty(databaseUrl)) {
            return null;
        }
        // Create and initialize a JDBC connection source for the given URL
        JdbcConnectionSource connectionSource = new JdbcConnectionSource(databaseUrl, username,
                password);

        // The source is initialized before it is handed out, so callers get one that is ready to
        // use.
        connectionSource.initialize();
        return connectionSource;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setPassword(final String password) {
        this.password = password;
    }
}
