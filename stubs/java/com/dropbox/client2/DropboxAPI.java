/*
 * Stand-in for com.dropbox.client2.DropboxAPI of the Dropbox Android SDK 1.x (not served by Maven
 * Central). Files are stored on this machine, under the folder named by the system property
 * "dropbox.local.dir" (default: "dropbox-local" in the temporary folder), and shared through a
 * small HTTP server on the loopback address: a share link answers with a redirect to the stored
 * file, as the real share links do. Called members only.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AbstractSession;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;

public class DropboxAPI<SESS_T extends AbstractSession> {

	public static class Account {
	}

	public static class Entry {
		public String path;
	}

	public static class DropboxLink {
		public final String url;

		DropboxLink(String url) {
			this.url = url;
		}
	}

	public interface UploadRequest {
		Entry upload() throws DropboxException;

		void abort();
	}

	private static HttpServer sLinkServer;

	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	/** The folder the files are stored in. */
	public static File getLocalRoot() {
		return new File(System.getProperty("dropbox.local.dir",
				new File(System.getProperty("java.io.tmpdir"), "dropbox-local").getPath()));
	}

	public Account accountInfo() throws DropboxException {
		assertLinked();
		return new Account();
	}

	public UploadRequest putFileRequest(final String path, final InputStream is, final long length,
			String parentRev, final ProgressListener listener) throws DropboxException {
		assertLinked();
		final File target = localFile(path);
		return new UploadRequest() {
			private volatile boolean mAborted;

			@Override
			public Entry upload() throws DropboxException {
				target.getParentFile().mkdirs();
				long done = 0;
				try {
					OutputStream out = new FileOutputStream(target);
					try {
						byte[] buffer = new byte[64 * 1024];
						int read;
						while ((read = is.read(buffer)) != -1) {
							if (mAborted) {
								throw new DropboxException("upload aborted");
							}
							out.write(buffer, 0, read);
							done += read;
							if (listener != null) {
								listener.onProgress(done, length);
							}
						}
					} finally {
						out.close();
						is.close();
					}
				} catch (IOException e) {
					throw new DropboxException(e);
				} finally {
					if (mAborted) {
						target.delete();
					}
				}
				Entry entry = new Entry();
				entry.path = "/" + target.getName();
				return entry;
			}

			@Override
			public void abort() {
				mAborted = true;
			}
		};
	}

	public DropboxLink share(String path) throws DropboxException {
		assertLinked();
		File file = localFile(path);
		if (!file.exists()) {
			throw new DropboxException("no such file: " + path);
		}
		try {
			return new DropboxLink(linkBase() + "/s/" + URLEncoder.encode(file.getName(), "UTF-8"));
		} catch (IOException e) {
			throw new DropboxException(e);
		}
	}

	private void assertLinked() throws DropboxUnlinkedException {
		if (mSession == null || !mSession.isLinked()) {
			throw new DropboxUnlinkedException();
		}
	}

	private static File localFile(String path) {
		// Only the name is kept, so a path cannot lead out of the store.
		return new File(getLocalRoot(), new File(path).getName());
	}

	private static synchronized String linkBase() throws IOException {
		if (sLinkServer == null) {
			final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/s/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					String name = exchange.getRequestURI().getRawPath().substring("/s/".length());
					exchange.getResponseHeaders().set("Location", base(server) + "/files/" + name + "?dl=0");
					exchange.sendResponseHeaders(302, -1);
					exchange.close();
				}
			});
			server.createContext("/files/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					File file = localFile(exchange.getRequestURI().getPath().substring("/files/".length()));
					if (!file.isFile()) {
						exchange.sendResponseHeaders(404, -1);
					} else {
						exchange.sendResponseHeaders(200, file.length());
						OutputStream body = exchange.getResponseBody();
						Files.copy(file.toPath(), body);
						body.close();
					}
					exchange.close();
				}
			});
			server.start();
			sLinkServer = server;
		}
		return base(sLinkServer);
	}

	private static String base(HttpServer server) {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}
}
