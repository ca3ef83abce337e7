/*
 * Carries the result of a user id lookup, the ads tracking status and the chosen id, as public
 * fields that callers can read or change directly.
 */
package com.valvoza.emailcommon.outbrain;

/**
 * Simple response for the get UserId request
 *
 */
public class GetUserIdResponse {
  public enum UserAdsTrackingStatus{
    Unknown,
    Failed,
    Normal,
    Optout
  }

  public UserAdsTrackingStatus trackingStatus;
  public String userId;

  public GetUserIdResponse(UserAdsTrackingStatus trackingStatus, String userId){
    this.trackingStatus = trackingStatus;
    this.userId = userId;
  }
}
