/*
 * Tells beta users about an upgrade in a dialog that cannot be cancelled. The OK button dismisses
 * it, and the learn-more button opens a fixed landing page through UiUtilities in an in-app web
 * view. Any dismissal also finishes the host activity, so closing the dialog closes the screen
 * that showed it.
 */
package com.valvoza.email.activity.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;

/**
 * Dialog telling beta users about the upgrade
 */
public class BetaUpgradeDialog extends MailwiseDialogV4 {


    private static final String SPHERE_BETA_UPGRADE_LANDING_URL = "http://mailapp.example/stories-beta-users/";


	public static BetaUpgradeDialog newInstance() {
        BetaUpgradeDialog dialog = new BetaUpgradeDialog();
        // Retaining the instance keeps this fragment object through configuration changes such as
        // rotation, instead of rebuilding it from its arguments.
        dialog.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putInt("buttonResId", R.string.ok);
        dialog.setArguments(args);
		return dialog;
	}

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Back presses are ignored, so the OK button is the only control in this class that
        // dismisses the dialog.
        setCancelable(false);
    }
    
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.outbrain_beta_upgrade_dialog, container, false /*attachToRoot*/ );     

        m_okButton = (Button) view.findViewById(R.id.outbrain_beta_upgrade_ok_button);
        // This class inflates its own layout rather than calling super.onCreateView. It therefore
        // points the inherited m_okButton field at this layout's button and applies the inherited
        // button text id.
        m_okButton.setText(mButtonStringResId);
        m_okButton.setVisibility(View.VISIBLE);
        m_okButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                BetaUpgradeDialog.this.dismiss();
                
            }
        });
        
        Button learnMoreButton = (Button) view.findViewById(R.id.outbrain_beta_upgrade_learnmore_button);
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onLernMoreClicked(v);               
            }
        });
                
        return view;
    }

    @Override
    public String getBaseReportId() {
        return "sphere_beta_upgrade_popup_SCR";
    }

	
	/**
	 * Left empty because the OK listener set in onCreateView does the dismissing itself.
	 */
	@Override
	public void onButtonClicked() {
	}
	


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This guard skips the finish when the fragment is no longer attached or the activity is
        // already closing.
        if (getActivity() != null && !getActivity().isFinishing()){
            getActivity().finish();
        }
    }


    public void onLernMoreClicked(View view){
        openSphereBetaUpgradeLandingPage(view.getContext());
    }
    

    /**
     * The method is static, so the page can be opened without a dialog instance.
     */
    public static void openSphereBetaUpgradeLandingPage(Context context){
        UiUtilities.openExternalLinkInFragmentWebView(context, SPHERE_BETA_UPGRADE_LANDING_URL);
    }
}
