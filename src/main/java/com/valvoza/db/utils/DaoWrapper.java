package com.valvoza.db.utils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.db.dbProxy.DaoHandlerType;
import com.valvoza.db.dbProxy.DeferredDaoHandler;
import com.valvoza.db.dbProxy.IDBDaoHandler;
import com.valvoza.db.dbProxy.PersistedDaoHandler;
import com.valvoza.db.dbProxy.ReadOnlyDaoHandler;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * This gets a class type and a DaoHandler type, and is able to generate the relevant DaoHandler for it on a given connection source.
 *
 * @param <T> the data model element type
 */
public class DaoWrapper<T extends IDataModelElement>
{
	private final static Logger logger = Logger.getLogger(DaoWrapper.class);
    private final Class<T> classType;
    private final DaoHandlerType daoHandlerType;

    public DaoWrapper(Class<T> clazz, String daoHandlerType)
    {
	    this.classType = clazz;
	    // The handler type string is resolved once, here; every handler created later uses this
	    // same type.
	    this.daoHandlerType = DaoHandlerType.fromString(daoHandlerType);
    }

    /**
     * Creates a Dao for the class type on the given connection source and wraps it in a handler of the configured type.
     * @param connectionSource
     * @return the handler, or null for an unsupported handler type
     * @throws SQLException
     */
    public IDBDaoHandler<T> createDaoHandlerForConnection(ConnectionSource connectionSource) throws SQLException
    {
        logger.info("create new Dao ,connectionSource=" + connectionSource + " for class=" +classType);
        // Unchecked cast: ids of T are taken to be Integer, because every handler takes a Dao<T,
        // Integer>.
        Dao<T, Integer> dao = (Dao<T, Integer>) DaoManager
                .createDao(connectionSource, classType);

        IDBDaoHandler<T> daoHandler;
        switch (daoHandlerType)
        {
            case DEFERRED:
                daoHandler = new DeferredDaoHandler<T>(dao);
                break;
            case PERSISTED:
                daoHandler = new PersistedDaoHandler<T>(dao);
                break;
            case READ_ONLY:
                daoHandler = new ReadOnlyDaoHandler<T>(dao);
                break;

            // Reached only for enum values not listed above; the null result is logged, not
            // thrown.
            default:
                logger.error("InitDao: unsopported DaoHandlerType: " +daoHandlerType.toString());
                daoHandler = null;
        }
        return daoHandler;
    }

    public final Class<T> getClassType()
    {
        return classType;
    }
}
