/*
 * Stand-in for com.dropbox.client2.session.AbstractSession of the Dropbox Android SDK 1.x (not
 * served by Maven Central): a session is linked while it holds an access token. Called members
 * only.
 */
package com.dropbox.client2.session;

public abstract class AbstractSession {

	private final AppKeyPair mAppKeyPair;
	private String mAccessToken;

	protected AbstractSession(AppKeyPair appKeyPair) {
		mAppKeyPair = appKeyPair;
	}

	public AppKeyPair getAppKeyPair() {
		return mAppKeyPair;
	}

	public synchronized boolean isLinked() {
		return mAccessToken != null;
	}

	public synchronized void unlink() {
		mAccessToken = null;
	}

	public synchronized void setOAuth2AccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public synchronized String getOAuth2AccessToken() {
		return mAccessToken;
	}
}
