/*
 * Folds two flags, Exchange present and IMAP present, into one of four values, and answers
 * per-type questions from such a value.
 */
package com.valvoza.emailcommon;

/**
 * A utility class that knows what types of accounts are installed.
 */
public enum CurrentAccountInstalledTypes {
	NO_ACCOUNTS,
	EXCHANGE_ACCOUNTS,
	IMAP_ACCOUNTS,
	BOTH_ACCOUNTS;
	
	/**
	 * Both flags true wins over either single flag; for example (true, false) gives
	 * EXCHANGE_ACCOUNTS and (false, false) falls through to NO_ACCOUNTS.
	 */
	public static CurrentAccountInstalledTypes getInstalledAccountTypes(boolean isExchangeInstalled, boolean isImapInstalled) {
		if (isExchangeInstalled && isImapInstalled) {
			return BOTH_ACCOUNTS;
		} else if (isExchangeInstalled) {
			return EXCHANGE_ACCOUNTS;
		} else if (isImapInstalled) {
			return IMAP_ACCOUNTS;
		}
		
		return NO_ACCOUNTS;
	}

	/**
	 * A null argument matches neither constant, so it gives false.
	 */
	public static boolean isExchangeAccountInstalled(
		CurrentAccountInstalledTypes installedType) {
		return ((installedType == CurrentAccountInstalledTypes.EXCHANGE_ACCOUNTS) ||
				(installedType == CurrentAccountInstalledTypes.BOTH_ACCOUNTS));
	}

	public static boolean isImapAccountInstalled(
		CurrentAccountInstalledTypes installedType) {
		
		return ((installedType == CurrentAccountInstalledTypes.IMAP_ACCOUNTS) ||
				(installedType == CurrentAccountInstalledTypes.BOTH_ACCOUNTS));
	}
}
