/*
 * Shows a page with an optional image, optional text and an optional button row, all chosen by
 * values in its arguments. newInstance stores the image id, text id and button flag. onCreate
 * copies them into fields. onCreateView uses those fields to choose what to show, and a resource
 * id of 0 hides the matching view. The OK button finishes the host activity, and learn more opens
 * a fixed landing page in an in-app web view.
 */
package com.valvoza.email.activity.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.emailcommon.report.context.BaseV4Fragment;

/**
 * Page with an image and text shown to existing users about their upgrade, with optional buttons
 */
public class ExistingUserUpgradeFragment extends BaseV4Fragment {
    
    private static final String ENABLE_OK_BUTTON_BUNDLE_ID = "enable_ok_button";

    private static final String EXISTING_USERS_UPGRADE_LANDING_URL = "http://mailapp.example/pro-free-upgrade/";
    
    /**
     * Despite its name, this key holds the image resource id.
     */
    public static final String ID_BUNDLE = "bundle";
    public static final String TEXT_BUNDLE_ID = "text_bundle_string";
    
    /**
     * Read from the arguments in onCreate; false when there are no arguments, which hides the
     * button row.
     */
    private boolean hasButtons;
    


    /**
     * A value of 0 means none. Android resource ids are never 0, so zero cannot clash with a real
     * drawable or string.
     */
    int mImage_res_id;
    int mText_res_id;
    
    public static ExistingUserUpgradeFragment newInstance(int imgId, int textId, boolean enableOkButton) {
        ExistingUserUpgradeFragment f = new ExistingUserUpgradeFragment();
        Bundle args = new Bundle();
        args.putInt(ID_BUNDLE, imgId);
        args.putInt(TEXT_BUNDLE_ID, textId);
        args.putBoolean(ENABLE_OK_BUTTON_BUNDLE_ID, enableOkButton);
        f.setArguments(args);

        return f;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor and then
     * restores the arguments. That is why the inputs travel in the bundle and not as constructor
     * parameters.
     */
    @SuppressLint("ValidFragment")
    public ExistingUserUpgradeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both ids fall back to 0, so the page shows neither image nor text.
        mImage_res_id = getArguments() != null ? getArguments().getInt(ID_BUNDLE) : 0;
        mText_res_id = getArguments() != null ? getArguments().getInt(TEXT_BUNDLE_ID) : 0;
        hasButtons = getArguments() != null ? getArguments().getBoolean(ENABLE_OK_BUTTON_BUNDLE_ID) : false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
       
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.existing_user_upgrade_intro_fragment, container, false);
        LinearLayout buttons = (LinearLayout)v.findViewById(R.id.existing_user_upgrade_buttons);
        if (hasButtons){
            buttons.setVisibility(View.VISIBLE);
            Button ok_button = (Button)v.findViewById(R.id.existing_user_upgrade_ok_button);
            ok_button.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // This finishes the whole host activity, not just this page.
                    getActivity().finish();
                }
            });
            Button learn_more = (Button)v.findViewById(R.id.existing_user_upgrade_learnmore_button);
            learn_more.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                openSphereExisitinUsersUpgradeLandingPage(v.getContext());
                    
                }
            });
        }else{
            buttons.setVisibility(View.GONE);
        }
        
        ImageView img = (ImageView)v.findViewById(R.id.outbrain_tutorial_image);
        // The image is hidden rather than left empty when no id was given.
        if (mImage_res_id != 0){
            img.setImageDrawable(v.getResources().getDrawable(mImage_res_id));
        }else{
            img.setVisibility(View.GONE);
        }
        TextView txt = (TextView)v.findViewById(R.id.outbrain_tutorial_dialog_body);
        if (mText_res_id != 0){
            // The text is made visible explicitly so that it shows whatever the layout's initial
            // visibility is.
            txt.setVisibility(View.VISIBLE);
            txt.setText(v.getResources().getString(mText_res_id));
        }else{
            txt.setVisibility(View.GONE);
        }
        return v;
    
    }
    
    /**
     * The method is static, so the landing page can be opened without this fragment.
     */
    public static void openSphereExisitinUsersUpgradeLandingPage(Context context){
        UiUtilities.openExternalLinkInFragmentWebView(context, EXISTING_USERS_UPGRADE_LANDING_URL);
    }

    @Override
    public String getBaseReportId() {
        return "existing_user_upgrade_fragment_SCR";
    }

    
}
