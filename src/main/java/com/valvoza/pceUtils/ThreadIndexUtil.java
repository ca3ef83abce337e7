/*
 * Returns the first 30 characters of a thread index, or null with a log message when the index is
 * null, empty or shorter than 30 characters. An index of exactly 30 characters is returned whole.
 */
package com.valvoza.pceUtils;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ThreadIndexUtil {
	private static final int prefixLength = 30;
	private static final Logger logger = Logger.getLogger(ThreadIndexUtil.class);
	
	public static String getThreadIndexPrefix(String fullThreadIndex) {
		if ((fullThreadIndex == null) || fullThreadIndex.isEmpty()) {
			LogMF.debug(logger, "Trying to extract thread index prefix from an empty fullThreadIndex" , "");
			return null;
		}
		if (fullThreadIndex.length() < prefixLength) {
			LogMF.warn(logger, "Error: trying to extract thread index prefix from a short fullThreadIndex = [{0}]", fullThreadIndex);
			return null;
		}
		return fullThreadIndex.substring(0, prefixLength);
	}
}
