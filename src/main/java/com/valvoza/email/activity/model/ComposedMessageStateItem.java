/*
 * Holds the To, Cc, Bcc and subject text of a message being composed, plus whether quoted text is
 * included, so the whole state can travel in a Parcel. writeToParcel and the private Parcel
 * constructor must stay in step: both handle four strings in the order To, Cc, Bcc, subject, and
 * then one byte for the quoted-text flag.
 */
package com.valvoza.email.activity.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents all the state saved for describing a previously used composed email state.
 *
 */
public class ComposedMessageStateItem implements Parcelable{
	
	//The editing state elements  
	private String mToText = null;
	private String mCcAddressesText = null;
	private String mBccAddressesText = null;
	private String mSubjectText = null;
	/**
	 * Starts as true here, but the no-argument constructor overwrites it with false.
	 */
	private boolean mIncludeQuotedTextCheckBox = true;

	
	public ComposedMessageStateItem(String previousToText,
			String previousCcText, String previousBccText,
			String previousSubjectView, boolean isIncludeQuotedText) {
		mToText = previousToText;
		mCcAddressesText = previousCcText;
		mBccAddressesText = previousBccText;
		mSubjectText = previousSubjectView;
		mIncludeQuotedTextCheckBox = isIncludeQuotedText;		
	}
	
	public ComposedMessageStateItem(){
	  // Replaces the field defaults of null and true with empty strings and false, so a blank
	  // state has empty text and quoted text off.
	  this("", "", "", "", false);		  		
	}

	public String getToText() {
		return mToText;
	}

	public void setToText(String mToText) {
		this.mToText = mToText;
	}

	public String getCcAddressesText() {
		return mCcAddressesText;
	}

	public void setCcAddressesText(String mCcAddressesText) {
		this.mCcAddressesText = mCcAddressesText;
	}

	public String getBccAddressesText() {
		return mBccAddressesText;
	}

	public void setBccAddressesText(String mBccAddressesText) {
		this.mBccAddressesText = mBccAddressesText;
	}

	public String getSubjectText() {
		return mSubjectText;
	}

	public void setSubjectText(String mSubjectText) {
		this.mSubjectText = mSubjectText;
	}

	public void setIsIncludeQuotedTextCheckBox(boolean include){
	  this.mIncludeQuotedTextCheckBox = include;	
	}
	
	public boolean includeQuotedText(){
	  return mIncludeQuotedTextCheckBox;	
	}
	
	// --------------------------------------------------------------------------------------------
  // PARCELABLE
  // --------------------------------------------------------------------------------------------

  public static Parcelable.Creator<ComposedMessageStateItem> getCreator() {
    // Returns the same shared CREATOR instance on every call.
    return CREATOR;
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags) {
  	out.writeString(mToText);
  	out.writeString(mCcAddressesText);
  	out.writeString(mBccAddressesText);
  	out.writeString(mSubjectText);
    // The flag is stored as byte 1 for true and 0 for false.
    out.writeByte((byte) (mIncludeQuotedTextCheckBox ? 1 : 0));
  }

  /**
   * The static creator.
   */
  public static final Creator<ComposedMessageStateItem> CREATOR = new Creator<ComposedMessageStateItem>() {
    public ComposedMessageStateItem createFromParcel(Parcel in) {
      return new ComposedMessageStateItem(in);
    }

    public ComposedMessageStateItem[] newArray(int size) {
      return new ComposedMessageStateItem[size];
    }
  };

  /**
   * Reads in exactly the order writeToParcel writes. A field added on only one side would shift
   * every later read.
   */
  private ComposedMessageStateItem(Parcel in) {
  	mToText = in.readString();
  	mCcAddressesText = in.readString();
  	mBccAddressesText = in.readString();
  	mSubjectText = in.readString();
  	// Only a byte equal to 1 restores true; any other value restores false.
  	mIncludeQuotedTextCheckBox = (in.readByte() == 1) ? true : false;
  }
	

}
