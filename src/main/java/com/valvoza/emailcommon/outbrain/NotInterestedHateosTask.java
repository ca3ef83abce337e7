/*
 * Supplies the JSON body {"interested":false} that HateosRequestTask sends to the action url given
 * at construction.
 */
package com.valvoza.emailcommon.outbrain;

import org.json.JSONException;
import org.json.JSONObject;

public class NotInterestedHateosTask extends HateosRequestTask {

    public NotInterestedHateosTask(TaskContext taskContext, SphereRequestFactory requestFactory, String url) {
        super(taskContext, requestFactory, url);
    }

    @Override
    protected String createRequestData() {
        JSONObject item = new JSONObject();
        try {
            item.put("interested", false);
        } catch (JSONException e) {
        }
        return item.toString();
    }

}
