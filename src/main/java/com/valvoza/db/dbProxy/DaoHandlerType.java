/*
 * Parses the three handler modes from their exact constant names.
 */
package com.valvoza.db.dbProxy;

import org.apache.log4j.Logger;

public enum DaoHandlerType {
	
	PERSISTED,
	
	DEFERRED,
	
	READ_ONLY;

	private static final Logger _log = Logger.getLogger(DaoHandlerType.class);

	/**
	 * Matching is exact and case-sensitive. Null or any other text, such as "persisted", throws
	 * IllegalArgumentException.
	 */
	public static DaoHandlerType fromString(String str) {
		if ("PERSISTED".equals(str)) {
			return PERSISTED;
		} else if ("DEFERRED".equals(str)) {
			return DEFERRED;
		} else if ("READ_ONLY".equals(str)) {
			return READ_ONLY;
		}
		throw new IllegalArgumentException(String.format("Cannot convert value [%s] to DaoHandlerType", str));
	}
	

}
