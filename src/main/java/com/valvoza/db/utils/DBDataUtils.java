package com.valvoza.db.utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DBDataUtils
{
    private final static Logger logger = Logger.getLogger(DBDataUtils.class);

	/**
	 * Sanitizes a String before it is saved in the DB: null becomes an empty string and
	 * every "'" is replaced by "\"".
	 * @param stringToSanitize - the string
	 * @return - the sanitized string
	 */
	public static String sanitizeStringForDB(String stringToSanitize){
		String sanitizedString = StringUtils.defaultString(stringToSanitize);
		// Example: O'Neil becomes O"Neil. The length never changes, since one character replaces
		// one.
		sanitizedString = StringUtils.replace(sanitizedString, "'", "\"");

		return sanitizedString;
	}

}
