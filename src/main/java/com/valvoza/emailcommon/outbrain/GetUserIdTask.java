package com.valvoza.emailcommon.outbrain;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.outbrain.GetUserIdResponse.UserAdsTrackingStatus;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Selects the proper user id to identify this device.
 * We are using the advertising id when possible, and falling back to the hash of the device id,
 * if the user is opted out from ads tracking.
 *
 */
public class GetUserIdTask implements Callable<GetUserIdResponse> {
  private Context mContext;

  public GetUserIdTask(Context context) {
    mContext = context;
  }

  @Override
  public GetUserIdResponse call() throws Exception{
    return getSphereUserId(mContext);
  }

  private GetUserIdResponse getSphereUserId(Context context) {
    // Starts as disabled, so any failure falls back to the device-id hash. adInfo.getId() is never
    // called on a null adInfo.
    boolean isAdsTrackingDisabled = true;
    AdvertisingIdClient.Info adInfo = null;
    UserAdsTrackingStatus status = UserAdsTrackingStatus.Unknown;

    try {
      adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
      isAdsTrackingDisabled = adInfo.isLimitAdTrackingEnabled();
      if(isAdsTrackingDisabled){
        status = UserAdsTrackingStatus.Optout;
      }
      else{
        status = UserAdsTrackingStatus.Normal;
      }
    }
    catch (Throwable e) {
      isAdsTrackingDisabled = true;
      status = UserAdsTrackingStatus.Failed;
    }
    String userId = isAdsTrackingDisabled ? getMailWiseIdHash() : adInfo.getId();
    return new GetUserIdResponse(status, userId);
  }

  /**
   * A name-based UUID of the device id, stable for the same device. Returns an empty string if the
   * device id cannot be read.
   */
  private String getMailWiseIdHash() {
    String id;
    try {
      id = Device.getDeviceId(mContext);
    } catch (IOException e) {
      return "";
    }
    return UUID.nameUUIDFromBytes(id.getBytes()).toString();
  }


  /**
   * Any two instances are equal, whatever their context.
   */
  @Override
  public boolean equals(Object other){
    return other instanceof GetUserIdTask;
  }
}
