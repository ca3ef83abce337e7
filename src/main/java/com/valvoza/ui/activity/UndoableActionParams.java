package com.valvoza.ui.activity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Data class to represent undoable action parameters
 */
public class UndoableActionParams implements Parcelable {

	/**
	 * Undoable action deletes
	 */
	public static final int UNDOABLE_ACTION_DELETE = 0;
	/**
	 * Undoable action archives
	 */
	public static final int UNDOABLE_ACTION_ARCHIVE = 1;
	
	/**
	 * Undoable action moves
	 */
	public static final int UNDOABLE_ACTION_MOVE = 2;

	/**
	 * list of conversation identifiers the action applies to
	 */
	public long[] mConversationIds;
	
	/**
	 * indicates  type of undo action
	 */
	public int mActionType;

	/**
	 * {@code Parcelable.Creator<UndoableActionParams>} that instantiates
	 * UndoableActionParams objects
	 */
	public static final Parcelable.Creator<UndoableActionParams> CREATOR =
			new Parcelable.Creator<UndoableActionParams>() {
		@Override
		public UndoableActionParams createFromParcel(Parcel source) {
			return new UndoableActionParams(source);
		}

		@Override
		public UndoableActionParams[] newArray(int size) {
			return new UndoableActionParams[size];
		}
	};
	
	
	/**
	 * Creates new instance with  given  arguments
	 */
	public UndoableActionParams(long[] conversationIds, int actionType){
		// The array reference is stored as given, so later changes the caller makes to it show up
		// in this object.
		mConversationIds  =  conversationIds;
		mActionType =  actionType;
	}

	/**
	 * Creates a new instance of the {@code UndoableActionParams} class initialized
	 * from the given {@code Parcel}.
	 *
	 * @param in The {@code Parcel} object to read the UndoableActionParams from.
	 */
	public UndoableActionParams(final Parcel in) {
		// Reads the fields in the same order writeToParcel writes them: the long array first, then
		// the int. Changing the order on only one side corrupts the restored object.
		mConversationIds = in.createLongArray();
		mActionType  =  in.readInt();
	}

	
	@Override
	public int describeContents() {
		return 0;
	}

	 
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor: the array first, then the action
		// type.
		dest.writeLongArray(mConversationIds);
		dest.writeInt(mActionType);
	}
	
	 
	@Override
	public String toString() {
		return "mActionType = " + mActionType + ", mConversationIds = " + Arrays.toString(mConversationIds);
	}
		
}
