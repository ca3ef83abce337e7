/*
 * Sets the ad position for the oldest-first date sort. It picks the first row whose timestamp is
 * no earlier than the anchor, then moves the cursor back before the first row.
 */
package com.valvoza.emailcommon.ads;

import android.database.Cursor;

import com.valvoza.emailcommon.provider.Conversation;

/**
 * 
 * @see AdsCursorWrapper 
 */
public class AdsSortByOldestDateCursorWrapper extends AdsCursorWrapper {

	public AdsSortByOldestDateCursorWrapper(Cursor cursor, long adsTimeStamp) {
		// Subtracting 1 turns the strict > test into >=; for example, an anchor of 1000 becomes
		// 999, and a row at 1000 matches.
		super(cursor, adsTimeStamp-1);
		
		init(cursor);
	}

	@Override
	protected void initCursor(Cursor cursor) {
		cursor.moveToPosition(-1);
	}
	
	private void init(Cursor cursor){
		boolean isFound = false;
		
		while(!isFound && cursor.moveToNext()){
			long timestamp = cursor.getLong(Conversation.CONTENT_TIMESTAMP_COLUMN);

			if(timestamp > mAdsTimeStamp){
				isFound = true;
				mAdsPosition = cursor.getPosition();
			}
		}
		initCursor(cursor);
	}
}
