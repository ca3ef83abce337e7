package com.valvoza.ui.activity;

/**
 * Get callbacks when the state of the set of messages (usually a mailbox) changes. 
 */
public interface ConversationSetObserver {
	/**
	 * Notify the content of the set has changed. Does not notify about additions and deletions separately. 
	 */
	void onSetChanged();
	/**
	 * Notify this set now has items (transition from zero to non-zero)
	 */
	void onSetPopulated();
	/**
	 * Notify this set is now empty (transition from non-zero to zero)
	 */
	void onSetEmpty();
}
