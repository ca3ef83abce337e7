/*
 * Shows one tutorial page with an optional image, optional text, and either a logo that opens the
 * landing page or an OK button. newInstance puts the resource ids and the button choice in the
 * arguments bundle. onCreate copies them to fields and onCreateView applies them, hiding whatever
 * is unset. The OK button clears the first-time preference and finishes the activity.
 */
package com.valvoza.email.activity.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.SphereHelper;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.report.context.BaseV4Fragment;

public class OutbrainTutorialFragment extends BaseV4Fragment{

	public static final String ID_BUNDLE = "bundle";
	public static final String TEXT_BUNDLE_ID = "text_bundle_string";
	private static final String ENABLE_OK_BUTTON_BUNDLE_ID = "enable_ok_button";

	/**
	 * 
	 * Creates an outbrain tutorial fragment that displays image identified by image_res_id
	 * in the fragment. To add meta text, text_res_id must be an identifier of a string resource.
	 *  if not used, this field should be 0
	 * @param image_res_id identifier of a drawable resource
	 * @param text_res_id identifier of a string resource or 0 if no text is required
	 * @param enable_okbutton whether to display a 'OK' button instead of the sphere logo
	 */
	public static OutbrainTutorialFragment newInstance(int image_res_id, int text_res_id, boolean enable_okbutton){
		// Values go into the arguments bundle so they survive re-creation of the fragment.
		OutbrainTutorialFragment new_fragment = new OutbrainTutorialFragment();
		
		Bundle bundle = new Bundle();

		bundle.putInt(ID_BUNDLE, image_res_id);
		bundle.putInt(TEXT_BUNDLE_ID, text_res_id);
		bundle.putBoolean(ENABLE_OK_BUTTON_BUNDLE_ID, enable_okbutton);
		new_fragment.setArguments(bundle);
		return new_fragment;
	}
	
	/**
	 * A value of 0 means no image or no text, and the matching view is hidden.
	 */
	int mImage_res_id;
	int mText_res_id;
	private boolean hasOkButton;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value falls back to 0 or false when no arguments exist, which hides image and text
        // and shows the logo instead of the OK button.
        mImage_res_id = getArguments() != null ? getArguments().getInt(ID_BUNDLE) : 0;
        mText_res_id = getArguments() != null ? getArguments().getInt(TEXT_BUNDLE_ID) : 0;
        hasOkButton = getArguments() != null ? getArguments().getBoolean(ENABLE_OK_BUTTON_BUNDLE_ID) : false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		View v = inflater.inflate(R.layout.outbrain_tutorial_fragment, container, false);
		final ImageView sphereLogo = (ImageView) v.findViewById(R.id.sphere_logo);
		// The listener is attached even when the logo is hidden below; it only fires while the
		// logo is visible.
		sphereLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SphereHelper.openSphereLandingPage(getActivity());
				OutbrainTutorialFragment.this.logEvent("sphere", "sphere_tutorial_sphere_logo_clicked_ACT", "");
			}
		});
		
		Button ok_button = (Button) v.findViewById(R.id.outbrain_tutorial_ok_button);
		// Exactly one of the logo and the OK button ends up visible.
		if(hasOkButton){
			sphereLogo.setVisibility(View.GONE);
			ok_button.setVisibility(View.VISIBLE);
			ok_button.refreshDrawableState();
			ok_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks the first-run tutorial as seen, through the application context,
					// before closing the activity.
					Preferences.getPreferences(v.getContext().getApplicationContext()).setOutBrainFirstTime(false);
					getActivity().finish();
				}
			});
		} else {
			ok_button.setVisibility(View.GONE);
			sphereLogo.setVisibility(View.VISIBLE);
		}
		
		ImageView img = (ImageView) v.findViewById(R.id.outbrain_tutorial_image);
		// 0 is never a valid resource id, so it serves as "no image"; GONE also frees the image's
		// layout space.
		if(mImage_res_id != 0){
			img.setImageDrawable(v.getResources().getDrawable(mImage_res_id));;
		} else {
			img.setVisibility(View.GONE);
		}
		
		TextView txt = (TextView) v.findViewById(R.id.outbrain_tutorial_dialog_body);
		// Visibility is set explicitly in both branches, so the layout's default does not decide
		// it.
		if (mText_res_id != 0){
			txt.setVisibility(View.VISIBLE);
			txt.setText(v.getResources().getText(mText_res_id));
			
		} else {
			txt.setVisibility(View.GONE);
		}
		return v;
	}
	
	@Override
	public String getBaseReportId() {
		return null;
	}

}
