/*
 * Holds one stop request flag for the current transaction. It is set by
 * markCurrentTransactionIsStopping, read by isStopping and reset by clear.
 */
package com.valvoza.commons.utils;

import org.apache.log4j.Logger;

public class InternalCurrentTransactionManager {
	private final static Logger logger = Logger.getLogger(InternalCurrentTransactionManager.class);
	
	/**
	 * Volatile, so a stop request made on one thread is seen by threads that poll isStopping.
	 */
	private volatile boolean stopping = false;
	
	public void markCurrentTransactionIsStopping() {
		logger.debug("Current digestion is marked for stopping immediately.");
		stopping = true;
	}
	
	public boolean isStopping() {
		return stopping;
	}
	
	public void clear() {
		stopping = false;
	}
}
