/*
 * Holds the provider name text view and image view of one account-selection list row, found once
 * when the holder is created so binding code can set them directly.
 */
package com.valvoza.email.activity.setup.accountselect;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;

public class AccountSelectionViewHolder extends RecyclerView.ViewHolder{

    TextView providerTextView;
    ImageView providerImage;

    public AccountSelectionViewHolder(View itemView) {
        super(itemView);

        providerTextView = UiUtilities.getView(itemView, R.id.provider_name);
        providerImage = UiUtilities.getView(itemView, R.id.provider_image);
    }
}
