/*
 * Builds the dialog that introduces the TTS feature, taking all its texts from string resources,
 * and logs which button the user pressed. The positive button also opens a learn-more page in an
 * in-app web view, while the negative button only logs.
 */
package com.valvoza.email.activity.pushmessages;

import android.content.Context;
import android.os.Bundle;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;

/**
 * this Dialog is the introduce TTS feature dialog
 * 
 */
public class TTSIntroducePushDialog extends TTSPushDialog {
	private final static String TTS_WEB_LINK = "http://mailapp.example/readaloud/";
	
	/**
	 * The second body text is stored under BODY2_TEXT_ID because TTSPushDialog.initArgs reads it
	 * by that constant, and setArguments keeps the bundle so the texts survive fragment
	 * recreation.
	 */
	public static TTSIntroducePushDialog newInstance(Context context){
        TTSIntroducePushDialog result = new TTSIntroducePushDialog();
        Bundle args = new Bundle();
	    args.putString("TitleText", context.getString(R.string.text_to_speech_push_inroduce_title));
	    args.putString("Body1Text", context.getString(R.string.text_to_speech_push_inroduce_text1));
        args.putString(BODY2_TEXT_ID, context.getString(R.string.text_to_speech_push_inroduce_text2));
        args.putString("PositiveText", context.getString(R.string.text_to_speech_push_inroduce_positive));
        args.putString("NegativeText", context.getString(R.string.text_to_speech_push_inroduce_negative));
        result.setArguments(args);
		return result;
	}
	
	@Override
	public String getBaseReportId() {
		return "tts_introduce_SCR";
	}
	
	private void openLearnMoreUrl() {		
		UiUtilities.openExternalLinkInFragmentWebView(this.getActivity(), TTS_WEB_LINK);
	}

	@Override
	public void onNegativeButtonPressed() {
		// Both buttons log under the same parameter id and differ only in the button value.
		logEvent("tts_introduce_SCR_PAR", "no_BTN");
	}

	@Override
	public void onPositiveButtonPressed() {
		logEvent("tts_introduce_SCR_PAR", "yes_BTN");
		this.openLearnMoreUrl();
	}
}
