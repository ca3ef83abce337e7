package com.valvoza.ui.activity.callbacks;

/**
 * Receives the actions chosen from the popup menu for the current selection.
 */
public interface IPopupMenuAmCallback {

	/**
	 * Called when the current selection is dismissed.
	 */
	void onDismiss();

	/**
	 * Called when the current selection is deleted.
	 */
	void onDelete();

	/**
	 * Called when current selection is marked as unread.
	 */
	void onMarkAsUnRead();

	/**
	 * Called when current selection is marked as read.
	 */
	void onMarkAsRead();

	/**
	 * Called when the current selection is replied.
	 */
	void onReply();

	/**
	 * Called when the current selection is replied all.
	 */
	void onReplyAll();

	/**
	 * Called when the current selection is forwarded.
	 */
	void onForward();
	
	/**
	 * Called when the conversation of the current selection should be shown.
	 */
	void onShowConversation();
	

	/**
	 * Called when the thread of the current selection should be highlighted.
	 */
	void onHighlightThread();
}
