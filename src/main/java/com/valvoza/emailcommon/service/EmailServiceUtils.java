package com.valvoza.emailcommon.service;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the mail services that live outside this package.
 */
public class EmailServiceUtils {

	private static final String EXCHANGE_SERVICE_CLASS = "com.valvoza.exchange.ExchangeService";

	/**
	 * Starts the Exchange sync service, so that it picks up newly added Exchange accounts.
	 */
	public static void startExchangeService(Context context) {
		context.startService(new Intent().setClassName(context, EXCHANGE_SERVICE_CLASS));
	}
}
