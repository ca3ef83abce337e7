/*
 * Stand-in for com.dropbox.client2.session.AppKeyPair of the Dropbox Android SDK 1.x (not served
 * by Maven Central): the app's key and secret. The local store needs neither; they are only kept.
 */
package com.dropbox.client2.session;

public class AppKeyPair {

	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
