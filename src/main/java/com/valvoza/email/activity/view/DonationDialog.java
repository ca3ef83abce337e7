/*
 * Offers three in-app donation purchases through BillingManager. The static shouldSuggestDonation
 * decides whether a prompt is due. Each creation increments a reminder counter, and each built
 * view moves the next display time three days ahead. Texts can be overridden by a JSON string from
 * ParseSharedPreferences. A successful purchase opens a thank-you screen and finishes the host
 * activity a second later. Remind-later, don't-ask-again and cancel finish the host activity at
 * once. Billing results arrive through onActivityResult, which passes them to the same
 * BillingManager.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.ContainerFragmentActivity;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.ads.CommerceType;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.emailcommon.billingmanager.BillingManagerDataAccessException;
import com.valvoza.emailcommon.billingmanager.IabResult;
import com.valvoza.emailcommon.billingmanager.Purchase;
import com.valvoza.emailcommon.parseimpl.ParseCouponHelper;
import com.valvoza.emailcommon.parseimpl.ParseSharedPreferences;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog builder for showing Donation related message
 */
public class DonationDialog extends MailwiseDialogV4 {

    private static Logger LOG = Logger.getLogger(DonationDialog.class);
    
    private static final String MAILWISE_DONATION_1="mailwise_donation_1";
    private static final String MAILWISE_DONATION_2="mailwise_donation_2";
    private static final String MAILWISE_DONATION_3="mailwise_donation_3";
    private static final int MIN_DAYS= 5;
    private static final int MIN_AMS_AMOUNT= 2;
    /**
     * 1000*60*60*24*3 = 259,200,000 ms, which is three days. That product fits in int arithmetic
     * (below about 2.147e9) before it is widened to long.
     */
    private static final long IGNORE_AM_COUNT_DELAY = 1000*60*60*24*3;
    private static final long MIN_APPLICATION_STARTS= 5;
    /**
     * This is the limit compared with the reminders count in shouldSuggestDonation; reaching 3
     * blocks further prompts.
     */
    private static final int REMINDERS_NUMBER_FOR_EACH_PUSH= 3;
    
    private static final boolean CANCELABLE = true;
    
    private static final String IS_USER_REQUESTED = "isUserReuested";
    
    /**
     * Set in onCreate and used by the purchase listeners and onActivityResult, so those depend on
     * onCreate having run.
     */
    BillingManager bm;
    
