/*
 * Builds a web view fragment for help pages; it passes the page URL under the "url" argument key
 * and reports the screen id help_web_view_SCR.
 */
package com.valvoza.email.activity;

import android.os.Bundle;

public class HelpWebViewFragment extends CustomWebViewFragment {

	public static final HelpWebViewFragment newInstance(String url) {
		HelpWebViewFragment fargment = new HelpWebViewFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		fargment.setArguments(args);
		return fargment;
	}
	
	@Override
	public String getBaseReportId() {
		return "help_web_view_SCR";
	}	
	
}
