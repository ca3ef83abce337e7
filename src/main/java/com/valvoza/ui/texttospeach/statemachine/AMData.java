/*
 * Holds one message's sender, timestamp, position, plain text and formatted time in public fields,
 * all set by the constructor.
 */
package com.valvoza.ui.texttospeach.statemachine;

/**
 * A bean class containing am data.
 *
 */
public class AMData {
	
	public String mSender;
	public long mDateTime;
	public int mPosition;
	public String mPlainText;
	public String mDateTimeStr;

	public AMData(String sender, long dateTime, int position, String plainText, String dateTimeStr) {
		this.mSender = sender;
		this.mDateTime = dateTime;
		this.mPosition = position;
		this.mPlainText = plainText;
		this.mDateTimeStr = dateTimeStr;
	}
}
