package com.valvoza.ui.text.html;

/**
 * Holder of URL image
 */
public final class UrlImageInfo {
	/** callback called when Url image loaded */
	public URLImageDownloadManager.UrlImageLoadedCallback mCallback;
	/** the URL to download */
	public String mUrl;
	/** am id to be notified about */
	public int mAmId;


	/**
	 * value object construction
	 *
	 * @param url - the URL for the image
	 * @param amId - thd am id to notify about image
	 * @param callback - the callback to call when the image was loaded
	 */
	public UrlImageInfo(String url, int amId, URLImageDownloadManager.UrlImageLoadedCallback callback) {
		// mUrl is both the cache key and the key that groups requests in URLImageDownloadManager.
		// A null mCallback is skipped when requests are notified.
		this.mUrl = url;
		this.mAmId = amId;
		this.mCallback = callback;
	}

}
