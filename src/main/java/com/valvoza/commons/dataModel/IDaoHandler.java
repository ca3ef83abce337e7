package com.valvoza.commons.dataModel;

import com.valvoza.commons.exceptions.UncommitedChangesException;
import com.valvoza.commons.interfaces.IDigestionContext;

/**
 * Persists one kind of data model element. The bound on T guarantees each handled element exposes
 * getId and setDaoHandler. Changes passed to update stay outstanding until commitChanges runs
 * inside an already open transaction.
 */
public interface IDaoHandler<T extends IDataModelElement> {
	/**
	 * Called when the element is created by the dao handler
	 */
	T create(T object);

	/**
	 * Called when an update to the DB should be performed
	 */
	void update(T element, String fieldName, Object newValue);

	/**
	 * Update a string value to DB, after "sanitizing" it (i.e. trimming out ASCII values we don't want in the DB - like \0)
	 * Otherwise, the behaviour is like update(..)
	 */
	void updateSanitized(T element, String fieldName, String newValue);
	/**
	 * removes <code>element</code> from the DB.
	 * @param element
	 */
	void delete(T element);

	/**
	 * Commit any outstanding changes to the DB. Assumes whoever calls this knows that we have an open transaction already
	 */
	void commitChanges(IDigestionContext context);

	/**
	 * clear the table
	 */
	void clear();

	/**
	 * Re-fill this element from the DB (not including sub elements, if any...)
	 * @throws UncommitedChangesException - if the element was changed since the last commit - you MUST commit your changes before calling this function
	 */
	void refresh(T element) throws UncommitedChangesException;
}
