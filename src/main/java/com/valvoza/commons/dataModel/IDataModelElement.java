package com.valvoza.commons.dataModel;

/**
 * marker interface for all objects that are part of the data model.
 * The interface exports the data getter (get id) and the setDaoHandler - as all data model elements have such an impl
 * THIS SHOULD NOT BE USED TO CATEGORIZE THE CLASSES - use other more meaningful interfaces/classes for that
 *
 */
public interface IDataModelElement {
	int getId();

	/**
	 * Declares no checked exception, unlike IDaoHandler.refresh, which throws
	 * UncommitedChangesException.
	 */
	void refresh(); // re-pull the fields from the DB

	void setDaoHandler(IDaoHandler<?> handler);
}
