/*
 * Status codes returned with external results, with a conversion to and from the constant's
 * position.
 */
package com.valvoza.commons.interfaces.results;

public enum ExternalResultsStatus {
	
	OK,STOPPED,USER_DOESNT_EXIST,UNKNOWN_ERROR,EMAIL_TOO_BIG,
	EMAIL_IS_IGNORED_BY_ENGINE,EMAIL_DOESNT_EXIST,EMAIL_ALREADY_DIGESTED,
	ATOMIC_MESSAGE_DOESNT_EXIST,ATOMIC_MESSAGE_IS_PRIMARY_IN_EMAIL, 
	CANT_GET_REPLY_EMAIL_FROM_EMAIL;
	
	/**
	 * Lazily filled copy of values(), so fromInt skips building a new array each call.
	 */
	private static ExternalResultsStatus[] _cache = null;

	public int toInt() {
		return ordinal();
	}

	public static ExternalResultsStatus fromInt(int val) {
		if (_cache == null)
			_cache = ExternalResultsStatus.values();
		// Positions run 0 to 10; any other val throws ArrayIndexOutOfBoundsException.
		return _cache[val];
	}

}
