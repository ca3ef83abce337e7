package com.valvoza.emailcommon.share;

/** A basic value object, representing the content to be shared through sharing facilities */
class ShareContent {
	// short title may be used as the subject of an email, for example
	public final String mTitle;
	// short description may be used as the additional text, in addition to the URL
	public final String mShortDescription;
	// URL of the online resource to be shared
	public final String mUrl;

	/**
	 * Fields are public and final, so an instance never changes after construction. In the shown
	 * code only ShareContentFactory creates instances.
	 */
	ShareContent(String title, String shorDesc, String url) {
		mTitle = title;
		mShortDescription = shorDesc;
		mUrl = url;
	}
}
