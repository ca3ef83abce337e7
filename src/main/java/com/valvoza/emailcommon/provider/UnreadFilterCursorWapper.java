package com.valvoza.emailcommon.provider;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * {@link FilteringCursorWrapper} used to keep only unread items
 *
 */
public class UnreadFilterCursorWapper extends FilteringCursorWrapper{

	/**
	 * Wrap the {@link Cursor} and filter only unread items.<br/>
	 * This cursor expects the read flag at column index 5
	 * @param cursor cursor to wrap
	 */
	public UnreadFilterCursorWapper(Cursor cursor) {
		// Positions are 0-based row indexes of the wrapped cursor. Counting starts from -1 so the
		// first row is 0.
		super(cursor);
		//Fix positions that needs to be ignored
		ArrayList<Integer> readItemsToIgnore = new ArrayList<Integer>();
		cursor.moveToPosition(-1);
		int currPos = -1;
		while(cursor.moveToNext()) {
			currPos++;
			int readFlag = cursor.getInt(Conversation.CONTENT_FLAG_READ_COLUMN);
			// Rows whose column 5 equals 1 are hidden. Every other value, including 0, stays
			// visible.
			boolean readItem = readFlag == 1;
			if(readItem) {
				readItemsToIgnore.add(currPos);
			}
		}
		// The cursor is left past its last row after the scan.
		init(readItemsToIgnore);
	}

}
