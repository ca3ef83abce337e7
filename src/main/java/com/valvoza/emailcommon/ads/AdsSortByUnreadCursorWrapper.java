/*
 * Sets the ad position for the unread sort. It picks the first row with a timestamp no later than
 * the anchor and a read flag equal to the ad's, skipping unread rows when the ad itself was read.
 * It then moves the cursor back before the first row.
 */
package com.valvoza.emailcommon.ads;

import android.database.Cursor;

import com.valvoza.emailcommon.provider.Conversation;

/**
 * 
 * @see AdsCursorWrapper 
 */
public class AdsSortByUnreadCursorWrapper extends AdsCursorWrapper{

	protected boolean bAdsInReadSection;
	
	public AdsSortByUnreadCursorWrapper(Cursor cursor, long adsTimeStamp, boolean isRead) {
		// Adding 1 turns the strict < test into <=, so a row with exactly the anchor's timestamp
		// can match.
		super(cursor, adsTimeStamp+1);
		
		bAdsInReadSection = isRead;
		
		init(cursor);
	}

	private void init(Cursor cursor){
		boolean isFound = false;
		
		while(!isFound && cursor.moveToNext()){
			long timestamp = cursor.getLong(Conversation.CONTENT_TIMESTAMP_COLUMN);
			boolean isRead = cursor.getInt(Conversation.CONTENT_FLAG_READ_COLUMN)==1 ? true : false;
			
			if(bAdsInReadSection && !isRead){
				continue;
			}
			if(timestamp < mAdsTimeStamp && (bAdsInReadSection == isRead)){
				isFound = true;
				mAdsPosition = cursor.getPosition();
			}
		}
		initCursor(cursor);
	}

	@Override
	protected void initCursor(Cursor cursor) {
		cursor.moveToPosition(-1);
	}
}
