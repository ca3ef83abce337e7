package com.valvoza.booklib.infra;

/**
 * Current time in milliseconds, as System.currentTimeMillis returns in the default implementation.
 */
public interface IDataCollectionContext {
	long getCurrentTimeMillis();
}
