/*
 * Sets the ad position for the favorite sort. It picks the first row, in cursor order, with a
 * timestamp no later than the anchor and a favorite flag equal to the ad's. It then moves the
 * cursor back before the first row.
 */
package com.valvoza.emailcommon.ads;

import android.database.Cursor;

import com.valvoza.emailcommon.provider.Conversation;

/**
 * 
 * @see AdsCursorWrapper 
 */
public class AdsSortByFavoriteCursorWrapper extends AdsCursorWrapper{

	protected boolean bAdsInFavoriteSection;
	
	public AdsSortByFavoriteCursorWrapper(Cursor cursor, long adsTimeStamp, boolean favorite) {
		// Adding 1 turns the strict < test into <=; for example, an anchor of 500 matches a
		// favorite-equal row at 500.
		super(cursor, adsTimeStamp+1);
		bAdsInFavoriteSection = favorite;
		
		init(cursor);
	}
	
	private void init(Cursor cursor){
		boolean isFound = false;
		
		while(!isFound && cursor.moveToNext()){
			long timestamp = cursor.getLong(Conversation.CONTENT_TIMESTAMP_COLUMN);
			boolean isFavorite = (cursor.getInt(Conversation.CONTENT_FLAG_FAVORITE_COLUMN)==1) ? true : false;

			if(!bAdsInFavoriteSection && isFavorite){
				continue;
			}
			if(timestamp < mAdsTimeStamp && (bAdsInFavoriteSection == isFavorite)){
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
