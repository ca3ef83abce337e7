/*
 * Offers pro as a one-time purchase on the OK button or as a subscription, with a learn-more link
 * to the upgrade page. onCreateView reads current and pre-discount prices from ProFeaturesHelper
 * and rewrites a button's label only when the two differ. Both purchase buttons hand their option
 * id, the activity and the shared bm to ProFeaturesHelper. Building the view also moves the next
 * pro reminder two days ahead, and cancelling finishes the host activity.
 */
package com.valvoza.email.activity.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.ProFeaturesHelper;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.ui.text.html.ApplicationTagsHandler;

import org.apache.log4j.Logger;

public class PurchaseUpgradeDialog extends MailwiseDialogV4 {
	
	private static final boolean CANCELABLE = true;

	/**
	 * Subscription purchase button. The inherited m_okButton serves as the one-time pro purchase
	 * button.
	 */
	private Button m_purchaseSubscription; 

	private static Logger LOG = Logger.getLogger(PurchaseUpgradeDialog.class);
	BillingManager bm;

	 
	private final View.OnClickListener openLandingPageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			onLernMoreClicked(v);
		}
	};
	
	/**
	 * Cancelling closes the host activity unless it is already finishing.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if ((getActivity() != null) && (!getActivity().isFinishing()))
			getActivity().finish();
	}
			
	public static PurchaseUpgradeDialog newInstance() {
		PurchaseUpgradeDialog frag = new PurchaseUpgradeDialog();
		frag.setRetainInstance(true);
		Bundle args = new Bundle();
		args.putInt("buttonResId", R.string.ok);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		bm = BillingManager.getInstance(getActivity());
		super.onCreate(savedInstanceState);
		setCancelable(CANCELABLE);
	}
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.purchase_upgrade_dialog, container, false);

		this.m_purchaseSubscription = (Button) mainView.findViewById(R.id.purchase_upgrade_subscription_button);
		// The inherited m_okButton is pointed at this layout's one-time purchase button, so the
		// base-class button handling applies to it.
		this.m_okButton = (Button) mainView.findViewById(R.id.purchase_upgrade_ok_button);
		Context context = getContext(); 
		String customProPrice = ProFeaturesHelper.getProPrice(context);
		String customProSubscriptionPrice = ProFeaturesHelper.getProSubscriptionPrice(context);
		String originalPrice = ProFeaturesHelper.getPreDiscountProPrice(context);
		String originalSubscriptionPrice = ProFeaturesHelper.getPreDiscountProSubscriptionPrice(context);
		
		
		// A label is rewritten only when a custom price exists and differs from the pre-discount
		// price. For example, a custom "$2.99" against an original "$4.99" fills the format with
		// "$4.99" then "$2.99". A null or equal custom price keeps the layout's own text.
		if(customProPrice != null && !customProPrice.equals(originalPrice)){
			String formatString = getString(R.string.discounted_price_formart);
			String instantiatedString = String.format(formatString, 
					originalPrice, customProPrice);
			// The anonymous handler's onUnknownTag does nothing, so tags it does not know get no
			// special handling.
			m_okButton.setText(Html.fromHtml(instantiatedString, null, new ApplicationTagsHandler()
			{
				@Override
				public void onUnknownTag (String tag) 
				{
					// we don't know this tag, just ignore it
				}
			}));
		}
		
		// Same rule for the subscription label, using the pre-discount subscription price first
		// and the custom price second.
		if(customProSubscriptionPrice != null && !customProSubscriptionPrice.equals(originalSubscriptionPrice)){
			String formatString = getString(R.string.discounted_subscription_price_formart_price_formart);
			String instantiatedString = String.format(formatString, 
					originalSubscriptionPrice, customProSubscriptionPrice);
			m_purchaseSubscription.setText(Html.fromHtml(instantiatedString, null, new ApplicationTagsHandler()
			{
				@Override
				public void onUnknownTag (String tag) 
				{
					// we don't know this tag, just ignore it
				}
			}));
		}
			
		// Read once while the view is built and captured by the listener, so a changed option only
		// takes effect when the view is rebuilt.
		String purchaseOption = ProFeaturesHelper.getProTestOption(context);
		
		m_okButton.setVisibility(View.VISIBLE);
		m_okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				FragmentActivity activity = getActivity();
				// getActivity is read at click time. Purchase handling, and closing the activity
				// after a purchase, are delegated together with the shared bm.
				ProFeaturesHelper.handlePurchaseUpgradeRequestAndCloseActivityIfPurchased(purchaseOption, activity, bm);
			}
		});
		
		
		final String purchaseSubscriptionOption = ProFeaturesHelper.getProSubcriptionTestOption(context);
		
		m_purchaseSubscription.setVisibility(View.VISIBLE);
		m_purchaseSubscription.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				FragmentActivity activity = getActivity();
				ProFeaturesHelper.handlePurchaseUpgradeRequestAndCloseActivityIfPurchased(purchaseSubscriptionOption,
						activity, bm);
			}
		});

		final Button learnMoreButton = (Button) mainView.findViewById(R.id.purchase_dialog_learnmore_button);
		learnMoreButton.setOnClickListener(openLandingPageClickListener);
 
		final TextView t2 = (TextView) mainView.findViewById(R.id.purchase_why_pro_textview);
		t2.setOnClickListener(openLandingPageClickListener);
		
		// By default next time to display is in two days
		Preferences pref = Preferences.getPreferences(mainView.getContext()); 
		// 1 * 86,400,000 * 2 = 172,800,000 ms added to now. This runs on every view creation, so
		// re-creating the view pushes the reminder out again.
		pref.setNextTimeToDisplayProReminder(System.currentTimeMillis() + (1 * DateUtils.DAY_IN_MILLIS * 2));

		return mainView;
	}
	
	@Override
	public String getBaseReportId() {
		return "purchase_SCR";
	}
	
	@Override
	public void onButtonClicked() {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	public void onLernMoreClicked(View view){
		openSphereBetaUpgradeLandingPage(view.getContext());
	}
	
	/**
	 * Any exception from opening the link is logged and swallowed.
	 */
	public static void openSphereBetaUpgradeLandingPage(Context context){
		try {
			UiUtilities.openExternalLinkInFragmentWebView(context, context.getString(R.string.pro_upgrade_link));
		} catch (Exception e) {
			LOG.error("Opening external link Faild", e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result after the base class so the billing manager can finish a purchase
		// flow launched from this fragment.
		bm.handleActivityResult(requestCode, resultCode, data);
	  }
}
