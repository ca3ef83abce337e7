/*
 * Wraps an ORMLite Dao so that field updates are queued in a DeferredDaoHandlerChangesManager and
 * written only when commitChanges runs, while create, delete and refresh go straight to the DAO.
 * Because the queue and the database can disagree, delete first drops queued updates for the
 * object, and refresh refuses to run while any are queued. SQLException from direct DAO calls is
 * logged, not rethrown.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.dao.Dao;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.exceptions.UncommitedChangesException;
import com.valvoza.commons.interfaces.IDigestionContext;
import com.valvoza.db.utils.DBDataUtils;
import com.valvoza.db.utils.DeferredDaoHandlerChangesManager;

import java.sql.SQLException;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 *
 * Dao handler that defers updates until commitChanges() is called
 * 
 */
public final class DeferredDaoHandler<T extends IDataModelElement> implements IDBDaoHandler<T> {

    private static final Logger logger = Logger.getLogger(DeferredDaoHandler.class);

	/**
	 * The same DAO instance is handed to the changes manager in the constructor.
	 */
	private final Dao<T, Integer> dao;

	private final DeferredDaoHandlerChangesManager<T> changesManager;

    /**
     * The constructor.
     * 
     * @param dao
     *            The DB dao to use.
     */
    public DeferredDaoHandler(Dao<T, Integer> dao) {

        this.dao = dao;

        changesManager = new DeferredDaoHandlerChangesManager<T>(this.dao);
    }

    @Override
    final public void update(T element, String fieldName, Object fieldValue) {
        changesManager.update(element, fieldName, fieldValue);
    }

    @Override
    final public void updateSanitized(T element, String fieldName, String fieldValue) {
        // Sanitizing happens when the change is queued, so the pending value is already the
        // cleaned string.
        changesManager.update(element, fieldName, DBDataUtils.sanitizeStringForDB(fieldValue));
    }

    /**
     * Commit all pending changes to the DB.
     */
    @Override
    public void commitChanges(IDigestionContext digestionContext) {

        LogMF.trace(logger, "Commiting changes for Dao [{0}]", this);
        
        changesManager.commitChanges(digestionContext);
    }

    /**
     * Clear the pending changes queue.
     */
    @Override
    public void clear() {

        LogMF.trace(logger, "Clearing changes map for Dao [{0}]", this);
        
        changesManager.clear();
    }

    @Override
    public T create(T obj) {

        try {
            // The object is written immediately rather than queued. It is returned so callers can
            // read fields ORMLite filled in, such as a generated id; null signals failure.
            dao.create(obj);
            return obj;
        } catch (SQLException exception) {
            logger.error("caught exception while creating object: ", exception);
            return null;
        }
    }

    @Override
    public void delete(T obj) {

        // Make sure we don't try to update this object after it's been deleted
        changesManager.removeObjectUpdatesBeforeDeletion(obj);
        
        try {
            dao.delete(obj);
        } catch (SQLException exception) {
            logger.error("caught exception while deleting object: ", exception);
        }
    }

    @Override
    public void refresh(T obj) throws UncommitedChangesException {

        // Refuse to refresh while updates are pending so we don't cause an inconsistency
        if (changesManager.hasUpdatesForObject(obj)) {
            // A refresh would overwrite the in-memory object with database values that lack the
            // queued changes, so callers must call commitChanges or clear first.
            throw new UncommitedChangesException();
        }
        try {
            dao.refresh(obj);
        } catch (SQLException exception) {
            logger.error("caught exception while refreshing object: ", exception);
        }
    }

    @Override
    public Dao<T, Integer> getDao() {
        return dao;
    }
}
