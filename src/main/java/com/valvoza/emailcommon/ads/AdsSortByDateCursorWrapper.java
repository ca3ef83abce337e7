/*
 * Sets the ad position for the newest-first date sort. It picks the first row whose timestamp is
 * no later than the anchor, then moves the cursor back before the first row.
 */
package com.valvoza.emailcommon.ads;

import android.database.Cursor;

import com.valvoza.emailcommon.provider.Conversation;

/**
 * 
 * @see AdsCursorWrapper 
 */
public class AdsSortByDateCursorWrapper extends AdsCursorWrapper{

	public AdsSortByDateCursorWrapper(Cursor cursor, long adsTimeStamp) {
		// Adding 1 turns the strict < test into <=, so a row with exactly the anchor's timestamp
		// matches.
		super(cursor, adsTimeStamp+1);
		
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

			if(timestamp < mAdsTimeStamp){
				isFound = true;
				mAdsPosition = cursor.getPosition();
			}
		}
		initCursor(cursor);
	}
}
