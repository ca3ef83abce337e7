/*
 * Shows a cancelable dialog that invites the user to buy the pro version, with texts that the
 * arguments bundle may override. onCreate reads the overrides and gets the billing manager.
 * onCreateView fills the views, parses every text as HTML, and puts prices into the upgrade
 * button's placeholders. The upgrade button starts a purchase through the billing manager, which
 * also receives activity results through onActivityResult. The host activity is finished when the
 * dialog is cancelled, and on resume once the user counts as pro or privileged.
 */
package com.valvoza.email.activity.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.ContainerFragmentActivity;
import com.valvoza.email.activity.ProFeaturesHelper;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.ui.text.html.ApplicationTagsHandler;

public class PleaseUpgradeDialog extends MailwiseDialogV4{

	private static final boolean CANCELABLE = true;

	public static final String TITLE_KEY = "title";

	public static final String BODY_KEY = "body1";

	public static final String UPGRADE_BUTTON_TEXT_KEY = "upgrade_button";

	public static final String LEARN_MORE_BUTTON_TEXT_KEY = "learn_more_button";
	
	public static final String BODY_FONT_SIZE_KEY = "body_font_size";

	public static final String FOOTER_TEXT_KEY = "footer";
	
	/**
	 * Keys are the public constants above; any of them may be absent, which leaves the layout's
	 * default for that part.
	 */
	public static PleaseUpgradeDialog newInstance(Bundle args) {
		PleaseUpgradeDialog fragment = new PleaseUpgradeDialog();
		fragment.setArguments(args);
		return fragment;
	}

	private BillingManager mBillinManager;
	
	private String mTitle;
	private String mBodyText;
	private String mUpgradeButtonText;
	private String mLearnMoreButtonText;
	private String mFooterText;
	private int mBodyFontSize;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Bundle args = getArguments();
		// Without arguments every override stays null or 0 and the layout's defaults show.
		if ( args != null ) {
			mTitle = args.getString(TITLE_KEY);
			mBodyText = args.getString(BODY_KEY);
			mBodyFontSize = args.getInt(BODY_FONT_SIZE_KEY);
			mUpgradeButtonText = args.getString(UPGRADE_BUTTON_TEXT_KEY);
			mLearnMoreButtonText = args.getString(LEARN_MORE_BUTTON_TEXT_KEY);
			mFooterText = args.getString(FOOTER_TEXT_KEY);
		} 
		setCancelable(CANCELABLE);
		mBillinManager = BillingManager.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.please_upgrade_dialog, container, false);
		TextView textView = (TextView)view.findViewById(R.id.body_text);
		// Sets the default body from a string resource first; mBodyText replaces it below on the
		// same view when given.
		textView.setText(Html.fromHtml(getString(R.string.please_purchase_dialog_body)));

		if ( mTitle != null ) {
			TextView titleView = UiUtilities.getView(view, R.id.title);
			titleView.setText(Html.fromHtml(mTitle));
		}
		
		TextView bodyView = UiUtilities.getView(view, R.id.body_text);
		if ( mBodyText != null ) {
			bodyView.setText(Html.fromHtml(mBodyText));
		}

		// 0, the value for an absent key, keeps the layout's size; the one-argument setTextSize
		// reads the number in scaled pixels.
		if ( mBodyFontSize > 0 ) {
			bodyView.setTextSize(mBodyFontSize);
		}
		if ( mFooterText != null ) {
			TextView footerView = UiUtilities.getView(view, R.id.taxes);
			footerView.setText(Html.fromHtml(mFooterText));
		}
		
		Button learnMoreButton = UiUtilities.getView(view, R.id.learn_more_button);
		learnMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContainerFragmentActivity.startContainerFragmentActivity(PleaseUpgradeDialog.this.getActivity(), 
						5);
			}
		});
		if ( mLearnMoreButtonText != null ) {
			learnMoreButton.setText(Html.fromHtml(mLearnMoreButtonText));
		} // else keep the default xml value.
		
		Button mUpgrade = UiUtilities.getView(view, R.id.upgrade);
		mUpgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = PleaseUpgradeDialog.this.getActivity();
				ProFeaturesHelper.handlePurchaseUpgradeRequestAndCloseActivityIfPurchased(ProFeaturesHelper.getProTestOption(activity),
						activity, mBillinManager);
			}
		});
		if ( mUpgradeButtonText == null ) {
			// Falls back to the layout's button text so the placeholder substitution below still
			// applies to it.
			mUpgradeButtonText = mUpgrade.getText().toString();
		}
		// Uses the custom price when the helper returns one, otherwise the string resource.
		String proCustomPrice = ProFeaturesHelper.getProPrice(this.getContext());
		if(proCustomPrice == null) {
			proCustomPrice = getString(R.string.purchase_pro_price);
		}
        // "$DP" must be replaced before "$P"; done the other way, "$DP" would become "$D" plus the
        // price. For example, "Was $DP now $P" becomes "Was <old> now $P", then "Was <old> now
        // <new>".
        mUpgradeButtonText = mUpgradeButtonText.replace("$DP", ProFeaturesHelper.getPreDiscountProPrice(this.getActivity()));
		mUpgradeButtonText = mUpgradeButtonText.replace("$P", proCustomPrice);
		
		// Parsed as HTML with a tag handler whose onUnknownTag body is empty.
		mUpgrade.setText(Html.fromHtml(mUpgradeButtonText, null, new ApplicationTagsHandler() {
			@Override
			public void onUnknownTag(String tag) {
			}
		}));
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, including a return from the purchase flow; a pro or privileged
		// user no longer needs the prompt, so the activity closes.
		if ( ProFeaturesHelper.isProOrPrivilegedUser(this.getContext()) ) {
			FragmentActivity activity = this.getActivity();
			if ( !activity.isFinishing() ) {
				activity.finish();
			}
		}
	}
	
	@Override
	public String getBaseReportId() {
		return "please_upgrade_SCR";
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed to the billing manager without filtering by request code
		// here.
		mBillinManager.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// super is not called here; finishing the activity also takes the dialog down, and the
		// check skips a detached fragment or an activity already finishing.
		if (getActivity() != null && !getActivity().isFinishing()) {
			getActivity().finish();
		}
	}

}
