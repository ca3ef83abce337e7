/*
 * Holds the two account type strings, one for Exchange and one for POP/IMAP accounts.
 */
package com.valvoza.emailcommon;

public class AccountManagerTypes {
	public static final String TYPE_EXCHANGE = "com.valvoza.exchange";

	public static final String TYPE_POP_IMAP = "com.valvoza.email";
}
