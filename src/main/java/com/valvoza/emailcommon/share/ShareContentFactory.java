package com.valvoza.emailcommon.share;

class ShareContentFactory {
	static final String DEFUALT_TITLE = "MailWise – your emails as clean, elegant chats.";
	static final String DEFUALT_SHORT_DESC = "I’m using MailWise on my Android for my personal and work email.";
	static final String DEFUALT_URL = "http://bit.ly/mailwiseshare";

	private static final String FACEBOOK_SHARING_LINK = "https://www.facebook.com/sharer/sharer.php?u=http%3A%2F%2Fbit.ly%2Fmailwiseshare";
	private static final String GOOGLE_PLUS_SHARING_LINK = "https://plus.google.com/share?url=http%3A%2F%2Fbit.ly%2Fmailwiseshare";
	// url=encode("http://bit.ly/mailwiseshare")
	// text=encode("MailWise – your emails as clean, elegant chats.")
	private static final String TWITTER_SHARING_LINK = "https://twitter.com/intent/tweet?text=MailWise%20%E2%80%93%20your%20emails%20as%20clean%2C%20elegant%20chats.&url=http%3A%2F%2Fbit.ly%2Fmailwiseshare";

	/** Constant Factory. Returns sharing content details, common to all social networks*/
	static ShareContent getShareContent(SocialNetworks sn) {
		// Only a default branch exists, so every network value gets the same title, description
		// and URL. A null sn throws NullPointerException at the switch.
		switch (sn) {
			default: return new ShareContent(DEFUALT_TITLE,DEFUALT_SHORT_DESC,DEFUALT_URL);
		}
	}

	/** Constant Factory. Returns the appropriate link to perform share operations*/
	static String getShareLink(SocialNetworks sn) {
		// The Facebook and Google Plus links embed DEFUALT_URL in URL-encoded form, so changing
		// DEFUALT_URL means changing them too. Other falls through to the plain DEFUALT_URL.
		switch (sn) {
			case Facebook: return FACEBOOK_SHARING_LINK;
			case Twitter: return TWITTER_SHARING_LINK;
			case Google_Plus: return GOOGLE_PLUS_SHARING_LINK;
			default: return DEFUALT_URL;
		}
	}
}
