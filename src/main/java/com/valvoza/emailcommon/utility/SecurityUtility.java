package com.valvoza.emailcommon.utility;

import com.valvoza.booklib.utils.HashUtils;

public class SecurityUtility {

	/**
	 * MD5 of str as a hex string, built in the given StringBuilder.
	 */
	public static String toMd5(String str, StringBuilder helper) {
		return HashUtils.getHash(str, helper);
	}
}
