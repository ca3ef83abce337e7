package com.valvoza.ui.grouping;

import android.graphics.Bitmap;
import android.util.LruCache;

class KnownContactAvatarsRepository {
	//1MB is held by the repository 
	private static final int MAX_IMAGES_BYTES_TO_CACHE = 1048576;

	private static KnownContactAvatarsRepository sInstance = new KnownContactAvatarsRepository();

	private LruCache<Integer, Bitmap> m_imagesRepository = 
				new LruCache<Integer, Bitmap>(MAX_IMAGES_BYTES_TO_CACHE) {
			// Measure item size in bytes rather than units which is more
			// practical for a bitmap
			// cache
			@Override
			protected int sizeOf(Integer key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
			
			@Override
			protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
				// Runs on eviction and on replacement by put, recycling a bitmap that callers may
				// still hold.
				oldValue.recycle();
			}

		};

	static KnownContactAvatarsRepository getInstance() {
		return sInstance;
	}
	
	private KnownContactAvatarsRepository() {}

	Bitmap getAvatar(Integer resID) {
		return m_imagesRepository.get(resID);
	}

	void setAvatar(Integer resID, Bitmap image) {
		m_imagesRepository.put(resID, image);
	}
}
