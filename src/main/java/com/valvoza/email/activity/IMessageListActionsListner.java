package com.valvoza.email.activity;

import android.view.View;

/**
 * This interface reflect the actions that slot view need to do on the message
 * list
 * 
 */
public interface IMessageListActionsListner {
	/**
	 * Checks whether the message is selected
	 * 
	 * @param messageId
	 *            message id
	 * @return true if the message is selected, false otherwise
	 */
	boolean isSelected(final long messageId);

	/**
	 * Toggle selection of the message
	 * 
	 * @param messageId
	 *            message id
	 */
	void toggleSelected(final View v, final long messageId,
			final long messageMailboxId, final int position);
	
	/**
	 * Set the favorite UI of the row.
	 * 
	 * @param messageId
	 * @param flagFavorite
	 * @param mailboxId
	 */
	void updateFavorite(View view ,final long messageId,
			final boolean flagFavorite, final long mailboxId);
}
