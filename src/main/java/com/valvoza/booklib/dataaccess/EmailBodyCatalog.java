package com.valvoza.booklib.dataaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Stores email bodies as files in the given cache directory. A body is known by its file uri.
 */
public class EmailBodyCatalog {

	private static final Logger LOG = Logger.getLogger(EmailBodyCatalog.class.getName());

	private static final String BODY_FILE_PREFIX = "BookBody-";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final File mCacheDir;

	public EmailBodyCatalog(String cacheDirPath) {
		mCacheDir = new File(cacheDirPath);
	}

	/**
	 * @return the file uri of the saved body, null if it could not be saved
	 */
	public String saveBody(String body) {
		File file = new File(mCacheDir, BODY_FILE_PREFIX + UUID.randomUUID().toString());
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(body == null ? new byte[0] : body.getBytes(UTF8));
			return file.toURI().toString();
		} catch (IOException e) {
			LOG.error("Failed to save email body to " + file, e);
			file.delete();
			return null;
		} finally {
			close(out);
		}
	}

	/**
	 * @return the body saved under the uri, null if there is none
	 */
	public String getBody(String uri) {
		if (uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			File file = new File(URI.create(uri));
			byte[] data = new byte[(int) file.length()];
			in = new FileInputStream(file);
			int offset = 0;
			int read;
			while (offset < data.length && (read = in.read(data, offset, data.length - offset)) > 0) {
				offset += read;
			}
			return new String(data, 0, offset, UTF8);
		} catch (IOException e) {
			LOG.error("Failed to read email body " + uri, e);
			return null;
		} catch (IllegalArgumentException e) {
			LOG.error("Illegal email body uri " + uri, e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Deletes every saved body.
	 */
	public void wipe() {
		File[] files = mCacheDir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.getName().startsWith(BODY_FILE_PREFIX)) {
				file.delete();
			}
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				LOG.warn("Failed to close body file", e);
			}
		}
	}
}
