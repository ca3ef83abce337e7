/*
 * Shows a one-button dialog that introduces filtered folders, built on MailwiseDialog. newInstance
 * stores the title, body and button string resource ids in the arguments. show adds the dialog
 * through a fragment transaction. onCreateView reveals a sample image in the view built by the
 * base class. The button and cancelling both set the same preference flag that
 * AutoBccFeatureDialog sets, so seeing either dialog marks that flag done.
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
 * Dialog introducing the filtered folders feature
 */
public class FilterdFolderFeatureDialog extends MailwiseDialog implements DialogInterface.OnCancelListener{


    private static Logger LOG = Logger.getLogger(FilterdFolderFeatureDialog.class);


    public static FilterdFolderFeatureDialog newInstance() {
        final FilterdFolderFeatureDialog dialog = new FilterdFolderFeatureDialog();

        // The capacity of 3 matches the three resource ids stored below.
        final Bundle bundle = new Bundle(3);
        bundle.putInt("titleResId", R.string.filter_folders_feature_dialog_title);
        bundle.putInt("bodyResId", R.string.filter_folders_feature_dialog_body);
        bundle.putInt("buttonResId", R.string.filter_folders_feature_dialog_button);

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling, such as with a back press (allowed because onCreate sets the dialog
        // cancelable), records the flag just as the button does.
        Preferences.getPreferences(getActivity()).setDisplayImproveExpirenceDialogAsDone();
    }

    /**
     * Show the filtered folder feature dialog
     * @param fragmentManager the manger of the fragment in which the Filtered folder are showed.
     */
    public static void show(FragmentManager fragmentManager) {
        final FilterdFolderFeatureDialog dialog = newInstance();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(dialog, "FilterdFolderFeatureDialog");
        // The fragment is added with no container, so it shows as a dialog window. Allowing state
        // loss avoids an exception when show is called after the activity has saved its state, at
        // the risk of losing the add on restore.
        ft.commitAllowingStateLoss();

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setCancelable(true);
    }

    @Override
    public String getBaseReportId() {
        return "filter_folder_feature_dialog_SCR";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The cast and calls below depend on the base layout containing
        // mailwise_dialog_body_image.
        final ImageView body_image = (ImageView) view.findViewById(R.id.mailwise_dialog_body_image);
        body_image.setVisibility(View.VISIBLE);
        // A background drawable is stretched to the view's bounds. The scale type set on the next
        // line applies only to image content, and none is set here.
        body_image.setBackgroundResource(R.drawable.filter_sample);
        body_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return view;
    }

    @Override
    public void onButtonClicked() {
        // Dismissing with allowing state loss means a tap after the activity has saved its state
        // does not throw.
        LOG.info("onButtonClicked() - see the filter folder new feature dialog");
        // mark the fact that the user has viewed the dialog
        Preferences.getPreferences(getActivity()).setDisplayImproveExpirenceDialogAsDone();

        // do nothing more
        dismissAllowingStateLoss();
    }
}
