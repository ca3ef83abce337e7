/*
 * Base for the TTS push dialogs. It inflates a layout that has a second body text view and fills
 * that view from the Body2Text argument, hiding it when the argument is missing.
 */
package com.valvoza.email.activity.pushmessages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvoza.email.R;

/**
 * this class is a base class for all TTS Push Dialogs flows. displays also a second body text
 * 
 */
public abstract class TTSPushDialog extends PushDialog {
	
	protected static final String BODY2_TEXT_ID = "Body2Text";
	private String mBody2Text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.tts_push_popup, container, false);
		initRootView(layout);
		return layout;
	} 
	
	@Override
	protected void initArgs(Bundle args) {
		super.initArgs(args);
		// This is null when the bundle has no such key, and initRootView then hides the view.
		mBody2Text = args.getString(BODY2_TEXT_ID);
	}
	
	@Override
	protected void initRootView(final View layout) {
		super.initRootView(layout);
		final TextView tv = (TextView)layout.findViewById(R.id.body2);
		// GONE rather than an empty text, so the missing body takes up no space in the layout.
		if (mBody2Text == null) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(mBody2Text);
		}
	}
	
	
  
}
