/*
 * Distributor id values kept in Preferences: UNKNOWN is the state before setup, and setup writes
 * one of the other two.
 */
package com.valvoza.emailcommon.distributors;

public class MailWiseDistributorIds {

	public static final String UNKNOWN = "unknown";
	public static final String PLAY_STORE = "playStore";
	public static final String BENQ = "benq";

}
