/*
 * Hosts OutbrainSitesConfigFragment in a cancelable dialog where only the OK button is visible,
 * and finishes the host activity when the dialog is dismissed. newInstance supplies only the
 * button text. onCreateView hides the title and body, adds the child fragment with the activity's
 * intent extras merged into its arguments, and wires the button to dismiss, which leads to
 * onDismiss.
 */
package com.valvoza.email.activity.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvoza.email.R;

/**
 * Site favorites selection dialog.
 */
public class OutbrainFavoritesSitesSelectionDialog  extends MailwiseDialogV4 {

    public OutbrainFavoritesSitesSelectionDialog() {
    }
    public static OutbrainFavoritesSitesSelectionDialog newInstance() {
        OutbrainFavoritesSitesSelectionDialog sitesSelectionDialog = new OutbrainFavoritesSitesSelectionDialog();
        sitesSelectionDialog.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putInt(BUTTON_RES_ID, R.string.ok);
        sitesSelectionDialog.setArguments(args);
        return sitesSelectionDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {

        super.onCreate(savedInstanceBundle);
        // Replaces the base class's setCancelable(false), so the dialog can also be dismissed
        // without the button, which still finishes the activity.
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflaterObject, ViewGroup viewGroup,
            Bundle bundle) {
        View root =
                layoutInflaterObject.inflate(R.layout.outbrain_favorite_selection_dialog, viewGroup, false);

        TextView title = (TextView) root.findViewById(R.id.outbrain_favorite_selection_dialog_title);
        title.setVisibility(View.GONE);

        TextView body = (TextView) root.findViewById(R.id.outbrain_favorite_selection_dialog_body);
        body.setVisibility(View.GONE);

        m_okButton = (Button) root.findViewById(R.id.outbrain_favorite_selection_ok_button);
        m_okButton.setText(mButtonStringResId);
        m_okButton.setVisibility(View.VISIBLE);
        // This listener replaces the inherited onClick, so the button dismisses directly and does
        // not go through onButtonClicked.
        m_okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        View outbrainWebsitesTable = root.findViewById(R.id.fragment_container);
        // The site list is added only when the layout has the fragment container.
        if (outbrainWebsitesTable != null) {
            // A saved state means the view is being re-created, so the child fragment is added
            // only on first creation and no second copy is stacked.
            if (bundle != null) {
                return root;
            }
            OutbrainSitesConfigFragment fargment = OutbrainSitesConfigFragment.newInstance("sphere_favorite_sites_site_like_toggle_ACT", false);
            Bundle tmpArgs = fargment.getArguments();
            // Intent extras are merged into the arguments from newInstance; for a key present in
            // both, the intent's value wins.
            tmpArgs.putAll(getActivity().getIntent().getExtras());
            fargment.setArguments(tmpArgs);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fargment).commit();
            outbrainWebsitesTable.setVisibility(View.VISIBLE);
            outbrainWebsitesTable.refreshDrawableState();
        }
        return root;
    }
    @Override
    public void onButtonClicked() {
        dismiss();
    }

    @Override
    public String getBaseReportId() {
        return "sphere_favorite_sites_SCR";
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Finishes the activity only when it is still attached and not already finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }
}
