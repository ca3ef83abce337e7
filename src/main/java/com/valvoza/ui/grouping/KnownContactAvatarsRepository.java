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
