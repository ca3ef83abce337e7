package com.valvoza.emailcommon.service;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the mail services that live outside this package.
 */
public class EmailServiceUtils {

	private static final String EXCHANGE_SERVICE_CLASS = "com.valvoza.exchange.ExchangeService";

	/** Asks the Exchange service to sync a mailbox: the account's changes go out first, then the server's come in */
	public static final String ACTION_EXCHANGE_SYNC = "com.valvoza.exchange.action.SYNC";
	public static final String EXTRA_ACCOUNT_ID = "com.valvoza.exchange.extra.ACCOUNT_ID";
	/** The mailbox to sync; without it, or -1, the account's pushable mailboxes (its inbox) */
	public static final String EXTRA_MAILBOX_ID = "com.valvoza.exchange.extra.MAILBOX_ID";

	/**
	 * Starts the Exchange sync service, so that it picks up newly added Exchange accounts.
	 */
	public static void startExchangeService(Context context) {
		context.startService(new Intent().setClassName(context, EXCHANGE_SERVICE_CLASS));
	}

	/**
	 * As startExchangeService; the service then tells the Controller how the folder list of the
	 * account went (Controller.syncMailboxListStatus).
	 */
	public static void startExchangeService(Context context, long accountId) {
		context.startService(new Intent().setClassName(context, EXCHANGE_SERVICE_CLASS)
				.putExtra(EXTRA_ACCOUNT_ID, accountId));
	}

	/**
	 * Syncs the mailbox of the Exchange account (-1: its pushable mailboxes); the service tells
	 * the Controller how it went (Controller.syncMailboxStatus).
	 */
	public static void startExchangeSync(Context context, long accountId, long mailboxId) {
		context.startService(new Intent(ACTION_EXCHANGE_SYNC).setClassName(context, EXCHANGE_SERVICE_CLASS)
				.putExtra(EXTRA_ACCOUNT_ID, accountId).putExtra(EXTRA_MAILBOX_ID, mailboxId));
	}
}
