package com.valvoza.email.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web client that lets the WebView load every URL itself.
 */
public class CustomWebClient extends WebViewClient {

	/**
	 * Links open inside this WebView instead of being handed to another app.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// false: the WebView handles the URL itself
		return false;
	}
	
}
