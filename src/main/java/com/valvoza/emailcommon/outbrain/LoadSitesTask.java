/*
 * Fills the data cache with preloaded sites read from the bundled sites.js asset. getHttpRequest
 * asks for recommended categories, but parse reads its site list from the asset rather than from
 * the body it is given. Each entry becomes a Site flagged as preloaded, and is added without
 * replacing a site the cache already holds.
 */
package com.valvoza.emailcommon.outbrain;

import android.content.Context;
import android.content.res.AssetManager;

import com.valvoza.emailcommon.outbrain.model.Site;
import com.valvoza.emailcommon.utility.Utility;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Load sites from the bundled "sites.js" asset.
 */
public class LoadSitesTask extends BaseTask<Void> {
	private static final Logger LOG = Logger.getLogger(LoadSitesTask.class);

	private SphereRequestFactory mFactory;
	private Context mContext;

	public LoadSitesTask(Context context,
						 TaskContext taskContext,
			             SphereRequestFactory factory
		               ) {
		super(taskContext);
		mContext = context;
		mFactory = factory;
	}

	@Override
	protected HttpRequestBase getHttpRequest() {
		return CategoriesRequestHelper.getRecommendedCategoriesRequest(mFactory);
	}

	@Override
	protected Void parse(String json) {
        AssetManager assets = mContext.getAssets();
        String s;
        // If the asset can't be read, parse returns at once, with no logging and no change to the
        // cache.
        try {
            s = Utility.readInputStream(assets.open("sites.js"), "UTF-8");
        } catch (IOException e1) {
            return null;
        }

		try {
			JSONObject root = new JSONObject(s);
			JSONArray sitessArray = root.getJSONArray("items");
			int docsLength = sitessArray.length();
			for (int i = 0; i < docsLength; i++) {
				// An entry missing _href, name, alternateName or _actions.setInterest is logged
				// and skipped, and later entries are still read.
				try {
    				JSONObject item = sitessArray.getJSONObject(i);
    				String siteHref = item.getString("_href");
    				String siteName = item.getString("name");
                    String siteAltName = item.getString("alternateName");
                    String siteInterestedAction = item.getJSONObject("_actions").getString("setInterest");
                    boolean isSiteInterested = false;
                    // The interested key is optional here; when it is missing or not a boolean the
                    // site stays not interested.
                    try {
                        isSiteInterested = item.getBoolean("interested");
                    }
                    catch (Exception e) {
                        //Not interested
                    }
    
                    Site site = new Site(siteAltName, siteName, siteHref, isSiteInterested, siteInterestedAction, true);
    
                    // With the force flag off, a site already cached, for example from a
                    // recommendation, keeps its existing instance and values.
                    mTaskContext.getDataCache().addSite(site, false);
				}
                catch (Exception e){
                    LOG.error("Failed to parse recommendation", e);
                }
			}
		} catch (Exception e) {
            LOG.error("Failed to parse recommendations", e);
		}
		
		return null;
	}
}
