package com.valvoza.emailcommon;

/**
 * Holds only the authority string of the Calendar content provider.
 */
public class CalendarProviderStub {

	/**
	 * The authority for the Calendar provider.
	 */
	public static final String AUTHORITY = "com.android.calendar";

}
