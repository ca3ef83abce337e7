/*
 * Decides whether a conversation list cursor gets an ad row added, and wraps it in the
 * AdsCursorWrapper subclass that matches the sort order. Wrapping needs four things: ads enabled
 * here, ads enabled by the caller, the ad view reported as loaded, and at least ADS_LIST_PLACE
 * rows. The ad's anchor values are captured on the first successful wrap and reused until clear()
 * resets them. These are the row's timestamp and its read, favorite and attachment flags.
 */
package com.valvoza.emailcommon.ads;

import android.database.Cursor;

import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.SortOrderManager.SortOrder;

public class AdsConversationsCursorFactory{

	 public final static int ADS_LIST_PLACE = 3;
	
	 /**
	  * -1 means no anchor has been captured yet; the fields are volatile so other threads see the
	  * latest values.
	  */
	 private volatile long mTimeStamp = -1;
	 private volatile boolean mIsFavorite, mIsRead, mHasAttachment;
	 private SortOrder mCurrentSort;
	 
	 private boolean mIsEnabled = true;
	 private boolean mIsLoaded = false;
	 
	 public void setAdsEnabled(boolean isEnabled){
		 mIsEnabled = isEnabled;
	 }
	 
	 /**
	  * Returns true only when the state actually changes: going from false to true returns true,
	  * and setting true again returns false.
	  */
	 public boolean setAdsViewLoaded(boolean isLoaded){
		 boolean isChanged = !(mIsLoaded == isLoaded);
		 mIsLoaded = isLoaded;
		 
		 return isChanged;
	 }
	 
	 public Cursor wrapCursor(Cursor cur, boolean isAdsEnable, SortOrder sortOrderBy){
	      if (!isEnabled(cur, isAdsEnable)) {
	            return cur;
	        }
		 
	     if(!cur.moveToFirst()){
	    	 return cur;
	     }
	     
	     /*
	      *  On the first call, take the ad's time stamp and its read, favorite and
	      *  attachment flags from the row at position 2; they stay until clear().
	      */
	     if(mTimeStamp == -1){
	    	 // Position 2 always exists here, because isEnabled requires at least ADS_LIST_PLACE
	    	 // (3) rows.
	    	 cur.moveToPosition(2);
	    	 mTimeStamp = cur.getLong(Conversation.CONTENT_TIMESTAMP_COLUMN);	
	    	 mIsRead = cur.getInt(Conversation.CONTENT_FLAG_READ_COLUMN) == 1;
	    	 mIsFavorite = cur.getInt(Conversation.CONTENT_FLAG_FAVORITE_COLUMN) == 1;
	    	 mHasAttachment = cur.getInt(Conversation.CONTENT_FLAG_ATTACHMENT_COLUMN) == 1;
	    	 
	    	 mCurrentSort = sortOrderBy;
	     }
	     
	     return getAdsCursorSortOrderBy(cur, sortOrderBy);
	 }
	 
	 /**
	  * Sort orders with no case of their own fall back to the date wrapper. The flags passed in
	  * are the ones captured at the first wrap, even if the sort has changed since then.
	  */
	 public final Cursor getAdsCursorSortOrderBy(Cursor cur, SortOrder sortOrderBy){
			 switch(sortOrderBy){
				 case Date:
					 return new AdsSortByDateCursorWrapper(cur, mTimeStamp);
				 case Date_Oldest:
					 return new AdsSortByOldestDateCursorWrapper(cur, mTimeStamp);
				 case Unread:
					 return new AdsSortByUnreadCursorWrapper(cur, mTimeStamp, mIsRead);
				 case Star:
					 return new AdsSortByFavoriteCursorWrapper(cur, mTimeStamp, mIsFavorite);
				 case Attachment:
					 return new AdsSortByAttachmnetCursorWrapper(cur, mTimeStamp, mHasAttachment);
				 default:
					 return new AdsSortByDateCursorWrapper(cur, mTimeStamp);
				
				}
	 }
	 
	 /**
	  * A cursor of 2 rows fails the count check and is returned unwrapped.
	  */
	 private boolean isEnabled(Cursor cur, boolean isAdsEnable){
		 return (mIsEnabled && isAdsEnable && (cur.getCount() >= ADS_LIST_PLACE) && mIsLoaded);
	 }
	 
	 /**
	  * The next successful wrapCursor captures a new anchor from the then-current third row.
	  */
	 public void clear(){
		 mTimeStamp = -1;
	 }
}
