package com.valvoza.emailcommon;

/**
 * Configuration for logging.
 */
public class Logging {
	public static final String LOG_TAG = "Email";
	/**
	 * Compile-time flags. All are false, so output guarded by them is off.
	 */
	public static final boolean LOGD = false;

	/**
	 * Flag whether or not to write sensitive debug information.
	 */
	public static final boolean DEBUG_SENSITIVE = false;
	/**
	 * Flag whether or not to write lifecycle information (activity, fragment, loader).
	 */
	public static final boolean DEBUG_LIFECYCLE = false;
}
