package com.valvoza.emailcommon.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Helper library which provides sharing capabilities for social networks/channels
 */
public class ShareUtility {

	private static final Logger LOG = Logger.getLogger(ShareUtility.class);

	/**
	 * optional callback interface for this utility
	 * This callback will refer to all sharing attempts, whether they would be direct
	 * or via external apps (such as the android intent facility to share)
	 */
	public interface ShareCallback {
		void onShareCompleted(SocialNetworks socialNetwork);
		void onShareFailed(SocialNetworks socialNetwork);
	}

	/**
	 * Share the product via the social network requested. If something goes
	 * wrong with sharing, the callback is informed about the failure
	 * @param context
	 * 		application context
	 * @param sn
	 * 		social network which is the target for the sharing. Can be other, which means some social
	 * 		network that is not listed. This will result to a "send link" android native dialog, where
	 * 		the user attempts to choose the working social network for him.
	 * @param callback
	 * 		performs the suitable ops for completed or failed operations
	 * 		Might be null.
	 */
	public static void shareVia(Context context, SocialNetworks sn, ShareCallback callback) {
		// sn.toString() throws on a null sn before any intent is built, and the callback is not
		// called.
		LogMF.info(LOG,"shareVia() - share intent in  SN:{0}", sn.toString());
		Intent shareIntent = null;
		switch (sn) {
			case Facebook : shareIntent = getFacebookShareIntent(context); break;
			case Twitter : shareIntent = getTwitterShareIntent(context); break;
			// Google Plus always opens its web share page and never looks for an installed app.
			case Google_Plus : shareIntent = getUrlBrowserShareIntent(ShareContentFactory.getShareLink(SocialNetworks.Google_Plus)); break;
			default : break;
		}

		// Only Other reaches here, because the Facebook and Twitter builders always return an
		// intent, falling back to a browser link.
		if(shareIntent==null){
			// send the default intent
			shareIntent = getDefaultShareIntent(context,SocialNetworks.Other);
		}
		// final handling of intent
		shareViaIntent(context, shareIntent, sn, callback);
	}

	/**
	 * Attempts to share via the intenet received
	 * Also handles calling of callback accordingly
	 */
	private static void shareViaIntent(Context context, Intent shareIntent, SocialNetworks sn, ShareCallback callback) {
		LogMF.info(LOG,"shareViaIntent() - share intent via ={0}",sn);
		try {
			// Any exception from startActivity, such as no activity matching the intent, is caught
			// below and never reaches the caller.
			context.startActivity(shareIntent);
			// apparently we have started the suitable intent, so we are happy here
			if(callback!=null){
				callback.onShareCompleted(sn);
			}
		} catch (Exception e) {
			// share operation failed
			if(callback!=null){
				callback.onShareFailed(sn);
			}
			// report share fail and continue as nothing happened
			LogMF.error(LOG,e, "shareViaIntent() - share intent fail via={0}",new Object[]{sn});
		}
	}

	/**
	 * Creates the default share intent, which will be used in case of specific failures ...
	 */
	private static Intent getDefaultShareIntent(Context context, SocialNetworks network) {
		// creates the intent for using share via.
		// this intent is general, i.e. does not refer to a specific social network, but rather to everything
		ShareContent ashareContent = ShareContentFactory.getShareContent(network);
	    Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    // The Facebook and Twitter lookups query activities against this text/plain SEND intent,
	    // so changing the type changes which apps they can find.
	    sendIntent.setType("text/plain");
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, ashareContent.mTitle);
	    // The text is the short description, a space, then the URL. The same string goes into
	    // EXTRA_TITLE as well.
	    sendIntent.putExtra(Intent.EXTRA_TEXT, ashareContent.mShortDescription+" "+ashareContent.mUrl);
	    sendIntent.putExtra(Intent.EXTRA_TITLE, ashareContent.mShortDescription+" "+ashareContent.mUrl);
	    return sendIntent;
	}

	/**
	 * Creates the suitable intent to share in Facebook.
	 * From this point, we should check IF we can dispatch one of the Facebook Client apps (direct or not)
	 */
	private static Intent getFacebookShareIntent(Context context){
		// creates the intent for using share via.
		// this intent is general, i.e. does not refer to a specific social network, but rather to everything
		Intent sendIntent = getDefaultShareIntent(context, SocialNetworks.Facebook);
		// check if the facebook client exists in the list of apps supporting this send mode
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(sendIntent, 0);
		// The first activity whose class name contains "facebook" wins. The match is
		// case-sensitive.
		for (ResolveInfo winfo : resInfo) {
		    if(winfo.activityInfo.name.contains("facebook")){
		        ActivityInfo activitys = winfo.activityInfo;
		        ComponentName name=new ComponentName(activitys.applicationInfo.packageName, activitys.name);
		        sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		        // setFlags replaces any flags set earlier rather than adding to them.
		        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        // An explicit component sends the intent straight to that activity, with no app
		        // chooser.
		        sendIntent.setComponent(name);
		        return sendIntent;
		    }
		}
		// if we did not find the appropriate facbook client to perform the share, we open the URL in the browser
		return getFacbookBrowserShareIntent();
	}

	/**
	 * Get an android intent, which will open the browser on the link passed
	 */
	private static Intent getUrlBrowserShareIntent(String url){
		// A VIEW intent on an http(s) URI opens whatever handles the link, usually a browser.
		Intent shareIntent = new Intent(Intent.ACTION_VIEW);
		shareIntent.setData(Uri.parse(url));
		return shareIntent;
	}

	/**
	 * Get an android intent, which will open the browser on the specific link, in order to perform the
	 * sharing via facebook site,
	 */
	private static Intent getFacbookBrowserShareIntent(){
		return getUrlBrowserShareIntent(ShareContentFactory.getShareLink(SocialNetworks.Facebook));
	}

	/**
	 * Makes the twitter sharing intent, using the twitter composer activity if it is installed
	 */
	private static Intent getTwitterShareIntent(Context context){
		Intent shareIntent = getDefaultShareIntent(context, SocialNetworks.Twitter);
		// check if the twitter client exists in the list of apps supporting this send mode
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
		for (ResolveInfo winfo : resInfo) {
			// Requires an exact activity class name match, unlike the Facebook substring check.
			if("com.twitter.android.composer.ComposerActivity".equals(winfo.activityInfo.name)){
		        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        // The package name is fixed here rather than taken from the matched ResolveInfo.
		        shareIntent.setClassName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
		        return shareIntent;
		    }
		}
		// if we did not find the appropriate twitter client to perform the share, we open the URL in the browser
		shareIntent = new Intent(Intent.ACTION_VIEW);
		shareIntent.setData(Uri.parse(ShareContentFactory.getShareLink(SocialNetworks.Twitter)));
		return shareIntent;
	}
}
