/*
 * Reports the user's limit-ad-tracking setting by querying the Google Play services
 * AdvertisingIdClient, and maps the answer to a UserAdsTrackingStatus.
 */
package com.valvoza.emailcommon.ads;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valvoza.emailcommon.outbrain.GetUserIdResponse;

public class GetAdsTrackingStatus {
	/**
	 * Returns Optout when limit-ad-tracking is on and Normal when it is off. Any Throwable from
	 * the lookup gives Failed, including the one the library throws when called on the main
	 * thread. Unknown is only the starting value and is never returned.
	 */
	public static GetUserIdResponse.UserAdsTrackingStatus getUserAdsTrackingStatus(Context context){
		GetUserIdResponse.UserAdsTrackingStatus usersAdsTrackingStatus = GetUserIdResponse.UserAdsTrackingStatus.Unknown;
		try
		{
      		AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context) ;
    		Boolean isLAT = info.isLimitAdTrackingEnabled();
    		usersAdsTrackingStatus = isLAT  ? GetUserIdResponse.UserAdsTrackingStatus.Optout : GetUserIdResponse.UserAdsTrackingStatus.Normal;
		}
		catch (Throwable e)
		{
			usersAdsTrackingStatus = GetUserIdResponse.UserAdsTrackingStatus.Failed;
		}
		return usersAdsTrackingStatus;
	}
}
