package com.valvoza.ui.texttospeach.service.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.valvoza.emailcommon.provider.Mailbox;

/**
 * Carries the reading mode's arguments through an Intent; the *_EXTRA keys must match on the
 * writing and reading sides.
 */
public class AutoReadingModeContext {

	private static final String IS_GROUPING_MODE_EXTRA = "AutoReadingActivity_IS_GROUPING_MODE";
	private static final String ACCOUNT_ID_EXTRA = "AutoReadingActivity_ACCOUNT_ID";
	private static final String MAILBOX_ID_EXTRA = "AutoReadingActivity_MAILBOX_ID";
	private static final String GROUP_CONV_ID_EXTRA = "AutoReadingActivity_GROUP_CONV_ID";
	private static final String MAILBOX_FILTER_EXTRA = "AutoReadingActivity_MAILBOX_FILTER";
	
	public long mAccountId;
	public long mMailboxId;
	public boolean mIsGroupingModeEnabled;
	public long mGroupConvId;
	public Mailbox.Filter mMailboxFilter;
	
	
	public AutoReadingModeContext(long accountId, long mailboxId, boolean isGroupingModeEnabled, long groupConvId, Mailbox.Filter filter) {
		this.mAccountId = accountId;
		this.mMailboxId = mailboxId;
		this.mIsGroupingModeEnabled = isGroupingModeEnabled;
		this.mGroupConvId = groupConvId;
		// A null filter, including one missing from the Intent, becomes Mailbox.Filter.NONE, so
		// mMailboxFilter is non-null after construction.
		if (null == filter){
			// Set default to NONE, just in case some of the datamanager / ui will check and assume it
			// is not null.
			this.mMailboxFilter = Mailbox.Filter.NONE; 
		} else {
			this.mMailboxFilter = filter;
		}
	}
	
	
	
	/**
	 * Creates an AutoReadingModeContext by the intent that
	 * was initialized in the given space of this class' static API
	 * @param intent
	 */
	public static AutoReadingModeContext createContextByIntent(Intent intent){
		// The Intent must carry extras; absent ids read as 0 and an absent grouping flag as false.
		Bundle args = intent.getExtras();
		long accountId = args.getLong(ACCOUNT_ID_EXTRA);
		long mailboxId = args.getLong(MAILBOX_ID_EXTRA);
		boolean isGroupingMode = args.getBoolean(IS_GROUPING_MODE_EXTRA);
		long groupConvId = args.getLong(GROUP_CONV_ID_EXTRA);
		Mailbox.Filter filter = (Mailbox.Filter)args.getParcelable(MAILBOX_FILTER_EXTRA);
		
		AutoReadingModeContext result = 
				new AutoReadingModeContext(accountId,
										   mailboxId,
										   isGroupingMode,
										   groupConvId, 
										   filter);
		return result;
	}
	
	/***
	 * Initializes the given intent with the keys used to get the
	 * the new Conversation mode's arguments in order
	 * to start activity
	 * 
	 * @param accountId
	 * @param mailboxId
	 * @param isGroupingModeEnabled
	 * @param convId
	 * @param intentToActOn
	 */
	public static void initializeIntentWithParameters(Intent intentToActOn,
														     long accountId,
														     long mailboxId,
														     boolean isGroupingModeEnabled, 
														     long convId) { 
		// This overload writes no filter extra, so a context read back from the Intent gets
		// Filter.NONE.
		intentToActOn.putExtra(ACCOUNT_ID_EXTRA, accountId);
		intentToActOn.putExtra(MAILBOX_ID_EXTRA, mailboxId);
		intentToActOn.putExtra(IS_GROUPING_MODE_EXTRA, isGroupingModeEnabled);
		intentToActOn.putExtra(GROUP_CONV_ID_EXTRA, convId);
	}
	
	/***
	 * Initializes the given intent with the keys used to get the
	 * the new Conversation mode's arguments in order
	 * to start activity
	 * 
	 * @param accountId
	 * @param mailboxId
	 * @param isGroupingModeEnabled
	 * @param convId
	 * @param mailboxFilter
	 * @param intentToActOn
	 */
	public static void initializeIntentWithParameters(Intent intentToActOn,
												     long accountId,
												     long mailboxId,
												     boolean isGroupingModeEnabled, 
												     long convId, 
												     Mailbox.Filter mailboxFilter) { 
		initializeIntentWithParameters(intentToActOn,
									   accountId,
									   mailboxId,
									   isGroupingModeEnabled,
									   convId);
		// The cast selects the Parcelable overload, matching getParcelable on the reading side.
		intentToActOn.putExtra(MAILBOX_FILTER_EXTRA, (Parcelable) mailboxFilter);
	}
	
	
	/**
	 * Initialize the given {@link Intent} according to the given readingModeContext's
	 * values
	 * @param intent
	 * @param readingModeContext
	 */
	public static void ininializeIntentWithReadingContext(Intent intent, AutoReadingModeContext readingModeContext) {
		// Writes all five fields, so createContextByIntent rebuilds a context with the same
		// values.
		initializeIntentWithParameters(intent, 
								       readingModeContext.mAccountId,
								       readingModeContext.mMailboxId,
								       readingModeContext.mIsGroupingModeEnabled, 
								       readingModeContext.mGroupConvId, 
								       readingModeContext.mMailboxFilter);		
	}



	
	

	
	
}
