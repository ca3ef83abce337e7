/*
 * Fetches one site resource with a raw GET on the given url and parses it into a Site flagged as
 * preloaded. It stores that Site in the data cache, replacing any entry with the same id.
 */
package com.valvoza.emailcommon.outbrain;

import com.valvoza.emailcommon.outbrain.model.Site;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefetchPreloadedSiteTask extends BaseTask<Void> {
    private static final Logger LOG = Logger.getLogger(LoadSitesTask.class); 

    private String mUrl;
    private SphereRequestFactory mRequestFactory;

    public PrefetchPreloadedSiteTask(TaskContext taskContext,  SphereRequestFactory requestFactory, String url) {
        super(taskContext);
        mRequestFactory = requestFactory;
        mUrl = url;
    }

    @Override
    protected Void parse(String json) {
        try {
            JSONObject siteObj = new JSONObject(json);
            String siteHref = siteObj.getString("_href");
            String siteName = siteObj.getString("name");
            String siteAltName = siteObj.getString("alternateName");
            String siteInterestedAction = siteObj.getJSONObject("_actions").getString("setInterest");
            // A missing or non-boolean interested key leaves the site not interested rather than
            // failing the parse.
            boolean isSiteInterested = false;
            try {
                isSiteInterested = siteObj.getBoolean("interested");
            }
            catch (Exception e) {
                //Not interested
            }

            Site site = new Site(siteAltName, siteName, siteHref, isSiteInterested, siteInterestedAction, true);
            
            // The force flag lets fresh server data overwrite a copy loaded earlier from the
            // bundled asset. Recommendations that already hold the old Site instance keep pointing
            // at it.
            mTaskContext.getDataCache().addSite(site, true);
        }
        catch (JSONException e) {
            // A missing required field is logged here and leaves the cache unchanged.
            LOG.error("Failed to parse PrefetchPreloadedSiteTask", e);
        }
        return null;
    }

    @Override
    protected HttpRequestBase getHttpRequest() {
        return mRequestFactory.createRawGetRequest(mUrl);
    }

}
