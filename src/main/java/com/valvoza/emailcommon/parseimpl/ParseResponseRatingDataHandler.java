/*
 * Holds one rating record built from strings: a device id, a rating number, and a day in
 * dd/MM/yyyy form converted to epoch milliseconds. Either number becomes -1 when its string cannot
 * be parsed, for example a rating of "abc".
 */
package com.valvoza.emailcommon.parseimpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ParseResponseRatingDataHandler {
	public String mMailwiseId;
	public int mRatingValue;
	public long mSentOn;
	public ParseResponseRatingDataHandler(String mailWiseId,
			String ratingDateStr, String ratingValueStr) {
		mMailwiseId = mailWiseId;
		try{
			mRatingValue = Integer.parseInt(ratingValueStr);
		}
		catch (NumberFormatException ex){
			mRatingValue = -1;
		}
		
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        Date date;
		try {
			date = df.parse(ratingDateStr);
			mSentOn = date.getTime();
		} catch (ParseException e) {
			mSentOn = -1;
		}
		
		
	}
	
	
}
