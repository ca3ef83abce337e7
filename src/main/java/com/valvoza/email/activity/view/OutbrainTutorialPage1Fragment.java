/*
 * Shows the first tutorial page: it inflates a fixed layout and makes its logo open the landing
 * page and log a click. The page takes no arguments, so newInstance only constructs it.
 */
package com.valvoza.email.activity.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvoza.email.R;
import com.valvoza.email.activity.SphereHelper;
import com.valvoza.emailcommon.report.context.BaseV4Fragment;

public class OutbrainTutorialPage1Fragment extends  BaseV4Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.outbrain_first_tutorrial_page1_fragment, container, false);
		ImageView image = (ImageView) v.findViewById(R.id.sphere_logo);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SphereHelper.openSphereLandingPage(getActivity());
				// Uses the same action name and empty label as the generic tutorial page, so logo
				// clicks from both report alike.
				OutbrainTutorialPage1Fragment.this.logEvent("sphere", "sphere_tutorial_sphere_logo_clicked_ACT", "");				
			}
		});
		return v;
	}
	
	public static Fragment newInstance() {
		OutbrainTutorialPage1Fragment fragment = new OutbrainTutorialPage1Fragment();
		return fragment;
	}
	
	@Override
	public String getBaseReportId() {
		
		return null;
	}
}
