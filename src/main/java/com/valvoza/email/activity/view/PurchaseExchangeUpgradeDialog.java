/*
 * Shows a choice between two paid upgrades, a discounted pro item and an exchange-only license.
 * Each tier's price text and buy button share one listener, and both listeners call
 * purchaseRequest with a product id and a pro flag. purchaseRequest sets up the shared
 * BillingManager if needed, then starts the purchase. On success it may open a container screen
 * and finishes the host activity a second later. Purchase results reach the billing manager
 * through onActivityResult, and cancelling the dialog finishes the host activity.
 */
package com.valvoza.email.activity.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.RemoteBlockingHelper;
import com.valvoza.email.activity.ContainerFragmentActivity;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.emailcommon.billingmanager.BillingManagerDataAccessException;
import com.valvoza.emailcommon.billingmanager.IabResult;
import com.valvoza.emailcommon.billingmanager.Purchase;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PurchaseExchangeUpgradeDialog extends MailwiseDialogV4 {
	public static final String ADD_ACCOUNT = "add_account";
    public static final String ADD_ACCOUNT_EMAIL = "add_account_email";
	public static final String INBOX_ACCOUNT_VIEW = "blocked_account_view";
	/**
	 * Argument key read in onCreate for the account id. newInstance never sets it, so unless a
	 * caller adds it the stored value is the default -1.
	 */
	public static final String ACTIVE_DISPLAYED_ACCOUNT_EXTRA_ID = "active_displayed_account";
	public static final String UPGRADE_FOR_SCREEN_EXTRA_ID = "upgrade_from_screen";
	
	private static final boolean CANCELABLE = true;

	private static Logger LOG = Logger.getLogger(PurchaseExchangeUpgradeDialog.class);
	/**
	 * Obtained in onCreate and used by purchaseRequest and onActivityResult, so neither may run
	 * before onCreate.
	 */
	BillingManager bm;
	
	private long mActiveAccountId;
	 
	/**
	 * Pro tier: passes true for isPro, so a successful purchase also opens a container screen
	 * before the delayed finish.
	 */
	private final View.OnClickListener openPurchasePro = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final String testoptionID = "mailwise_pro_limited_time_discount";
			purchaseRequest(testoptionID, true);
		}
			
		};
		
	/**
	 * Exchange-only tier: passes false for isPro, so a successful purchase only finishes the
	 * activity.
	 */
	private final View.OnClickListener openPurchaseExchange = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final String testoptionID = "exchange_license";
				purchaseRequest(testoptionID, false);
			}
				
			};
	
	/**
	 * Cancelling closes the whole host activity, not just the dialog, unless the activity is
	 * already finishing.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if ((getActivity() != null) && (!getActivity().isFinishing()))
			getActivity().finish();
	}
			
	/**
	 * Retaining the instance keeps the fragment, its listeners and its bm reference across
	 * configuration changes. The OK label resource is stored under buttonResId.
	 */
	public static PurchaseExchangeUpgradeDialog newInstance() {
		PurchaseExchangeUpgradeDialog frag = new PurchaseExchangeUpgradeDialog();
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
		
		Bundle arguments = getArguments();
		if(arguments != null){
			mActiveAccountId = arguments.getLong(ACTIVE_DISPLAYED_ACCOUNT_EXTRA_ID, -1);
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both the price label and the buy button of a tier get the same listener, so tapping
		// either one starts the same purchase.
		View mainView = inflater.inflate(R.layout.exchange_purchase_upgrade_dialog, container, false);
		
		TextView textView = (TextView) mainView.findViewById(R.id.bodyText);
		textView.setText(Html.fromHtml(getString(R.string.purchase_exchage_upgrad_dialog_body)));
		
		TextView proPricetextView = (TextView) mainView.findViewById(R.id.pro_dicounnted_price_text_view);
		proPricetextView.setText(Html.fromHtml(getString(R.string.pro_dicounnted_price)));
		proPricetextView.setOnClickListener(openPurchasePro);
		
		TextView exchangePricetextView = (TextView) mainView.findViewById(R.id.exchange_only_price_text_view);
		exchangePricetextView.setText(Html.fromHtml(getString(R.string.exchange_only_price)));
		exchangePricetextView.setOnClickListener(openPurchaseExchange);
		
		TextView purchaseExchangeBtn = (TextView) mainView.findViewById(R.id.buy_exchange_btn);
		purchaseExchangeBtn.setOnClickListener(openPurchaseExchange);
		
		TextView purchaseProBtn = (TextView) mainView.findViewById(R.id.buy_pro_btn);
		purchaseProBtn.setOnClickListener(openPurchasePro);
		
		//Get combained json of remote custom string with default strings
		JSONObject contentJson = RemoteBlockingHelper.getPurchaseExchangeUpgradeExtraContentJson(getActivity());
		// Runs after the default HTML texts are set, so any custom text it writes is not
		// overwritten by them.
		RemoteBlockingHelper.populatePurchaseExchangeUpgradeCustomStringsIfNeeded(mainView, contentJson);

		return mainView;
	}

	@Override
	public String getBaseReportId() {
		return "exchange_purchase_SCR";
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
	 * Any exception from opening the link is logged and swallowed, so a failure never reaches the
	 * caller or click handler.
	 */
	public static void openSphereBetaUpgradeLandingPage(Context context){
		try {
			UiUtilities.openExternalLinkInFragmentWebView(context, context.getString(R.string.pro_upgrade_link));
		} catch (Exception e) {
			LOG.error("Opening external link Faild", e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// The base class runs first, then the billing manager gets the result of a purchase flow
		// launched from this fragment.
		bm.handleActivityResult(requestCode, resultCode, data);
	  }
	
	/**
	 * Copies the activity and account id into finals before the async setup, so the callbacks use
	 * the activity held at click time even if getActivity later changes.
	 */
	private void purchaseRequest(String testoptionID, boolean isPro){
		final FragmentActivity activity = getActivity();
		final long accountId = mActiveAccountId;
		
		//Buy the selected test item
		bm.initIfNeeded(activity, null, new BillingManager.OnBmSetupFinishedListener() {

			@Override
			public void onStartSetupSuccess() {
				try {
					// The listener is told either that the purchase finished, with a result, or
					// that the item is already owned.
					bm.buyTestOption(activity, testoptionID, 0,
							new BillingManager.OnBmPurchaseFinishedListener() {

								@Override
								public void onBmPurchaseFinished(
										IabResult result, Purchase info) {
									// Only a non-null, successful result acts. A failed or null
									// result leaves the dialog open with no message.
									if ((result != null) && (result.isSuccess())) {
										// Uses getActivity at callback time to open the screen,
										// while the delayed finish below uses the activity
										// captured at click time.
										if(isPro){
											 ContainerFragmentActivity.startContainerFragmentActivity(getActivity(), 
			                        7); 
										}
										// The Handler binds to the looper of the thread running
										// this callback. The activity captured above is finished
										// 1000 ms later.
										Handler handler = new Handler();
				                        handler.postDelayed(new Runnable() {
				                          public void run() {
				                        	activity.finish();
				                          }
				                        }, 1000);
									}
								}

								@Override
								public void onBmAllreadyOwned() {
									// Shows an error dialog instead of a purchase. show can throw
									// IllegalStateException when the fragment state is already
									// saved, so that case is logged rather than crashing.
									PurchaseErrorMessageDialog dialog = PurchaseErrorMessageDialog
											.newInstance(getString(R.string.purchase_error_item_allready_owned));
									try {
										dialog.show(getFragmentManager(), "PurchaseError");
									} catch (IllegalStateException ex) {
										LOG.warn("Problem displaying already owned popup", ex);
									}
								}
							});
				} catch (BillingManagerDataAccessException e) {
					// Setup succeeded but the purchase could not start. This is only logged, so
					// the user sees no message.
					LOG.error("Error starting billing manager", e);
				}
			}

			@Override
			public void onStartSetupFailed(IabResult result) {
			  	LOG.error("Initilizing IAB failed. Code:"+result.getResponse()+", Message:"+result.getMessage());
			  	
			  	// Only a billing-unavailable result shows a dialog. Every other setup failure is
			  	// only logged.
			  	if ((result != null) && (result.isBillingUnavailable())) {
						PurchaseErrorMessageDialog dialog = PurchaseErrorMessageDialog.newInstance(getString(R.string.purchase_error_item_no_play_store_support));
						dialog.show(getFragmentManager(),
								"PurchaseError");
					}
			}
		});
	}

}
