package com.valvoza.booklib.engines.emailsync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * A class that is responsible to receive explicit email syncing commands
 * and apply them by sending intents to the email service and pass the syncing context that will allow the back-end to return its status
 * to whoever sent the intent
 *
 */
public class MailServiceExplicitCommands {
	// Intent action for discover emails commands.
	public static final String ACTION_DISCOVER_EMAILS =
	    "com.valvoza.email.intent.action.ACTION_DISCOVER_EMAILS";

	// Intent action for download emails headers
	public static final String ACTION_GET_HEADERS =
	    "com.valvoza.email.intent.action.ACTION_GET_HEADERS";

	// Intent action for download of full email bodies
	public static final String ACTION_FULL_BODY_DOWNLOAD =
	    "com.valvoza.email.intent.action.ACTION_FULL_BODY_DOWNLOAD";
	
	// Intent extra for specifying the account ID.
	public static final String EXTRA_ACCOUNT =
	    "com.valvoza.email.intent.extra.ACCOUNT";

	// Intent extra for specifying the mailbox ID.
	public static final String EXTRA_MAILBOX_ID =
	    "com.valvoza.email.intent.extra.MAILBOX_ID";	

	// Intent extra for specifying the start date in date-range commands
	public static final String EXTRA_START_DATE =
	    "com.valvoza.email.intent.extra.START_DATE";
	
	// Intent extra for specifying the end date in date-range commands
	public static final String EXTRA_END_DATE =
	    "com.valvoza.email.intent.extra.END_DATE";
	
	// Intent extra for specifying the email IDs which to sync
	public static final String EXTRA_EMAIL_IDS =
		    "com.valvoza.email.intent.extra.EMAIL_IDS";
	
	// Intent extra for the passed bundle
	public static final String EXTRA_BUNDLE =
		    "com.valvoza.email.intent.extra.BUNDLE";
	
	/**
	 * This is resolved against this app's package through setClassName(mContext, ...), so every
	 * command goes to this one service.
	 */
	private static final String SERVICE_NAME = "com.valvoza.email.service.BookMailService"; 
	
	private Context mContext;

	@Inject
	public MailServiceExplicitCommands(Context context) {
		super();
		this.mContext = context;
	}

	/**
	 * Send a discover emails command to the mailbox
	 * @param accountId
	 * @param mailboxId
	 * @param startDate
	 * @param endDate
	 * @param bundle
	 */
	public void getRangeOfMessagesId(long accountId, long mailboxId, long startDate,
			long endDate, Bundle bundle) {
		Intent i = new Intent();
	    // An explicit component targets the service directly; the action then chooses which
	    // command it runs.
	    i.setClassName(mContext, SERVICE_NAME);
	    i.setAction(ACTION_DISCOVER_EMAILS);
	    i.putExtra(EXTRA_ACCOUNT, accountId);
	    i.putExtra(EXTRA_MAILBOX_ID, mailboxId);
	    i.putExtra(EXTRA_START_DATE, startDate);
	    i.putExtra(EXTRA_END_DATE, endDate);
	    // The caller's bundle travels with the command so the sync context and command can be read
	    // back from it when results return.
	    i.putExtra(EXTRA_BUNDLE, bundle);
	    // This returns without waiting; the outcome is reported later and separately from this
	    // call.
	    mContext.startService(i);
	}

	/**
	 * Download headers of specific email ids
	 * @param accountId
	 * @param mailboxId
	 * @param emailIds
	 * @param bundle
	 */
	public void downloadPendingHeaders(long accountId, long mailboxId,
			Collection<String> emailIds, Bundle bundle) {
		Intent i = new Intent();
	    i.setClassName(mContext, SERVICE_NAME);
	    i.setAction(ACTION_GET_HEADERS);
	    i.putExtra(EXTRA_ACCOUNT, accountId);
	    i.putExtra(EXTRA_MAILBOX_ID, mailboxId);
	    // The ids are copied because putStringArrayListExtra requires an ArrayList; a null
	    // collection throws NullPointerException here.
	    i.putStringArrayListExtra(EXTRA_EMAIL_IDS, new ArrayList<String>(emailIds));
	    i.putExtra(EXTRA_BUNDLE, bundle);
	    mContext.startService(i);
	}

	/**
	 * Start the background service download
	 * @param accountId
	 * @param mailboxId
	 * @param emailIds
	 * @param bundle
	 */
	public void fullyDownloadPendingEmails(long accountId, long mailboxId,
			Collection<String> emailIds, Bundle bundle) {
		Intent i = new Intent();
	    i.setClassName(mContext, SERVICE_NAME);
	    i.setAction(ACTION_FULL_BODY_DOWNLOAD);
	    i.putExtra(EXTRA_ACCOUNT, accountId);
	    i.putExtra(EXTRA_MAILBOX_ID, mailboxId);
	    i.putStringArrayListExtra(EXTRA_EMAIL_IDS, new ArrayList<String>(emailIds));
	    i.putExtra(EXTRA_BUNDLE, bundle);
	    mContext.startService(i);
	}

}
