/*
 * Sets the ad position for the attachment sort. It scans rows in cursor order and picks the first
 * row with a timestamp no later than the anchor and an attachment flag equal to the ad's. It then
 * moves the cursor back before the first row.
 */
package com.valvoza.emailcommon.ads;

import android.database.Cursor;

import com.valvoza.emailcommon.provider.Conversation;

/**
 * 
 * @see AdsCursorWrapper 
 */
public class AdsSortByAttachmnetCursorWrapper extends AdsCursorWrapper{

	protected boolean bAdsInAttachmnetSection;
	
	public AdsSortByAttachmnetCursorWrapper(Cursor cursor, long adsTimeStamp, boolean attachmnet) {
		// Adding 1 and testing with strict < makes the check timestamp <= anchor; for example, an
		// anchor of 1000 becomes 1001, and a row at 1000 matches.
		super(cursor, adsTimeStamp+1);
		
		bAdsInAttachmnetSection = attachmnet;
		
		init(cursor);
	}

	private void init(Cursor cursor){
		boolean isFound = false;
		
		while(!isFound && cursor.moveToNext()){
			long timestamp = cursor.getLong(Conversation.CONTENT_TIMESTAMP_COLUMN);
			boolean isAttachmnet = (cursor.getInt(Conversation.CONTENT_FLAG_ATTACHMENT_COLUMN)==1) ?  true : false;
			
			if(!bAdsInAttachmnetSection && isAttachmnet){
				continue;
			}
			if(timestamp < mAdsTimeStamp && (bAdsInAttachmnetSection == isAttachmnet)){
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
