/*
 * Lists email addresses from a DeviceAccountsModel so the user can pick one to set up. setData
 * takes the model's uniqueUnExistingEmails list and refreshes; before that call, or after a null
 * model, the list is empty. Each row shows an address and an icon chosen by domain substring. A
 * click goes through a shared listener to onItemClick, which starts Google setup for addresses
 * that isGoogleAccount accepts and generic setup otherwise, with the address filled in.
 */
package com.valvoza.email.activity.setup.accountselect;

import android.accounts.Account;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvoza.email.R;
import com.valvoza.email.activity.setup.AccountSetupBasics;
import com.valvoza.email.activity.setup.GoogleAccountSetupActivity;
import com.valvoza.emailcommon.report.context.BaseActivity;
import com.valvoza.emailcommon.utility.Utility;

import java.util.List;

public class ExistingAccountsAdapter extends RecyclerView.Adapter<AccountSelectionViewHolder>{
    
    private DeviceAccountsModel mData;
    
    private List<String> mDisplayData;
        
    private BaseActivity mActivity;

    
    public ExistingAccountsAdapter(BaseActivity activity) {
        mActivity = activity;
    }
    
    /**
     * A null model clears the list, and getItemCount then returns 0, so binding never reads a null
     * mDisplayData.
     */
    public void setData(DeviceAccountsModel deviceAccountModel){
        mData = deviceAccountModel;
        if (mData == null)
            mDisplayData = null;
        else
            mDisplayData = mData.uniqueUnExistingEmails;
        notifyDataSetChanged();        
    }
    
    @Override
    public int getItemCount() {
        if(mDisplayData == null){
            return 0;
        }
        return mDisplayData.size();
    }

    @Override
    public void onBindViewHolder(AccountSelectionViewHolder viewHolder, int position) {
       String emailAddress = mDisplayData.get(position);
       viewHolder.providerTextView.setText(emailAddress);
       viewHolder.itemView.setTag(viewHolder);
       setProviderIcon(viewHolder, emailAddress);
    }
    
    private void setProviderIcon(AccountSelectionViewHolder viewHolder, String email){
        // isGoogleAccount runs on every bind, so each bind performs an account lookup through
        // Utility.
        if (isGoogleAccount(email)) {
            viewHolder.providerImage.setImageResource(R.drawable.account_select_google_white_small);
        } else if (email.contains("@yahoo.")) {
            viewHolder.providerImage.setImageResource(R.drawable.account_select_yahoo_white_small);
        } else if (email.contains("@hotmail.")) {
            viewHolder.providerImage.setImageResource(R.drawable.account_select_hotmail_white_small);
        } else if (email.contains("@outlook.com") || email.contains("@msn.com") || email.contains("@office365.com")) {
            viewHolder.providerImage.setImageResource(R.drawable.account_select_outlook_white_small);
        } else if (email.contains("@aol.")) {
            viewHolder.providerImage.setImageResource(R.drawable.account_select_aol_white_small);
        } else {
            viewHolder.providerImage.setImageResource(R.drawable.account_select_other_white_small);
        }
    }

    @Override
    public AccountSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                   LayoutInflater.from(parent.getContext()).inflate(R.layout.account_selection_existing_account_item, parent, false);
        v.setOnClickListener(LISTENER);
        return new AccountSelectionViewHolder(v);
    }
    
    private final View.OnClickListener LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecyclerView.ViewHolder vh = (RecyclerView.ViewHolder)v.getTag();
            // The position is resolved at click time, and NO_POSITION, reported for rows being
            // removed, is ignored.
            int position = vh.getAdapterPosition();
            if(position != RecyclerView.NO_POSITION){
                onItemClick(position);
            } 
        };
    } ;
    
    
    /**
     * Returns true if the device has a Google account with this exact name or if
     * Utility.isGmailEmailAddress accepts the address. Either condition alone is enough.
     */
    private boolean isGoogleAccount(String selectedAccountEmail) {
        Account account = Utility.getGoogleAccountByName(mActivity, selectedAccountEmail);
        boolean isGmailEmailAddress = Utility.isGmailEmailAddress(selectedAccountEmail);
        return account != null || isGmailEmailAddress;
    }
    
    
    private void onItemClick(int position){
        // The event is logged before the branch and without the address, so both setup paths
        // record it the same way.
        mActivity.logEvent("add_account", "add_account_existing_account_selected_ACT", "");
        String selectedAccountEmail = mDisplayData.get(position);
        if(isGoogleAccount(selectedAccountEmail)){
           GoogleAccountSetupActivity.actionNewSpecifiedGoogleAccount(mActivity, selectedAccountEmail);
        } else {
           // This is the reverse of CheckExistingAccountsTask's fallback, which passes no address
           // and a provider key instead.
           AccountSetupBasics.actionNewSpecifiedAccount(mActivity, selectedAccountEmail, null);
        }
    }
    
}
