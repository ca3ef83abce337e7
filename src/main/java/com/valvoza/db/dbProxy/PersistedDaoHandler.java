package com.valvoza.db.dbProxy;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.interfaces.IDigestionContext;
import com.valvoza.db.utils.DBDataUtils;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link IDBDaoHandler} for read-write mode.
 */
public final class PersistedDaoHandler<T extends IDataModelElement> implements IDBDaoHandler<T> {
	
	private static final org.apache.log4j.Logger logger = Logger.getLogger(PersistedDaoHandler.class);
	
	private final Dao<T, Integer> dao;
	
	/**
	 * Constructor. 
	 * 
	 * @param dao ORM mapper for data type {@link T}.
	 */
	public PersistedDaoHandler(final Dao<T, Integer> dao) {
		this.dao = dao;
	}
	
	/**
	 * Updates a single column of the given element in the DB.
	 * @see IDBDaoHandler#update(IDataModelElement, String, Object).
	 */
	@Override
	public final void update(final T element, final String fieldName, final Object fieldValue) {
		// Issues "UPDATE ... SET fieldName = fieldValue WHERE id = element id", so only that one
		// column changes and the other fields of the element are not written.
		try {
			final UpdateBuilder<T, Integer> ub = this.dao.updateBuilder();
			ub.updateColumnValue(fieldName, fieldValue);
			ub.where().idEq(element.getId());
			final PreparedUpdate<T> pu = ub.prepare();
			this.dao.update(pu);
		} catch (SQLException exception) {
			logger.error(String.format("Error while updating field [%s] with value [%s] on element [%s]: ", fieldName, fieldValue, element), exception);
		}
	}
	
	/**
	 * Updates a single column with a value sanitized for the DB.
	 * @see IDBDaoHandler#updateSanitized(IDataModelElement, String, String).
	 */
	@Override
	public final void updateSanitized(final T element, final String fieldName, final String fieldValue) {
		// The value that is stored is the sanitized string, not the argument as passed in.
		this.update(element, fieldName, DBDataUtils.sanitizeStringForDB(fieldValue));

	}
	
	/**
	 * Does nothing for read-write DB.
	 * @see IDBDaoHandler#commitChanges(IDigestionContext).
	 */
    @Override
    public void commitChanges(final IDigestionContext digestionContext) {
        // Every write above runs at once, so there is nothing pending to commit or clear.
        return;
    }
    
    /**
     * Does nothing for read-write DB.
     * @see IDBDaoHandler#clear().
     */
    @Override
    public void clear() {
        return;
    }

    /**
     * Creates the given persisted data object.
     * @see IDBDaoHandler#create(IDataModelElement).
     */
	@Override
	public T create(T obj) {
        try {
            dao.create(obj);
            return obj;
        } catch (SQLException exception) {
            logger.error("caught exception while creating object: ", exception);
            // A failed create returns null instead of throwing, so callers must check the result.
            return null;
        }
	}

	/**
	 * Deletes the given persisted data object.
	 * @see IDBDaoHandler#delete(IDataModelElement).
	 */
	@Override
	public void delete(T obj) {
        try {
            dao.delete(obj);
        } catch (SQLException exception) {
            // A failed delete is only logged; the caller cannot tell it from a successful one.
            logger.error("caught exception while deleting object: ", exception);
        }
	}

	/**
	 * Refreshes the given persisted data object.
	 * @see IDBDaoHandler#refresh(IDataModelElement).
	 */
	@Override
	public void refresh(T obj) {
        try {
            dao.refresh(obj);
        } catch (SQLException exception) {
            logger.error("caught exception while refreshing object: ", exception);
        }
	}
	
	/**
	 * Returns the internal {@link Dao} used by this implementation.
	 * @see IDBDaoHandler#getDao().
	 */
	@Override
	public Dao<T, Integer> getDao() {
		return this.dao;
	}
}
