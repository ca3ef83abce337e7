/*
 * Supplies the rows of the account-provider picker: display names, provider keys, setup-flow keys
 * and icons come from four resource arrays that are indexed in parallel by position. Every row
 * view shares one click listener. The listener gets the row's holder back from the view tag set at
 * bind time and passes its adapter position to onItemClick. onItemClick logs the choice and then
 * dispatches on the flow key. It starts an account-check task, opens Google, Exchange or manual
 * setup, or shows a dialog when Exchange is blocked.
 */
package com.valvoza.email.activity.setup.accountselect;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvoza.email.R;
import com.valvoza.email.RemoteBlockingHelper;
import com.valvoza.email.activity.setup.AccountSetupBasics;
import com.valvoza.email.activity.setup.GoogleAccountSetupActivity;
import com.valvoza.email.activity.tasks.CheckExistingAccountsTask;
import com.valvoza.email.activity.view.AddExchangeAcountBlockedDialog;
import com.valvoza.emailcommon.report.context.BaseActivity;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class EmailProvidersAdapter extends RecyclerView.Adapter<AccountSelectionViewHolder>{
    
    /**
     * Flow keys are matched against entries of mail_accounts_flow. GMAIL_SETUP is compared
     * case-sensitively, while the other three ignore case.
     */
    private static final String GMAIL_SETUP = "Gmail_setup";

    private static final String ACCOUNT_SETUP = "Account_setup";

    private static final String MANUAL_SETUP = "Manual_setup";
    
    private static final String EXCHANGE_SETUP = "Exchange_setup";


    /**
     * Provider keys are logged and passed to CheckExistingAccountsTask, which matches them as
     * substrings of device account names.
     */
    private final String[] mProviders;

    private final String[] mProvidersDisplayName;

    private final List<Drawable> mProviderImages;


    /**
     * Holds one flow key per position. A value that matches none of the four constants makes
     * onItemClick throw.
     */
    final private String[] mProviderFlow;

    private BaseActivity mActivity;
    
    /**
     * One tracker is shared by every CheckExistingAccountsTask this adapter starts.
     */
    private EmailAsyncTask.Tracker mTracker = new EmailAsyncTask.Tracker();

    
    public  EmailProvidersAdapter(BaseActivity activity) {
        mActivity = activity;
        mProvidersDisplayName = activity.getResources().getStringArray(R.array.accounts_providers_array);
        mProviders = activity.getResources().getStringArray(R.array.accounts_names_array);
        mProviderFlow = activity.getResources().getStringArray(R.array.mail_accounts_flow);

        // Icons are decoded once here, so binding only does a list lookup. The TypedArray is
        // recycled right after the loop because it is not needed again.
        TypedArray icons = activity.getResources().obtainTypedArray(R.array.accounts_providers_img_array);
        mProviderImages = new ArrayList<Drawable>();
        for(int i = 0; i < icons.length(); i++){
            Drawable tempIcon = icons.getDrawable(i);
            mProviderImages.add(tempIcon);
        }
        icons.recycle();
    }
    
    @Override
    public int getItemCount() {
        // The count follows the display-name array. The icon, provider and flow arrays must be at
        // least as long, because binding and clicks index them with the same position.
        return mProvidersDisplayName.length;
    }

    @Override
    public void onBindViewHolder(AccountSelectionViewHolder viewHolder, int position) {
       String providerName =  mProvidersDisplayName[position];
       Drawable image = mProviderImages.get(position);
       viewHolder.providerImage.setImageDrawable(image);
       viewHolder.providerTextView.setText(providerName);
       // The tag lets the shared LISTENER find this holder from the clicked view.
       viewHolder.itemView.setTag(viewHolder);
    }

    @Override
    public AccountSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                   LayoutInflater.from(parent.getContext()).inflate(R.layout.account_selection_provider_item, parent, false);
        // A single listener serves all rows. The position is resolved at click time rather than
        // captured here, so it stays correct after rows are rebound.
        v.setOnClickListener(LISTENER);
        return new AccountSelectionViewHolder(v);
    }
    
    private final View.OnClickListener LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecyclerView.ViewHolder vh = (RecyclerView.ViewHolder)v.getTag();
            int position = vh.getAdapterPosition();
            // NO_POSITION is returned while a row is being removed or before pending data changes
            // are laid out. A click in that state is ignored.
            if(position != RecyclerView.NO_POSITION){
                onItemClick(position);
            } 
        };
    } ;
    
    
    
    public void onItemClick(int position){
        String flow = mProviderFlow[position];
        String provider = mProviders[position];
        mActivity.logEvent("add_account", "add_account_email_provider_selected_ACT", provider);
        // This flow first inspects device accounts in the background. The task then shows a picker
        // or falls back to a setup screen.
        if(ACCOUNT_SETUP.equalsIgnoreCase(flow)){
            CheckExistingAccountsTask existingAccountsTask = new CheckExistingAccountsTask(mTracker, mActivity, flow, provider);
            existingAccountsTask.executeParallel();
        } else if(GMAIL_SETUP.equals(flow)) {
            onGmailSetup();
        } else if(EXCHANGE_SETUP.equalsIgnoreCase(flow)) {  
            // If Exchange is not blocked, the Exchange setup screen opens directly. Otherwise a
            // dialog is shown under the tag "purchase_upgrade".
            if (!RemoteBlockingHelper.isExchangeBlocked(mActivity))
                mActivity.startActivity(AccountSetupBasics.actionSetupExchangeNormalModeIntent(mActivity));
            else {
                AddExchangeAcountBlockedDialog paymentDialog = null;
                if (paymentDialog == null)
                    paymentDialog = AddExchangeAcountBlockedDialog.newInstance();

                if (!paymentDialog.isVisible()) {
                    paymentDialog.show(mActivity.getFragmentManager(), "purchase_upgrade");
                }
            } 
        } else if (MANUAL_SETUP.equalsIgnoreCase(flow)) {
            AccountSetupBasics.actionNewAccount(mActivity);
        } else {
            // Any other flow value fails loudly, so mail_accounts_flow may only contain the four
            // keys above.
            throw new IllegalStateException("Unknown action type: " + flow);
        }

    }
    
    private void onGmailSetup(){
        GoogleAccountSetupActivity.actionNewGoogleAccount(mActivity);
    }
}
