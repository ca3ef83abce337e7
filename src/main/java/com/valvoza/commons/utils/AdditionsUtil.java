/*
 * Lazily created singleton whose validity check accepts every addition and contact pair.
 */
package com.valvoza.commons.utils;

import org.apache.log4j.Logger;

public class AdditionsUtil {
	
	private static AdditionsUtil instance;
	
	private static final Logger logger = Logger.getLogger(AdditionsUtil.class);

	private AdditionsUtil() {
	}

	public static AdditionsUtil getAdditionsUtil() {
		if (instance == null) {
			// Logged at debug level when the instance is created on first use.
			logger.debug("Additions utils not initialized before usage");
			instance = new AdditionsUtil();
		}
		return instance;
	}
	
	public boolean isAdditionValid(Integer additionId, Integer contactId) {
		// every addition is currently treated as valid
		return true;
	}
}
