/*
 * Shows a one-button dialog that introduces the auto BCC feature, built on MailwiseDialog.
 * newInstance stores the title, body and button string resource ids in the arguments bundle. show
 * adds the dialog through a fragment transaction. onCreateView takes the view built by the base
 * class and reveals an image inside it. Tapping the button and cancelling both mark the same
 * preference flag as done, so either way out counts as having seen the dialog.
 */
package com.valvoza.email.activity.view;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvoza.email.R;
import com.valvoza.emailcommon.Preferences;

import org.apache.log4j.Logger;

/**
 * Dialog introducing the auto BCC feature
 */
public class AutoBccFeatureDialog extends MailwiseDialog implements DialogInterface.OnCancelListener{


    private static Logger LOG = Logger.getLogger(AutoBccFeatureDialog.class);


    public static AutoBccFeatureDialog newInstance() {
        final AutoBccFeatureDialog dialog = new AutoBccFeatureDialog();

        // The capacity of 3 matches the three resource ids stored below.
        final Bundle bundle = new Bundle(3);
        bundle.putInt("titleResId", R.string.auto_bcc_feature_dialog_title);
        bundle.putInt("bodyResId", R.string.auto_bcc_feature_dialog_body);
        bundle.putInt("buttonResId", R.string.auto_bcc_feature_dialog_button);

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling, such as with a back press (allowed because onCreate sets the dialog
        // cancelable), records the same flag as the button. A user who backs out is not shown the
        // dialog again on account of that flag.
        Preferences.getPreferences(getActivity()).setDisplayImproveExpirenceDialogAsDone();
    }

    /**
     * Show the auto BCC feature dialog
     * @param fragmentManager the manager used to add the dialog.
     */
    public static void show(FragmentManager fragmentManager) {
        final AutoBccFeatureDialog dialog = newInstance();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The fragment is added with no container view, so it appears as a dialog window.
        // commitAllowingStateLoss lets show be called after the activity has saved its state, at
        // the risk of the add being lost if that state is restored.
        ft.add(dialog, "FilterdFolderFeatureDialog");
        ft.commitAllowingStateLoss();

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setCancelable(true);
    }

    @Override
    public String getBaseReportId() {
        return "auto_bcc_feature_dialog_SCR";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The cast and the calls below depend on the base layout containing
        // mailwise_dialog_body_image. CENTER_INSIDE shrinks the picture to fit without cropping
        // and never enlarges it.
        final ImageView body_image = (ImageView) view.findViewById(R.id.mailwise_dialog_body_image);
        body_image.setVisibility(View.VISIBLE);
        body_image.setImageResource(R.drawable.auto_bcc_feature);
        body_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return view;
    }

    @Override
    public void onButtonClicked() {
        // Dismissing with allowing state loss means a tap that arrives after the activity has
        // saved its state does not throw.
        LOG.info("onButtonClicked() - see the filter folder new feature dialog");
        // mark the fact that the user has viewed the dialog
        Preferences.getPreferences(getActivity()).setDisplayImproveExpirenceDialogAsDone();

        // do nothing more
        dismissAllowingStateLoss();
    }
}
