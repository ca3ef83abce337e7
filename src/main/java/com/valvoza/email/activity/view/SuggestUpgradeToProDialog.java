/*
 * Suggests upgrading to pro when a pro-only feature is used, with the feature named in the
 * message. newInstance stores only the feature's string resource id in the arguments. onCreate
 * resolves that id to mPrefix, and onViewCreated inserts it into the body text. The positive
 * button opens the purchase-upgrade screen and dismisses the dialog, while learn more opens the
 * upgrade link and leaves the dialog showing.
 */
package com.valvoza.email.activity.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.ContainerFragmentActivity;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.emailcommon.report.context.BaseDialogFragment;

public class SuggestUpgradeToProDialog extends BaseDialogFragment implements View.OnClickListener {
	/**
	 * Arguments key for the feature's string resource id, written by newInstance and read in
	 * onCreate.
	 */
	private static final String PREFIX_STRING_RES_ID_KEY = "SuggestUpgradeToProDialog.PrefixResId";
	
	/**
	 * Resolved feature text, set in onCreate and inserted into the body in onViewCreated.
	 */
	private String mPrefix;
	
	/**
	 * Each constant maps a pro feature to the string resource used as the message prefix.
	 */
	public static enum SugegestUpgradePrefixText
	{
		AUTO_BCC (R.string.suggest_upgrade_bcc), SIGNATURE(R.string.suggest_upgrade_signature), UNIQUE_NOTIFICATIONS(R.string.suggest_upgrade_unique_notifications),
		VIP_CONTACTS(R.string.suggest_upgrade_vip_contacts), CONTACT_SETTINGS(R.string.suggest_upgrade_contacts_settings), CHANGE_STORY_POSITION(R.string.suggest_upgrade_change_story_position), 
		CUSTIMIZE_DEFAULT_MAILVIEW_TEXT_SIZE(R.string.suggest_upgrade_custimize_default_text_size);
		
		int prefxiStringResId; 
		SugegestUpgradePrefixText (int prefxiStringResId) { this.prefxiStringResId = prefxiStringResId;}
		/**
		 * Returns the constant names in declaration order: seven entries, from AUTO_BCC to
		 * CUSTIMIZE_DEFAULT_MAILVIEW_TEXT_SIZE.
		 */
		public static String[] getNames() 
		{
		   SugegestUpgradePrefixText[] states = values();
		   String[] names = new String[states.length];

		   for (int i = 0; i < states.length; i++) 
		   {
		       names[i] = states[i].name();
		   }

		   return names;
		}
		
		int PrefxiStringResId () { return prefxiStringResId; }
		String PrefxiString (Context context) { return context.getString(prefxiStringResId); }
	}

	/**
	 * Only the int resource id goes into the arguments, so the dialog can be rebuilt from them. A
	 * null feature throws NullPointerException here.
	 */
	public static SuggestUpgradeToProDialog newInstance(SugegestUpgradePrefixText feature) {

		SuggestUpgradeToProDialog dialog = new SuggestUpgradeToProDialog();

		Bundle args = new Bundle();
		args.putInt(PREFIX_STRING_RES_ID_KEY, feature.PrefxiStringResId());
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.Theme_CustomDialog);

		this.setRetainInstance(true);
		
		// Needs the arguments set by newInstance. A dialog created without them has null arguments
		// and throws here.
		mPrefix = getString(getArguments().getInt(PREFIX_STRING_RES_ID_KEY));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.suggest_upgrade_to_pro_popup, container, false);
		return view;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Button learn_more_button = (Button) UiUtilities.getView(view, R.id.learn_more_but);
		Button positive = (Button) UiUtilities.getView(view, R.id.positive_button);
		TextView textView = (TextView) UiUtilities.getView(view, R.id.suggest_to_upgrade_text);

		// Set buttons listeners
		learn_more_button.setOnClickListener(this);
		positive.setOnClickListener(this);

		// mPrefix fills the format argument of the body string, and the result is then parsed as
		// HTML.
		textView.setText(Html.fromHtml(getString(R.string.suggest_upgrade_mail_wise_pro, mPrefix)));
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message of a retained dialog before its view is destroyed keeps the
		// dialog from being dismissed during a configuration change.
		if (getDialog() != null && this.getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Activity activity = getActivity();
		
		switch (id) {
		// Opens the purchase-upgrade screen, then dismisses this dialog.
		case R.id.positive_button:
			ContainerFragmentActivity.startContainerFragmentActivity(activity, ContainerFragmentActivity.PURCHASE_UPGRADE);
			this.dismiss();
			break;
		// Opens the upgrade link without dismissing, so the dialog is still there on return.
		case R.id.learn_more_but:
			UiUtilities.openExternalLinkInFragmentWebView(activity, activity.getString(R.string.pro_upgrade_link));
			break;
		default:
			break;
		}
	}

	@Override
	public String getBaseReportId() {
		return "suggest_upgrade_SCR";
	}
}
