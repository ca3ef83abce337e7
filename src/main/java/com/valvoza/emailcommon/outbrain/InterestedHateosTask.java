/*
 * Posts the JSON body {"interested":true} to its URL, and two tasks compare equal when they hold
 * the same URL text.
 */
package com.valvoza.emailcommon.outbrain;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InterestedHateosTask extends HateosRequestTask {

  public InterestedHateosTask(TaskContext taskContext, SphereRequestFactory requestFactory, String url) {
    super(taskContext, requestFactory, url);
  }

  @Override
  protected String createRequestData() {
    JSONObject j = new JSONObject();
    try {
      j.put("interested", true);
    } catch (JSONException e) {
    }
    return j.toString();
  }

  @Override
  public boolean equals(Object other) {
    // Two tasks whose URLs are both null also compare equal, since TextUtils.equals treats two
    // nulls as equal.
    if (!(other instanceof InterestedHateosTask))
      return false;
    // Equal only when both hold URLs with the same text.
    return TextUtils.equals(((InterestedHateosTask)other).mUrl, this.mUrl);
  }
}
