/*
 * Stand-in for com.dropbox.client2.android.AuthActivity of the Dropbox Android SDK 1.x (not served
 * by Maven Central): the screen the authentication passes through. The local store asks nothing, so
 * it closes at once and hands the user back to the screen that started it.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
