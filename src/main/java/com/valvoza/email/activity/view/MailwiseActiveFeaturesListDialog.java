package com.valvoza.email.activity.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.valvoza.email.R;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.emailcommon.report.context.BaseDialogFragment;

import java.util.ArrayList;

/**
 * Lists the features the user owns: the Play Store items and the coupon features the billing
 * manager has cached.
 */
public class MailwiseActiveFeaturesListDialog extends BaseDialogFragment {
    private static final String FEATURES_KEY = "features";

    public static MailwiseActiveFeaturesListDialog newInstance(BillingManager bm) {
        MailwiseActiveFeaturesListDialog dialog = new MailwiseActiveFeaturesListDialog();
        Bundle args = new Bundle();
        args.putCharSequenceArrayList(FEATURES_KEY, bm.getCachedFeaturesCharArrayList());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<CharSequence> features = getArguments().getCharSequenceArrayList(FEATURES_KEY);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.about_dialog_owned_items)
                .setItems(features.toArray(new CharSequence[features.size()]), null)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public String getBaseReportId() {
        return "owned_features_SCR";
    }
}
