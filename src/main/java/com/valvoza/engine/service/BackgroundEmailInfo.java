/*
 * Holds the context and one message row's id, account id, timestamp and sender, copied out of
 * BackgroundEmailsTableIterator by getCurrentEmailInfo so they survive later cursor movement.
 */
package com.valvoza.engine.service;

import android.content.Context;

public class BackgroundEmailInfo {
	public final Context context;
	public final long currentEmailId;
	public final long currentEmailAccountId;
	public final long currentEmailTimestamp;
	public final String currentEmailSender;
	
	
	
	
	public BackgroundEmailInfo(Context context, long currentEmailId, long currentEmailAccountId,
			long currentEmailTimestamp, String currentEmailSender) {
		super();
		this.context = context;
		this.currentEmailId = currentEmailId;
		this.currentEmailAccountId = currentEmailAccountId;
		
		this.currentEmailTimestamp = currentEmailTimestamp;
		this.currentEmailSender = currentEmailSender;
		
	}
	
}
