/*
 * Presents a cursor as having one extra row at mAdsPosition. Subclass constructors set
 * mAdsPosition by scanning the underlying cursor, and initCursor leaves that cursor before its
 * first row. Every relative move goes through moveToPosition, so the position shift is applied in
 * one place.
 */
package com.valvoza.emailcommon.ads;

import android.database.Cursor;
import android.database.CursorWrapper;

public abstract class AdsCursorWrapper extends CursorWrapper{

	protected long mAdsTimeStamp;
	/**
	 * If a subclass scan finds no matching row, this keeps its default of 0.
	 */
	protected int mAdsPosition;
	protected int mCurrentPos;
	
	private int   mCount;
	
	protected abstract void initCursor(Cursor cursor);
	
	public AdsCursorWrapper(Cursor cursor, long adsTimeStamp) {
		super(cursor);
		mAdsTimeStamp = adsTimeStamp;
		// One more than the underlying count, to make room for the ad row.
		mCount = cursor.getCount() + 1;
		mCurrentPos = -1;
	
		initCursor(cursor);
		
	}

	@Override
	public boolean move(int offset){
		return moveToPosition(mCurrentPos+offset);
	}

	@Override 
	public boolean moveToNext(){
		return moveToPosition(mCurrentPos+1);
	}
	
	@Override 
	public boolean moveToPrevious(){
		return moveToPosition(mCurrentPos-1);
	}
	
	@Override
	public boolean moveToFirst(){
		return moveToPosition(0);
	}
	
	@Override
	public boolean moveToLast(){
		return moveToPosition(mCount-1);
	}
	
	@Override
	public int getCount(){
		return mCount; 
	}
	
	@Override
	public int getPosition(){
		return mCurrentPos;
	}
	
	/**
	 * Positions up to mAdsPosition map to the same underlying row, and later positions map to one
	 * row less. For example, with 5 rows and mAdsPosition 2, the count is 6: positions 2 and 3
	 * both land on underlying row 2, and position 5 lands on row 4.
	 */
	@Override
	public boolean moveToPosition(int position){
		
		// If we are trying to move to a position that is outside of the cursor bounds we'll just report a failure
		if (position >= mCount || position < 0) {   
	        // -1 is accepted as the before-first state and recorded, but the call still returns
	        // false; any other out-of-range value leaves mCurrentPos unchanged.
	        if (position == -1) {
	        	mCurrentPos = -1;
	        }
	        return false;
	    }
		
		mCurrentPos = position;
		
		if(mCurrentPos>mAdsPosition){
			return super.moveToPosition(mCurrentPos-1);
		}else{
			return super.moveToPosition(mCurrentPos);
		}
	}
	
	public int getAdsPosition(){
		return mAdsPosition;
	}
}
