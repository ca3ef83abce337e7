package com.valvoza.db.dbProxy;

import com.j256.ormlite.dao.Dao;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IDataModelElement;

/**
 * A DAO handler that also exposes the underlying ORMLite {@link Dao}.
 */
public interface IDBDaoHandler<T extends IDataModelElement> extends
		IDaoHandler<T> {
	/**
	 * The DAO is keyed by the element's integer id.
	 */
	Dao<T, Integer> getDao();
}
