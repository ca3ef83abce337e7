/*
 * Stand-in for com.dropbox.client2.android.AndroidAuthSession of the Dropbox Android SDK 1.x (not
 * served by Maven Central). The files are stored on this machine (see DropboxAPI), so there is no
 * remote consent to ask for: starting the authentication grants a new token at once and opens
 * AuthActivity, which closes straight away, so the caller comes back through onResume, where
 * authenticationSuccessful() and finishAuthentication() complete the link as with the real SDK.
 */
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession extends AbstractSession {

	/** The token granted by the last authentication that no session has finished yet. */
	private static String sPendingToken;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
		super(appKeyPair);
	}

	public void startOAuth2Authentication(Context context) {
		synchronized (AndroidAuthSession.class) {
			sPendingToken = "local-" + UUID.randomUUID();
		}
		Intent intent = new Intent(context, AuthActivity.class);
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public boolean authenticationSuccessful() {
		synchronized (AndroidAuthSession.class) {
			return sPendingToken != null;
		}
	}

	public void finishAuthentication() throws IllegalStateException {
		synchronized (AndroidAuthSession.class) {
			if (sPendingToken == null) {
				throw new IllegalStateException("no authentication to finish");
			}
			setOAuth2AccessToken(sPendingToken);
			sPendingToken = null;
		}
	}
}
