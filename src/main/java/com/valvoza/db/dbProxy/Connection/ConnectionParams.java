/*
 * Holds the two settings needed to open a DB connection: the factory that builds the connection
 * source and the base DB URL. Both start as null, and the accessors here only store and return
 * them.
 */
package com.valvoza.db.dbProxy.Connection;

import org.apache.log4j.Logger;

/**
 * Parameters of the connection to the DB.
 *
 */
public class ConnectionParams {
    private static final Logger logger = Logger.getLogger(ConnectionParams.class);
    IConnectionSourceFactory connectionSourceFactory;
    String basicDBUrl;

    public IConnectionSourceFactory getConnectionSourceFactory() {
        return connectionSourceFactory;
    }

    public void setConnectionSourceFactory(IConnectionSourceFactory connectionSourceFactory) {
        this.connectionSourceFactory = connectionSourceFactory;
    }

    public String getBasicDBUrl() {
        return basicDBUrl;
    }

    public void setBasicDBUrl(String basicDBUrl) {
        this.basicDBUrl = basicDBUrl;
    }
}
