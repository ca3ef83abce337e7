package com.valvoza.db.dbProxy;

import com.valvoza.commons.interfaces.IInternalDBProxy;

/**
 * An object of this type will get the implementation of {@link IInternalDBProxy}
 * so it could perform actions such as get others from the DB. This must be called
 * before any actual use of the instance.
 */
public interface IPceDBProxyUser {
	/**
	 * Implementations keep the proxy; ExternalObject's refresh depends on it.
	 */
	void setDBProxy(IInternalDBProxy  dbProxy);
}
