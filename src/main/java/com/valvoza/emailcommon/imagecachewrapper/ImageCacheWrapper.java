/*
 * Wraps one AQuery instance so callers load images into views with memory and file caching always
 * on. Each constructor binds the AQuery to an activity, a root view or a context. The applyImage
 * methods pick a target view by id or by reference and pass the url, rounding, fallback and preset
 * through. Cached files live for 48 hours. Two static methods trim the shared caches: one cleans
 * the file cache when an activity is its task root, the other clears the bitmap memory cache.
 */
package com.valvoza.emailcommon.imagecachewrapper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;

/**
 * Adapts {@link AQuery} caching mechanisms to our needs
 */
public class ImageCacheWrapper {

    /**
     * Both flags are passed to every image load in this class, so no call here can turn caching
     * off.
     */
    private static final boolean USE_MEMORYCACHE = true;

    private static final boolean USE_FILECACHE = true;

    /** time for image cache to live in the file system*/
    private static final int FILECACHE_EXPIRATION = 60 * 60 * 1000 * 48; // 48 hours

    /**
     * Used here only to reach resources when a preset bitmap is decoded from fallbackId.
     */
    private Context mContext;
    private AQuery mAQueryObject;

    public ImageCacheWrapper(Activity activity) {
        mContext = activity;
        mAQueryObject = new AQuery(activity);
    }

    public ImageCacheWrapper(Activity activity, View mRootView) {
        mContext = activity;
        mAQueryObject = new AQuery(activity, mRootView);
    }

    public ImageCacheWrapper(View rootView) {
        // The context is taken from the view itself.
        mContext = rootView.getContext();
        mAQueryObject = new AQuery(rootView);
    }

    public ImageCacheWrapper(Context context) {
        mContext = context;
        mAQueryObject = new AQuery(context);
    }

    public ImageCacheWrapper(AQuery aqObj) {
        // wraps an existing AQuery object
        mContext = aqObj.getContext();
        mAQueryObject = aqObj;
    }


    /**
     * Returns this so further calls can be chained.
     */
    public ImageCacheWrapper recycle(View view) {
        mAQueryObject.recycle(view);
        return this;
    }

    public void cacheUrlmage(String url) {
        // The expiry is in milliseconds: 60 * 60 * 1000 * 48 = 172,800,000, which fits in an int.
        mAQueryObject.cache(url, FILECACHE_EXPIRATION);
    }

    public Bitmap getCachedImage(String url, Bitmap returnImageByDefault, boolean cacheIfNone) {
        Bitmap bmp = mAQueryObject.getCachedImage(url);
        // On a cache miss the caller's default is returned, and that default may be null.
        if (bmp == null) {
            return returnImageByDefault;
        }
        return bmp;
    }

    /**
     * The resId selects a view under the wrapper's root; animId and ratio reach AQuery unchanged.
     */
    public void applyImage(final int resId, String url, int round, int fallbackId, Bitmap preset, int animId, float ratio) {
        mAQueryObject
                .id(resId)
                .image(url, USE_MEMORYCACHE, USE_FILECACHE, round, fallbackId, preset, animId, ratio);

    }

    public void applyImage(View view, String url, int round, int fallbackId, Bitmap preset, int animId, float ratio) {
        mAQueryObject
                .id(view)
                .image(url, USE_MEMORYCACHE, USE_FILECACHE, round, fallbackId, preset, animId, ratio);

    }

    public void applyImage(View view, String imgUrl, int fallbackId, int round) {
        // Decodes fallbackId as the preset, so that image shows while the url loads; a resource
        // that BitmapFactory cannot decode leaves preset null.
        Bitmap preset = BitmapFactory.decodeResource(mContext.getResources(), fallbackId);
        ImageOptions o = new ImageOptions();
        o.round =round;
        o.fileCache = USE_FILECACHE;
        o.memCache = USE_MEMORYCACHE;
        o.fallback = fallbackId;
        o.preset = preset;
        mAQueryObject.id(view).image(imgUrl, o);
    }

    public void applyImageWithCallBack(final int resId, String url, int round, int fallbackId, BitmapAjaxCallback callback) {
        mAQueryObject
                .id(resId)
                .image(url,USE_MEMORYCACHE,USE_FILECACHE,round,fallbackId,callback);
    }

    /**
     * Cleans the file cache asynchronously when the given activity is the task root.
     *
     * @param activity
     *            The activity to clean.
     */

    public static void cleanCacheAsync(Activity activity) {
        // Only a task-root activity cleans the cache, so leaving an inner activity does not start
        // a sweep.
        if(activity.isTaskRoot()){
            // clean if task is root
            long maxCacheSize = 3000000;
            // Both limits are byte counts: a file cache larger than 3,000,000 is trimmed down
            // toward 2,000,000.
            long leaveCacheSize = 2000000;
            AQUtility.cleanCacheAsync(activity, maxCacheSize, leaveCacheSize);
        }
    }

    /**
     * Clears the bitmap memory cache on a "Low memory" event
     */
    public static void onLowMemory() {
        // The cache is static, so this clears bitmaps for every wrapper, not just one instance.
        BitmapAjaxCallback.clearCache();
    }

}
