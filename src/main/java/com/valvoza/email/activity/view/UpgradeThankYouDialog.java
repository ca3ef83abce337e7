/*
 * Thanks the user after an upgrade. The OK button dismisses the dialog, and learn more opens a
 * how-to page in the in-app web view. Any dismissal finishes the host activity, because onDismiss
 * does so.
 */
package com.valvoza.email.activity.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;

public class UpgradeThankYouDialog extends MailwiseDialogV4 {
	/**
	 * Page opened by the learn-more button.
	 */
	public static final String HOW_TO_PRO_LANDING_URL = "http://upgrade-guide.example/pro-how-to/";

	public static UpgradeThankYouDialog newInstance() {
		UpgradeThankYouDialog frag = new UpgradeThankYouDialog();
		frag.setRetainInstance(true);
		Bundle args = new Bundle();
		args.putInt("buttonResId", R.string.ok);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.upgrade_thank_you_dialog, container, false);
		this.m_okButton = (Button) mainView.findViewById(R.id.upgrade_thank_you_ok_button);
		// The label comes from the inherited mButtonStringResId rather than from the layout.
		this.m_okButton.setText(mButtonStringResId);
		m_okButton.setVisibility(View.VISIBLE);
		m_okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Dismissing triggers onDismiss, which also finishes the host activity.
				UpgradeThankYouDialog.this.dismiss();
			}
		});
		
		final Button learnMoreButton = (Button) mainView.findViewById(R.id.upgrade_thank_you_learnmore_button);
		learnMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				UpgradeThankYouDialog.this.onLernMoreClicked(v);
			}
		});
		
		return mainView;
	}

	@Override
	public String getBaseReportId() {
		return "upgrade_thank_you_popup_SCR";
	}
	
	@Override
	public void onButtonClicked() {
		
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal, including the OK button and cancelling, so the host activity
		// always closes unless it is already finishing.
		super.onDismiss(dialog);
		
		if ((getActivity() != null) && (!getActivity().isFinishing()))
			getActivity().finish();
	}
	
	public void onLernMoreClicked(View view){
		// Opens the how-to page in the fragment web view without dismissing the dialog.
		UiUtilities.openExternalLinkInFragmentWebView(getActivity(), HOW_TO_PRO_LANDING_URL);
	}

}
