// Stands in for the app's client of Google's OAuth token endpoint (refresh token -> access token),
// which can't be reached from here. Answers as a failed request: no result.
package com.valvoza.emailcommon.oauth;

import org.json.JSONObject;

public class GoogleWebTokenUtils {

  /** Returns the token endpoint's JSON answer, or null when there is none (always, here). */
  public static JSONObject getAccessToken(final String refreshToken) {
    return null;
  }
}
