package com.valvoza.db.dbProxy;

import com.j256.ormlite.dao.Dao;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.interfaces.IDigestionContext;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link IDBDaoHandler} for read-only mode.
 */
public final class ReadOnlyDaoHandler<T extends IDataModelElement> implements IDBDaoHandler<T> {
	
	private static final org.apache.log4j.Logger logger = Logger.getLogger(ReadOnlyDaoHandler.class);
	
	private final Dao<T, Integer> dao;
	
	/**
	 * Constructor. 
	 * 
	 * @param dao ORM mapper for data type {@link T}.
	 */
	public ReadOnlyDaoHandler(final Dao<T, Integer> dao ) {
		this.dao = dao;
	}
	
	/**
	 * Logs an error and throws an unsupported operation exception.
	 * @see IDBDaoHandler#update(IDataModelElement, String, Object).
	 */
	@Override
	public final void update(final T element, final String fieldName, final Object fieldValue) {
		// The attempt is logged before throwing, so it is recorded even when the caller catches
		// the exception.
		logger.error(String.format("unsupported update in ReadOnly mode: field [%s] with value [%s] on element [%s]: ", fieldName, fieldValue, element));
		throw new UnsupportedOperationException(String.format("unsupported update in ReadOnly mode: field [%s] with value [%s] on element [%s]: ", fieldName, fieldValue, element));
	}
	
	/**
	 * Only logs an error; nothing is updated.
	 * @see IDBDaoHandler#updateSanitized(IDataModelElement, String, String).
	 */
	@Override
	public final void updateSanitized(final T element, final String fieldName, final String fieldValue) {
		// Unlike update, this does not throw. The caller continues as if the value had been
		// written.
		logger.error(String.format("unsupported sanitized update in ReadOnly mode: field [%s] with value [%s] on element [%s]: ", fieldName, fieldValue, element));
	}
	
	/**
	 * Logs an error and throws an unsupported operation exception.
	 * @see IDBDaoHandler#commitChanges(IDigestionContext).
	 */
	@Override
	public void commitChanges(final IDigestionContext digestionContext) {
		// Throws like update. clear, create and delete only log.
		logger.error("unsupported commit changes in ReadOnly mode for " + dao.getDataClass());
		throw new UnsupportedOperationException("unsupported commit changes in ReadOnly mode for " + dao.getDataClass());
	}
	
	/**
	 * Only logs an error; nothing is cleared.
	 * @see IDBDaoHandler#clear().
	 */
	@Override
	public void clear() {
		logger.error("unsupported clear in ReadOnly mode for " + dao.getDataClass());
	}
	
	/**
	 * Only logs an error and returns null.
	 * @see IDBDaoHandler#create(IDataModelElement).
	 */
	@Override
	public T create(final T obj) {
		// A null obj throws NullPointerException here, before anything is logged.
		logger.error(String.format("unsupported create in ReadOnly mode: object[%s] ", obj.toString()));
		// This is the same null that PersistedDaoHandler returns on a failed create, so callers
		// handle both cases in one way.
		return null;
	}
	
	/**
	 * Only logs an error; nothing is deleted.
	 * @see IDBDaoHandler#delete(IDataModelElement).
	 */
	@Override
	public void delete(final T obj) {
		logger.error(String.format("unsupported delete in ReadOnly mode: object[%s] ", obj.toString()));
	}
	
	/**
	 * Refreshes the given object from the DB, which is allowed in read-only mode.
	 * @see IDBDaoHandler#refresh(IDataModelElement).
	 */
	@Override
	public void refresh(final T obj) {
        // Reading is the one DB access this mode allows. Errors are logged, not thrown.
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
		return dao;
	}
}
