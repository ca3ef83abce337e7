package com.valvoza.emailcommon.utility;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Hands data too big for an intent over through a file in the cache folder: the sender stores the
 * data and puts the returned path in the intent, the receiver reads the data back from the path.
 */
public class IntentSerializeUtility {

	private static final Logger LOG = Logger.getLogger(IntentSerializeUtility.class);

	/**
	 * Writes data, which must be serializable, to the cache file fileName.
	 * @return the path of the file, or null if it could not be written.
	 */
	public static String storeDataForCallback(Context context, String fileName, Object data) {
		File file = new File(context.getCacheDir(), fileName);
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(data);
			return file.getAbsolutePath();
		} catch (Exception e) {
			LOG.error("storeDataForCallback() - failed to write " + fileName, e);
			file.delete();
			return null;
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Reads back the data stored at path and deletes the file.
	 * @return the data, or null if it could not be read.
	 */
	public static Object getDataFromFile(String path) {
		File file = new File(path);
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			return in.readObject();
		} catch (Exception e) {
			LOG.error("getDataFromFile() - failed to read " + path, e);
			return null;
		} finally {
			IOUtils.closeQuietly(in);
			file.delete();
		}
	}

	/**
	 * Deletes the cache files whose names start with prefix and that are older than maxAgeMillis.
	 */
	public static void trimCache(Context context, String prefix, long maxAgeMillis) {
		File[] files = context.getCacheDir().listFiles();
		if (files == null) {
			return;
		}
		long oldestAllowed = System.currentTimeMillis() - maxAgeMillis;
		for (File file : files) {
			if (file.getName().startsWith(prefix) && file.lastModified() < oldestAllowed) {
				file.delete();
			}
		}
	}
}
