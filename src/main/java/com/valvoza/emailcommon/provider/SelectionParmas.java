package com.valvoza.emailcommon.provider;

/**
 * This is the parameter parsing result which helps forming the query and the proper parameter array
 *
 *
 */
public final class SelectionParmas {

	/**
	 * Account and mailbox are fixed at construction. Only the conversation ids can change later.
	 */
	public final long mAccountId;

	public final long mMailboxId;

	/**
	 * May stay null when the two-argument constructor is used.
	 */
	private long[] mConversationIds = null;

	public SelectionParmas(long accountId, long mailboxId) {
		mAccountId = accountId;
		mMailboxId = mailboxId;
	}
	
	public SelectionParmas(long accountId, long mailboxId, long[] conversationIds) {
		mAccountId = accountId;
		mMailboxId = mailboxId;
		// The array is kept as passed in, so later changes by the caller show through
		// getConversationIds().
		mConversationIds = conversationIds;
	}
	
	public void setConversationIds(long[] conversationIds) {
		mConversationIds = conversationIds;
	}
	
	public long[] getConversationIds() {
		return mConversationIds;
	}

}