    // the purchase button
    Button mDonation_1;
    Button mDonation_2;
    Button mDonation_3;
    
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling finishes the whole host activity rather than only closing the dialog;
        // super.onCancel is not called.
        finishActivity();   
    }
    
    private void finishActivity() {
        if (getActivity() != null && !getActivity().isFinishing()){
            getActivity().finish();
        }   
    }

    /**
     * The constant names are the JSON keys, read through name(), so renaming a constant changes
     * which key is looked up.
     */
    enum CustomTextFields {
        dialog_title, dialog_body, donation_1_button, donation_2_button, donation_3_button, dont_ask_again, remind_me_later_button
    }
    
    /**
     * args must not be null. The caller's bundle is changed in place (two keys are added) and
     * becomes this dialog's arguments.
     */
    public static DonationDialog newInstance(boolean isUserReuested, Bundle args) {
        DonationDialog dialog = new DonationDialog();
        dialog.setRetainInstance(true);
        args.putInt("buttonResId", R.string.ok);
        args.putBoolean(IS_USER_REQUESTED, isUserReuested);
        dialog.setArguments(args);
        return dialog;
    }
    
    @Override
    public void onCreate(Bundle bundle) {
        
        Preferences preferences = Preferences.getPreferences(getContext());
        // The counter goes up once per onCreate. Because the instance is retained, a rotation does
        // not count as a new reminder.
        preferences.incrementDonationRemindersCount();
        // The billing manager is fetched before super.onCreate so it is ready before any view or
        // click handler uses it.
        bm = BillingManager.getInstance(getActivity());
        super.onCreate(bundle);
        setCancelable(CANCELABLE);
    }
    
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.donation_dialog, container, false /*attachToRoot*/ );     

        Context context = getContext();
        String customContent = ParseSharedPreferences.getParseSharedPreferences(context).getDonationPushMessageContentValue();
        JSONObject customContentJSON = null;
        // If the content is absent or fails to parse, customContentJSON stays null and every text
        // keeps its layout default.
        if (customContent != null) {
            try {
                customContentJSON = new JSONObject(customContent);
            } catch (JSONException e) {
                LOG.error("Failed to get donation dialog custom fields", e);
            }
        }
        
        mDonation_1 = (Button)view.findViewById(R.id.donation_1_button);
        mDonation_1.setOnClickListener(getPaymentClickListener(MAILWISE_DONATION_1));
        mDonation_2 = (Button)view.findViewById(R.id.donation_2_button);
        mDonation_2.setOnClickListener(getPaymentClickListener(MAILWISE_DONATION_2));
        mDonation_3 = (Button)view.findViewById(R.id.donation_3_button);
        mDonation_3.setOnClickListener(getPaymentClickListener(MAILWISE_DONATION_3));
        LinearLayout dismissButtonsContainer = (LinearLayout)view.findViewById(R.id.dissmiss_buttons_container);
        // This runs every time the view is built, whatever the user then taps. Just showing the
        // dialog pushes the next display to now plus three days. The container is passed only to
        // supply a Context.
        setNextReminder(dismissButtonsContainer);
        Bundle args = getArguments();
        boolean isUserRequest = false;
        if (args != null){
            isUserRequest = args.getBoolean(IS_USER_REQUESTED);
        }
        

        
        // The remind-later and don't-ask-again row is hidden when the coupon feature is on, or
        // when the user opened the dialog themselves.
        if (ParseCouponHelper.isFeatureCouponEnabled(context, "DONATE_DONT_REMIND") || isUserRequest){
            dismissButtonsContainer.setVisibility(View.GONE);
        }
        

        if (customContentJSON != null) {
            // Despite the helper's name, the values come from the JSON object; the helper only
            // looks up the TextView by id first.
            applyFieldFromBundleToTextViewIfExists(view, customContentJSON, CustomTextFields.dialog_title.name(), R.id.donation_dialog_title);
            applyFieldFromBundleToTextViewIfExists(view, customContentJSON, CustomTextFields.dialog_body.name(), R.id.donation_dialog_body);
            applyFieldFromJSONToTextViewIfExists(mDonation_1, customContentJSON, CustomTextFields.donation_1_button.name());
            applyFieldFromJSONToTextViewIfExists(mDonation_2, customContentJSON, CustomTextFields.donation_2_button.name());
            applyFieldFromJSONToTextViewIfExists(mDonation_3, customContentJSON, CustomTextFields.donation_3_button.name());
        }
        
        // in case the dismiss buttons are displayed then set the on click listeners
        if (dismissButtonsContainer.getVisibility() == LinearLayout.VISIBLE) {
            Button remindMeLater = (Button)dismissButtonsContainer.findViewById(R.id.remind_me_later_button);
            remindMeLater.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    finishActivity();
                    
                }
            });
            Button dontAskAgain = (Button)dismissButtonsContainer.findViewById(R.id.dont_ask_again);
            dontAskAgain.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    setDontAsk(v);
                    finishActivity();
                    
                }
            });
            // customContentJSON may be null here, for example when parsing failed. The helper
            // checks for that and leaves the default labels.
            applyFieldFromJSONToTextViewIfExists(remindMeLater, customContentJSON, CustomTextFields.remind_me_later_button.name());
            applyFieldFromJSONToTextViewIfExists(dontAskAgain, customContentJSON, CustomTextFields.dont_ask_again.name());
        }
        
        
        return view;
    }
    

    
    private static void applyFieldFromBundleToTextViewIfExists(View parentView, JSONObject content, String fieldName, int resId) {
        TextView textView = (TextView)parentView.findViewById(resId);
        applyFieldFromJSONToTextViewIfExists(textView, content, fieldName);
    }

    
    /**
     * optString returns "" for a missing key, so empty text means "keep the default". Values are
     * read as HTML, so a value like "<b>Hi</b>" shows bold. A null TextView is skipped.
     */
    private static void applyFieldFromJSONToTextViewIfExists(TextView textView, JSONObject content, String fieldName) {

        
    
        if (content != null) {
            String customText = content.optString(fieldName);
            if ((!customText.isEmpty()) && (textView != null)) {
                textView.setText(Html.fromHtml(customText));
            }
        }

    }
     
    private  void setNextReminder(View v){
        Preferences pref = Preferences.getPreferences(v.getContext());
        // For example, a display at time T sets the next time to T + 259,200,000 ms.
        pref.setNextTimeToDisplayDonation(System.currentTimeMillis() + IGNORE_AM_COUNT_DELAY);
    }
    
    private void setDontAsk(View v){
        Preferences pref = Preferences.getPreferences(v.getContext());
        pref.setDonationDontRemindAgain(true);
    }

    /**
     * The string passed in is the product id handed to buyTestOption. Each of the three buttons
     * gets its own listener for its own product.
     */
    private View.OnClickListener getPaymentClickListener(final String testoptionItem) {
        return new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getActivity();
                // Setup may complete asynchronously, so the purchase is started only from the
                // success callback. The activity is captured beforehand for use there.
                bm.initIfNeeded(activity, null, new BillingManager.OnBmSetupFinishedListener() {

                    @Override
                    public void onStartSetupSuccess() {
                        try {

                            bm.buyTestOption(activity, testoptionItem, 0, new BillingManager.OnBmPurchaseFinishedListener() {

                                @Override
                                public void onBmPurchaseFinished(IabResult result, Purchase info) {
                                    // A null or failed result is ignored here, leaving the dialog
                                    // open for another try.
                                    if (result != null && result.isSuccess()) {
                                        
                                        ContainerFragmentActivity.startContainerFragmentActivity(DonationDialog.this.getActivity(), ContainerFragmentActivity.DONATION_THANK_YOU);
                                        // The Handler posts to the looper of the thread running
                                        // this callback. The host activity is finished 1000 ms
                                        // after the thank-you screen has been started.
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                               getActivity().finish();
                                            }
                                        }, 1000);

                                    }
                                }

                                @Override
                                public void onBmAllreadyOwned() {
                                    // A product that is already owned shows an error dialog
                                    // instead of a purchase, and the donation dialog stays open.
                                    PurchaseErrorMessageDialog dialog = PurchaseErrorMessageDialog.newInstance(getString(R.string.donation_error_item_allready_owned));
                                    dialog.show(getFragmentManager(), "DonationError");

                                }
                            });

                        } catch (BillingManagerDataAccessException e) {
                            LOG.error("Error starting billing manager",e);
                        }
                    }

                    @Override
                    public void onStartSetupFailed(IabResult result) {
                    	// A setup failure is only logged, so the tap has no visible effect.
                    	LOG.error("Initilizing IAB failed. Code:"+result.getResponse()+", Message:"+result.getMessage());
                    }
                });

            }
        };
    }

    @Override
    public String getBaseReportId() {
        return "donation_SCR";
    }


    
    /**
     * Left empty because the purchase and dismiss buttons each have their own listeners.
     */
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
    

    public static void openSphereBetaUpgradeLandingPage(Context context){
        try {
            // Opens the URL from the pro_upgrade_link string resource. Any exception, including a
            // missing resource, is logged and swallowed.
            UiUtilities.openExternalLinkInFragmentWebView(context, context.getString(R.string.pro_upgrade_link));
        }catch (Exception e){
            LOG.error("Opening external link Faild",e);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed on so the billing manager can complete a purchase flow started from
        // this dialog.
        bm.handleActivityResult(requestCode, resultCode, data);
    }
    
    public static boolean shouldSuggestDonation(Context context, long lastSeenAmsNumber){
        
        Preferences preferences = Preferences.getPreferences(context);
        // Any one of these ends the check: the user is not Privileged; the privileged popup has
        // not been shown; 3 or more reminders have been counted; don't-remind is set; or the
        // DONATE_DONT_REMIND, DONATED or IS_PRO_USER feature is enabled.
        if (preferences.getUserCommerceType() != CommerceType.Privileged || !preferences.hasPrivilegedPopupDisplayed() 
                || preferences.getDonationRemindersCountSinceLastPushRequest() >= REMINDERS_NUMBER_FOR_EACH_PUSH || preferences.getDonationDontRemindAgain()
                || BillingManager.getInstance(context).isFeatureEnabled("DONATE_DONT_REMIND") || BillingManager.getInstance(context).isFeatureEnabled("DONATED") 
                || BillingManager.getInstance(context).isFeatureEnabled("IS_PRO_USER") ){
            return false;
        }
        
        long totatlAppOpened = preferences.getTotalApplicationStarts();

        if (totatlAppOpened < MIN_APPLICATION_STARTS){
            LogMF.debug(LOG, "The Suggest donation Dialog will not be shown because" +
                    " the application wasn't displayed enought times: {0} < {1}", new Object[]{totatlAppOpened, MIN_APPLICATION_STARTS});
            return false;
        }
        
        int minDays = preferences.getDaysFromFirstLaunchTimer();

        // Zero or negative values skip this check, so only 1 to 4 days since first launch blocks
        // the prompt.
        if (minDays < MIN_DAYS && minDays > 0){
            LogMF.debug(LOG, "The Suggest donation Dialog will not be shown because" +
                    " the application is not installed enought time: {0} < {1} (days)", new Object[]{minDays, MIN_DAYS});
            return false;
        }
        
        long nextTimeToDisplay = preferences.getNextTimeToDisplayDonation();
        long currentTimeMillis = System.currentTimeMillis();
        // The AM count matters until three days after the next display time. Example: shown on day
        // 0, so the next time is day 3. On day 4 with 1 AM the result is false (day 4 is before
        // day 6). On day 7 with 1 AM the count is ignored and the result is true.
        boolean shouldConsiderAMCount = (nextTimeToDisplay + IGNORE_AM_COUNT_DELAY) > currentTimeMillis;
        
        if ((lastSeenAmsNumber < MIN_AMS_AMOUNT) && shouldConsiderAMCount){
            LogMF.debug(LOG, "The Suggest donation Dialog will not be shown because there is no enought AMs in current covnersation:" +
                    " {0} < {1}", new Object[]{lastSeenAmsNumber, MIN_AMS_AMOUNT});
            return false;
        }
                
        
        // Even with enough AMs, the prompt waits until the stored next display time has passed.
        return (nextTimeToDisplay < currentTimeMillis);
    }
}
