package com.valvoza.emailcommon.utility;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import com.valvoza.emailcommon.logging.ConfigureLog4J;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent.Attachment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class Utility {

	private static final Logger LOG = Logger.getLogger(Utility.class);

	/**
	 * Whether log4j also writes to logcat; set from the preferences when the application starts.
	 */
	public static boolean LOG4J_TO_LOGCAT = false;

	/**
	 * The system property holding the address of the service that tells the country of the
	 * caller's IP address as a two-letter code.
	 */
	public static final String COUNTRY_BY_IP_URL_PROPERTY = "com.valvoza.countryByIpUrl";

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private static Handler sMainThreadHandler;

	public static synchronized Handler getMainThreadHandler() {
		if (sMainThreadHandler == null) {
			sMainThreadHandler = new Handler(Looper.getMainLooper());
		}
		return sMainThreadHandler;
	}

	public static void showToast(final Context context, final int resId) {
		showToast(context, context.getString(resId));
	}

	/**
	 * Shows a long toast; may be called from any thread.
	 */
	public static void showToast(final Context context, final String message) {
		getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static boolean isTextViewNotEmpty(EditText textView) {
		return !TextUtils.isEmpty(textView.getText());
	}

	/**
	 * Whether the content of the attachment can be read: it is held in the row, or its contentUri
	 * opens.
	 */
	public static boolean attachmentExists(Context context, Attachment attachment) {
		if (attachment == null) {
			return false;
		}
		if (attachment.mContentBytes != null) {
			return true;
		}
		if (attachment.mContentUri == null) {
			return false;
		}
		try {
			InputStream in = context.getContentResolver().openInputStream(Uri.parse(attachment.mContentUri));
			if (in == null) {
				return false;
			}
			in.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Whether an attachment of the message cannot be read yet.
	 */
	public static boolean hasUnloadedAttachments(Context context, long messageId) {
		for (Attachment attachment : Attachment.restoreAttachmentsWithMessageId(context, messageId)) {
			if (!attachmentExists(context, attachment)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The UTF-8 bytes of s in Base64, on one line; null for null.
	 */
	public static String base64Encode(String s) {
		if (s == null) {
			return null;
		}
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * The SHA-1 of the UTF-8 bytes of s as 40 lower case hex digits; null for null.
	 */
	public static String getShaHash(String s) {
		if (s == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The first 16 hex digits of getShaHash(s).
	 */
	public static String getMediumHash(String s) {
		String hash = getShaHash(s);
		return hash == null ? null : hash.substring(0, 16);
	}

	/**
	 * A file named fileName in directory that does not exist yet: "name.ext", else "name-2.ext",
	 * "name-3.ext" and so on.
	 */
	public static File createUniqueFile(File directory, String fileName) {
		File file = new File(directory, fileName);
		if (!file.exists()) {
			return file;
		}
		int dot = fileName.lastIndexOf('.');
		String name = dot > 0 ? fileName.substring(0, dot) : fileName;
		String extension = dot > 0 ? fileName.substring(dot) : "";
		for (int i = 2; ; i++) {
			file = new File(directory, name + "-" + i + extension);
			if (!file.exists()) {
				return file;
			}
		}
	}

	/**
	 * The display name the provider of uri gives, else the last segment of uri.
	 */
	public static String getContentFileName(Context context, Uri uri) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (c != null && c.moveToFirst() && c.getString(0) != null) {
				return c.getString(0);
			}
		} catch (Exception e) {
			LOG.warn("getContentFileName() - no display name for the uri", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return uri.getLastPathSegment();
	}

	public static String readInputStream(InputStream in, String encoding) throws IOException {
		return IOUtils.toString(in, encoding);
	}

	/**
	 * The last modification time of the oldest file in the app's folder on the external storage,
	 * formatted with format, or null when the folder holds no file.
	 */
	public static String getOldestFileInValvozaFolder(String format) {
		File[] files = new File(ConfigureLog4J.FOLDER_PATH).listFiles();
		if (files == null || files.length == 0) {
			return null;
		}
		long oldest = Long.MAX_VALUE;
		for (File file : files) {
			oldest = Math.min(oldest, file.lastModified());
		}
		return DateFormat.format(format, new Date(oldest)).toString();
	}

	public static Integer getFirstRowInt(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, int column) {
		return getFirstRowInt(context, uri, projection, selection, selectionArgs, sortOrder, column, null);
	}

	/**
	 * The int in column of the first row the query returns, or defaultValue when there is none.
	 */
	public static Integer getFirstRowInt(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, int column, Integer defaultValue) {
		Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		if (c == null) {
			return defaultValue;
		}
		try {
			return c.moveToFirst() ? c.getInt(column) : defaultValue;
		} finally {
			c.close();
		}
	}

	public static Long getFirstRowLong(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, int column) {
		return getFirstRowLong(context, uri, projection, selection, selectionArgs, sortOrder, column, null);
	}

	/**
	 * The long in column of the first row the query returns, or defaultValue when there is none.
	 */
	public static Long getFirstRowLong(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, int column, Long defaultValue) {
		Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		if (c == null) {
			return defaultValue;
		}
		try {
			return c.moveToFirst() ? Long.valueOf(c.getLong(column)) : defaultValue;
		} finally {
			c.close();
		}
	}

	/**
	 * The Google account of the device with this name, or null.
	 */
	public static android.accounts.Account getGoogleAccountByName(Activity activity, String name) {
		return findGoogleAccount(activity, name);
	}

	public static boolean isGoogleAccountInstalled(Context context, String name) {
		return findGoogleAccount(context, name) != null;
	}

	private static android.accounts.Account findGoogleAccount(Context context, String name) {
		if (name == null) {
			return null;
		}
		for (android.accounts.Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (name.equalsIgnoreCase(account.name)) {
				return account;
			}
		}
		return null;
	}

	public static boolean isGmailEmailAddress(String emailAddress) {
		if (emailAddress == null) {
			return false;
		}
		String address = emailAddress.toLowerCase();
		return address.endsWith("@gmail.com") || address.endsWith("@googlemail.com");
	}

	/**
	 * Whether the account receives its mail from the Gmail servers.
	 */
	public static boolean isGmailAccount(Context context, long accountId) {
		Account account = Account.restoreAccountWithId(context, accountId);
		if (account == null) {
			return false;
		}
		String host = account.getOrCreateHostAuthRecv(context).mAddress;
		return host != null && (host.toLowerCase().endsWith("gmail.com") || host.toLowerCase().endsWith("googlemail.com"));
	}

	public static boolean isOAuthAccount(Context context, long accountId) {
		Account account = Account.restoreAccountWithId(context, accountId);
		return account != null && account.isUsingOAuth();
	}

	/**
	 * Gmail accounts archive a conversation where other accounts delete it.
	 */
	public static boolean shouldArchiveInsteadOfDelete(Context context, long accountId) {
		return isGmailAccount(context, accountId);
	}

	/**
	 * True when the account's signature is the default one set up for new accounts.
	 */
	public static boolean isUsingDeafultSignature(Account account, Context context) {
		String defaultSignature = com.valvoza.emailcommon.Preferences.getPreferences(context).getDefaultSignatureString();
		return defaultSignature != null && defaultSignature.equals(account.mSignature);
	}

	public static boolean isSamsungDevice() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * When the package was first installed, or 0 if it is not installed.
	 */
	public static long getFirstInstallationMillis(PackageManager packageManager, String packageName) {
		try {
			return packageManager.getPackageInfo(packageName, 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			LOG.error("getFirstInstallationMillis() - package not found", e);
			return 0;
		}
	}

	/**
	 * The upper case country code of this device's IP address, from the service the system
	 * property COUNTRY_BY_IP_URL_PROPERTY names; null when it is not set or does not answer.
	 */
	public static String getCountryCodeByIP() {
		String serviceUrl = System.getProperty(COUNTRY_BY_IP_URL_PROPERTY);
		if (serviceUrl == null) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			String code = readInputStream(connection.getInputStream(), "UTF-8").trim();
			return code.isEmpty() ? null : code.toUpperCase();
		} catch (IOException e) {
			LOG.warn("getCountryCodeByIP() - failed", e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Makes StrictMode log every slow or leaking call of the app, or stop doing so.
	 */
	public static void enableStrictMode(boolean enabled) {
		StrictMode.setThreadPolicy(enabled
				? new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build()
				: StrictMode.ThreadPolicy.LAX);
		StrictMode.setVmPolicy(enabled
				? new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build()
				: StrictMode.VmPolicy.LAX);
	}

	/**
	 * A new unique Message-ID header value.
	 */
	public static String generateMessageId() {
		return "<" + System.currentTimeMillis() + "." + UUID.randomUUID() + "@email.valvoza.com>";
	}

	/**
	 * The time of a date-time like "2012-01-02T23:00:01.000Z" or "20120102T230001Z", taken as UTC.
	 */
	public static long parseEmailDateTimeToMillis(String date) {
		String digits = date.replaceAll("[^0-9]", "");
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(Integer.parseInt(digits.substring(0, 4)), Integer.parseInt(digits.substring(4, 6)) - 1,
				Integer.parseInt(digits.substring(6, 8)), Integer.parseInt(digits.substring(8, 10)),
				Integer.parseInt(digits.substring(10, 12)), Integer.parseInt(digits.substring(12, 14)));
		return cal.getTimeInMillis();
	}

	/**
	 * An address fit for logs and reports: its local part is hidden, e.g. "*@example.com".
	 */
	public static String getNonPrivateEmailAddress(String emailAddress) {
		if (emailAddress == null) {
			return null;
		}
		int at = emailAddress.lastIndexOf('@');
		return at < 0 ? "*" : "*" + emailAddress.substring(at);
	}
}
