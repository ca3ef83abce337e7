package com.valvoza.emailcommon.provider;

import android.database.Cursor;

/**
 * 
 * Factory for filtering mailbox cursors.
 *
 */
public class MailboxFilterCursorFactory {

	/**
	 * Wraps the given cursor with a cursor that implements the given filter
	 * @param cursor the original cursor
	 * @param filter a filter we should wrap the cursor with
	 * @return cursor which filters out entries
	 */
	public static Cursor getFilterCursor(Cursor cursor, Mailbox.Filter filter) {
		// Any filter other than UNREAD or VIP, including null, returns the cursor unwrapped.
		if(filter == Mailbox.Filter.UNREAD) {
			// The wrapper takes the cursor as given and walks it once while being built.
			return new UnreadFilterCursorWapper(cursor);
		}
		else if (filter == Mailbox.Filter.VIP) {
			return new HighlightedFilterCursorWrapper(cursor);
		}
		//otherwise
		return cursor;
	}
}
