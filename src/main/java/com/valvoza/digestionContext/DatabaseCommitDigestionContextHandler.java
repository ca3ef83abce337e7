/*
 * Commits the DB proxy's pending DAO changes when a digestion context finishes and discards them
 * when it is canceled. The proxy and the transaction manager are both taken from the configuration
 * at construction time, not from the finish argument.
 */
package com.valvoza.digestionContext;

import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.utils.CurrentTransactionManager;

import org.apache.log4j.Logger;

/**
 * commit the changes of the dao set on finish, clear them on cancel
 */
public class DatabaseCommitDigestionContextHandler implements IDigestionContextHandler
{
    private static final Logger logger = Logger.getLogger(DatabaseCommitDigestionContextHandler.class);

    private IInternalDBProxy dbProxy;
    private CurrentTransactionManager transactionManager;

    public DatabaseCommitDigestionContextHandler(DigestionContextConfiguration configuration)
    {
        dbProxy = configuration.getDBProxy();
        transactionManager = configuration.getTransactionManager();
    }

    @Override
    public void finishDigestion(DigestionContextConfiguration configuration)
    {
        // The transaction manager may be null; it is checked on both sides of the commit, and the
        // commit still receives it even when it is null.
        if (transactionManager != null)
        {
            transactionManager.stopIfNeeded();
        }
        dbProxy.commitChangesToDaoSet(transactionManager);

        if (transactionManager != null)
        {
            transactionManager.stopIfNeeded();
        }
        dbProxy = null;
        transactionManager = null;
    }

    @Override
    public void markObjectForPostProcessing(Object obj)
    {

    }

    @Override
    public void cancelDigestion()
    {
        // A null proxy means finish or cancel has already run, so a second cancel does nothing.
        if (dbProxy == null)
        {
            return;
        }
        dbProxy.clearChangesFromDaoSet();
        dbProxy = null;
    }

    @Override
    public String getName()
    {
        return "DatabaseCommitDigestionContextHandler";
    }

}
