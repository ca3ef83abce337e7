package com.valvoza.emailcommon.share;

/**
 * The social networks, which we share with...
 * Also includes the "other" ones, which are enumerated by the native sharing mechanisms of android
 */
public enum SocialNetworks {
	/**
	 * Other, and any value without its own branch, gets the generic ACTION_SEND intent.
	 */
	Facebook, Twitter, Google_Plus, Other
}
