package com.valvoza.commons.exceptions;

import org.apache.log4j.Logger;

/**
 * denotes that we couldn't update some values since there are changes that were not commited to DB
 */
public class UncommitedChangesException extends Exception {


	/**
	 * Checked, so callers of IDaoHandler.refresh must catch or declare it.
	 */
	private static final long serialVersionUID = -7436926093584363590L;
	@SuppressWarnings("unused")
	private final static Logger _log = Logger.getLogger(UncommitedChangesException.class);
}
