/*
 * Downloads images from URLs on one background thread into a file cache and notifies each request
 * registered for that URL once the file is stored. loadImageIfNeeded records the request in
 * mRequests and starts a download only when the URL is neither cached nor in mInProgressUrls, so
 * repeated requests for one URL share a single download. mInProgressUrls also serves as the lock
 * for both collections. Callers later read the result through getImage, which looks only at the
 * cache file.
 */
package com.valvoza.ui.text.html;

import android.content.Context;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Asynchronous receiving of URL image
 */
public class URLImageDownloadManager {

	/**
	 * callback called when image is loaded
	 */
	public interface UrlImageLoadedCallback {
		/**
		 * Called when url image loaded
		 * 
		 * @param info
		 *            - the loaded image request
		 */
		void onUrlImageLoaded(UrlImageInfo info);
	}

	private static Logger LOG = Logger.getLogger(URLImageDownloadManager.class);
	/**
	 * A single worker means downloads run one at a time, in submission order.
	 */
	private static final int WORKING_THREADS = 1;
	/**
	 * Created lazily by getInstance; the context passed first builds the file cache, and later
	 * contexts are not used.
	 */
	private static URLImageDownloadManager sInstance;
	private HashSet<String> mInProgressUrls = new HashSet<String>();
	private final ImageFileCache mFileCache;
	/**
	 * Maps a URL to the requests waiting on it; as a HashMultimap, an equal URL and request pair
	 * is stored once.
	 */
	private Multimap<String, UrlImageInfo> mRequests = HashMultimap.create();
	private final ExecutorService executorService;

	public URLImageDownloadManager(Context context) {
		mFileCache = new ImageFileCache(context);
		executorService = Executors.newFixedThreadPool(WORKING_THREADS);
	}

	public static synchronized URLImageDownloadManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new URLImageDownloadManager(context);
		}

		return sInstance;

	}

	/**
	 * Marks the URL as in progress before submitting, so a later loadImageIfNeeded for the same
	 * URL only registers its request.
	 */
	private void enqueue(UrlImageInfo attachment) {
		synchronized (mInProgressUrls) {
			mInProgressUrls.add(attachment.mUrl);
		}
		executorService.submit(new ImageItemLoader(attachment));
	}

	/**
	 * Check if downloaded or downloading
	 * 
	 * @param url
	 *            - url
	 * @return - if already downloaded or in queue to download
	 */
	public boolean isDownloadedOrPending(String url) {
		final File file = mFileCache.getFile(url);
		if (file.exists()) {
			return true;
		}

		synchronized (mInProgressUrls) {
			if (!mInProgressUrls.contains(url)) {
				return false;
			}
		}
		return true;
	}
	
	/** 
	 * Schedule the load unless the image is already cached. If it is already downloading, only register the request
	 * @param attachment - the image request
	 */
	public void loadImageIfNeeded(UrlImageInfo attachment){
		String url = attachment.mUrl;
		LogMF.debug(LOG, "About to receive {0} for am: {1}",url,attachment.mAmId);
		final File file = mFileCache.getFile(url);
		if (file.exists()) {
			return;
		} else {
		    synchronized (mInProgressUrls) {
		        // The request is registered before the in-progress check, so a second caller for a
		        // URL that is already downloading is still among those notified when it finishes.
		        mRequests.put(attachment.mUrl, attachment);
		        if (mInProgressUrls.contains(url)) {
		            LogMF.debug(LOG, "Already downloading url {0}", url);
		            return;
		        }
		    }
		    enqueue(attachment);
		}
	}
	
	
	public File getImage(String url){
		final File file = mFileCache.getFile(url);
		if (file.exists()) {
			return file;
		} else {
		    return null;
		}
	}

	

	private class ImageItemLoader implements Runnable {


		private UrlImageInfo mInfo;
		public ImageItemLoader(UrlImageInfo info) {
			mInfo = info;
		}

		@Override
		public void run() {
			String url = mInfo.mUrl;
			LogMF.debug(LOG, "Started downloading {0}", url);
			downloadUrlImage(url);
		}


		private void downloadUrlImage(String url) {
			File tmp = null;
			HttpURLConnection conn = null;
			InputStream is = null;
			OutputStream os = null;
			try 
			{
				File f = mFileCache.getFile(url);
				// Writing to a .tmp sibling and then renaming means the cache file appears only
				// after the whole body has been copied.
				tmp = new File(f.getPath() + ".tmp");
				URL imageUrl = new URL(url);
				conn= (HttpURLConnection)imageUrl.openConnection();
				// Uses 30-second connect and read timeouts; a timeout throws and is handled by the
				// outer catch.
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);
				is=conn.getInputStream();
				os = new FileOutputStream(tmp);
				IOUtils.copy(is, os);
				os.close();
				if (!tmp.renameTo(f)) {
					throw new IOException("Could not store " + url);
				}
				LogMF.debug(LOG, "Loading completed {0}", url);
				Collection<UrlImageInfo> mUrlImages;
				synchronized (mInProgressUrls) {
				    // Copies the waiting requests under the lock, so the callbacks run without
				    // holding it.
				    mUrlImages = new ArrayList<UrlImageInfo>(mRequests.get(url));
				}
				if (mUrlImages == null) return;
				try {
					LogMF.debug(LOG, "About to notify [{0}] ams", mUrlImages.size());
					for (UrlImageInfo info: mUrlImages) {
  					    LogMF.debug(LOG, "About to notify [{0}] am for attachment: {1}", info.mAmId, info.mUrl);
					    if (info.mCallback != null) {
  					        // Callbacks run on the download thread, not on the thread that
  					        // requested the image.
  					        info.mCallback.onUrlImageLoaded(info);
					    }
					}
	      		    synchronized (mInProgressUrls) {
	      		        mInProgressUrls.remove(url);
	      		        mRequests.removeAll(url);
	      		    }
				} catch (Exception e) {
					LogMF.error(LOG, e, "Failed to download {0}", new Object[]{url});
				}
			} 
			catch (Exception e) {
				// On a failure the partial temp file is deleted and the URL's state is cleared, so
				// a later loadImageIfNeeded starts a new download.
				LogMF.error(LOG, e, "Failed to download {0}", new Object[]{url});
				if (tmp != null) {
					tmp.delete();
				}
				synchronized (mInProgressUrls) {
					mInProgressUrls.remove(url);
					mRequests.removeAll(url);
				}
			}
			finally {
				IOUtils.closeQuietly(os);
				IOUtils.closeQuietly(is);
				IOUtils.close(conn);
			}
		}
	}
}
