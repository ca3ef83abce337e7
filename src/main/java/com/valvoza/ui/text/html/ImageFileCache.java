package com.valvoza.ui.text.html;

import android.content.Context;

import java.io.File;

/**
 * Files of downloaded URL images, kept in the application cache folder and named by the URL.
 */
public class ImageFileCache {

	private static final String CACHE_DIR_NAME = "url_images";

	private final File mCacheDir;

	public ImageFileCache(Context context) {
		mCacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
		mCacheDir.mkdirs();
	}

	/**
	 * The file for the URL; it exists only once the image was downloaded.
	 */
	public File getFile(String url) {
		return new File(mCacheDir, String.valueOf(url.hashCode()));
	}
}
