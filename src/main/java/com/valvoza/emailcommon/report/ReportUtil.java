/*
 * Builds and launches support emails from the app. The two report flows run a background task that
 * zips logcat output, caller-supplied extra-info texts and the rotated log4j files into one
 * archive on external storage, then open an email intent with that archive attached. The crash
 * flow instead sends an HTML device summary plus the stack trace, with no attachment. The device
 * summary comes from createExtraInfoDetails, which combines build properties, internal storage
 * figures and cached billing audit state. Version name and code are looked up once and cached in
 * static fields shared by all callers.
 */
package com.valvoza.emailcommon.report;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.R;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.emailcommon.logging.ConfigureLog4J;
import com.valvoza.emailcommon.logging.LogCatProcessor;
import com.valvoza.emailcommon.utility.CommonUiUtilities;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.emailcommon.utility.ProgressTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ReportUtil {
	private static Logger LOG = Logger.getLogger(ReportUtil.class);
	
	private static final String BR = "<br>";
	private static final String LINE_BREAK = "\n";
	private static final String SPACE = " ";

	/**
	 * Cache for the version name; it stays null until a lookup succeeds, so a failed lookup is
	 * retried on the next call.
	 */
	public static String s_appVersion = null;
	/**
	 * Cache for the version code, where -1 means not yet read; a failed lookup leaves it at -1,
	 * and that value is what gets returned.
	 */
	static public int sVersionCode = -1;

	/**
	 * Computed once when the class loads, under the root of external storage;
	 * collectAndCompressLogs creates only this last folder, never missing parents.
	 */
	static final String LOGS_ZIP_FOLDER_PATH = Environment.getExternalStorageDirectory() + File.separator + "Valvoza";
	/**
	 * A fixed path, so each collection overwrites the archive written by the previous one.
	 */
	private static final String LOGS_ZIP_FULL_PATH = LOGS_ZIP_FOLDER_PATH + File.separator + "valvozaLogs.zip";

	/**
	 * this method is sending the logs by collecting them, formatting them and attaching them to a report.
	 */
	public static void sendReport(final Activity activity, EmailAsyncTask.Tracker tracker, final long accountId,
			final long currentConversationId, final ArrayList<IReportExtraInfo> extraInfoList, boolean useUs,
			final boolean clearCurrentTask) {
		// Zipping runs in doInBackground, off the UI thread; the intent is then built and started
		// in onSuccessTask with the resulting Uri.
		ProgressTask<Void,Void,Uri> sendLogTask = new ProgressTask<Void,Void,Uri>(activity, tracker) {

			@Override
			protected Uri doInBackground(Void... params) {

				return collectAndCompressLogs(extraInfoList);
			}

			@Override
			public void onSuccessTask(Uri result) {
				try {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);

					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { "support@vendor.example" });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							activity.getString(R.string.report_subject));

					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							Html.fromHtml(createReportBody(activity)));
					emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// A null Uri means collection failed; the email still opens, just without an
					// attachment.
					if (result != null) {
						emailIntent.putExtra(Intent.EXTRA_STREAM, result);
					}

					// Each resolving activity whose class name contains the tested substring
					// becomes the explicit target, so when several match, the last one in the list
					// wins; with no match the intent stays implicit and the system resolves it.
					List pm  = activity.getPackageManager().queryIntentActivities(emailIntent, 0);
					for(Object app : pm)
					{
						ResolveInfo info = (ResolveInfo) app;

						if (info.activityInfo.name.contains("valvoza"))
						{
							ActivityInfo actInfo = info.activityInfo;
							ComponentName name=new ComponentName(actInfo.applicationInfo.packageName, actInfo.name);
							emailIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							emailIntent.setComponent(name);
						}
					}

					// The calling activity is finished before the email activity starts; the
					// NEW_TASK flag set above launches the email activity in a task of its own.
					if (clearCurrentTask)
					{
						activity.finish();
					}

					activity.startActivity(emailIntent);

				}catch(Exception e){
					// Any failure while building or launching, including no activity able to
					// handle the intent, is only logged, so the user sees nothing.
					LOG.debug("Failed sending logs...",e);
				}
			}
		};
		sendLogTask.executeParallel();

	}

	/**
	 * this method is sending the logs by collecting them, formatting them and attaching them to a report.
	 */
	public static void sendAutoReadingReport(final Activity activity, EmailAsyncTask.Tracker tracker, final long accountId,
						   final long currentConversationId, final ArrayList<IReportExtraInfo> extraInfoList, boolean useUs,
						   final boolean clearCurrentTask) {
		// Same flow as sendReport, differing only in the recipient, the subject resource and the
		// body resource.
		ProgressTask<Void,Void,Uri> sendLogTask = new ProgressTask<Void,Void,Uri>(activity, tracker) {

			@Override
			protected Uri doInBackground(Void... params) {
				return collectAndCompressLogs(extraInfoList);
			}

			@Override
			public void onSuccessTask(Uri result) {
				try {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);

					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { "alpha@vendor.example" });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							activity.getString(R.string.read_aloud_report_subject));

					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							Html.fromHtml(createAutoReadingReportBody(activity)));
					emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					if (result != null) {
						emailIntent.putExtra(Intent.EXTRA_STREAM, result);
					}

					List pm  = activity.getPackageManager().queryIntentActivities(emailIntent, 0);
					for(Object app : pm)
					{
						ResolveInfo info = (ResolveInfo) app;

						if (info.activityInfo.name.contains("valvoza"))
						{
							ActivityInfo actInfo = info.activityInfo;
							ComponentName name=new ComponentName(actInfo.applicationInfo.packageName, actInfo.name);
							emailIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							emailIntent.setComponent(name);
						}
					}

					if (clearCurrentTask)
					{
						activity.finish();
					}

					activity.startActivity(emailIntent);

				}catch(Exception e){
					LOG.debug("Failed sending logs...",e);
				}
			}
		};
		sendLogTask.executeParallel();

	}


	/**
	 * Builds and starts the intent synchronously on the caller's thread, with no log collection
	 * and no attachment; the body is the HTML device summary followed by the stack trace.
	 */
	public static void sendCrashReport(Context context,String stackTrace){

		Intent crashFeedbackIntent = new Intent(Intent.ACTION_SEND);
		crashFeedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"reports@vendor.example"});
		crashFeedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Android report");

		crashFeedbackIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(createCrashReportBody(context, stackTrace)));
		crashFeedbackIntent.setType("message/rfc822");
		context.startActivity(crashFeedbackIntent);
	}

	/**
	 * this method is collecting and compress the logs to one file.
	 *
	 * @return - Logs files uri.
	 */
	public static Uri collectAndCompressLogs(ArrayList<IReportExtraInfo> extraInfoList){
		LOG.debug("collectAndCompressLogs() - starting...");
		try {
			// collecting log cat
			String logStr =  LogCatProcessor.collectLogCat();
			// A null or empty capture is replaced by a placeholder, so the archive always holds
			// its first entry.
			if (null == logStr || logStr.isEmpty()){
				logStr = "Failed obtaining logs to send report.";
			}
			// creating a temp folder to zip the file and the logs in it.
			File folder = new File(LOGS_ZIP_FOLDER_PATH);

			// mkdir creates only the final folder; if that fails, for example because the parent
			// is unavailable, the method gives up and returns null.
			if (!folder.exists()){
				if (!folder.mkdir()){
					LOG.error("collectAndCompressLogs() failed creating temp folder for creating zipped logs file");
					return null;
				}
			}
			// Entries are written in this order: logcat text, then each extra-info log, then
			// whichever log4j files exist on disk.
			FileOutputStream fos = new FileOutputStream(LOGS_ZIP_FULL_PATH);
			ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
			try {

				ZipEntry entry = new ZipEntry("ValvozaLogs.log");
				zos.putNextEntry(entry);
				zos.write(logStr.getBytes());
				zos.closeEntry();

				// add all extraInfo logs
				if (extraInfoList != null) {
					for (IReportExtraInfo extraInfo : extraInfoList) {
						// Null items and items reporting no extra info are skipped, and each
						// remaining item becomes one entry named by its own file name, with its
						// text encoded as UTF-8. A name already used in this archive makes
						// putNextEntry throw, which ends collection and yields null.
						if (extraInfo != null &&  extraInfo.hasExtraInfo()) {
							ZipEntry extarInfoEntry = new ZipEntry(extraInfo.getExtraInfoLogFileName());
							zos.putNextEntry(extarInfoEntry);
							zos.write(extraInfo.getExtraInfoLogsData().getBytes("UTF-8"));
							zos.closeEntry();
						}
					}
				}


				// The finally block below still runs after this return, so the archive is complete
				// and closed before the caller gets the Uri.
				addLogFilesToZipStream(zos);

				// create the uri for sharing with other applications. (the file can be reached from other process in the same phone)
				return Uri.parse("file://" + LOGS_ZIP_FULL_PATH);

			} catch (IOException e) {
				LOG.error("collectAndCompressLogs() exception",e);

			} finally {

				try {
					// Closing the zip stream writes the archive's central directory, without which
					// the file cannot be read as a zip.
					if( zos != null) {
						zos.flush();
						zos.close();
					}
					if( fos != null) {
						fos.flush();
						fos.close();
					}
				} catch (IOException e) {
					LOG.error("collectAndCompressLogs() exception",e);
				}

			}
		} catch (FileNotFoundException e) {
			LOG.error("collectAndCompressLogs() exception",e);
		}

		// Reached after any I/O failure, including when the output file cannot be created; senders
		// then attach nothing.
		return null;
	}

	/**
	 * Adds up to nine files: three base logs under ConfigureLog4J.FOLDER_PATH, each with its .1
	 * and .2 rotated copies, skipping any that do not exist.
	 */
	private static void addLogFilesToZipStream(ZipOutputStream zos) {

		LOG.debug("zipLogFiles() start zip files");
		//get all log files as a file objects
		ArrayList<File> logFiles = new ArrayList<File>();
		logFiles.add(new File(ConfigureLog4J.FOLDER_PATH + "valvozaLogMain.log"));
		logFiles.add(new File(ConfigureLog4J.FOLDER_PATH + "valvozaLogMain.log" + ".1"));
		logFiles.add(new File(ConfigureLog4J.FOLDER_PATH + "valvozaLogMain.log" + ".2"));
		logFiles.add(new File(ConfigureLog4J.FOLDER_PATH + "valvozaLogEngine.log"));
		logFiles.add(new File(ConfigureLog4J.FOLDER_PATH + "valvozaLogEngine.log" + ".1"));
		logFiles.add(new File(ConfigureLog4J.FOLDER_PATH + "valvozaLogEngine.log" + ".2"));
		logFiles.add(new File(ConfigureLog4J.FOLDER_PATH + "valvozaLogExchange.log"));
		logFiles.add(new File(ConfigureLog4J.FOLDER_PATH + "valvozaLogExchange.log" + ".1"));
		logFiles.add(new File(ConfigureLog4J.FOLDER_PATH + "valvozaLogExchange.log" + ".2"));

		//write all log files to the compressed file.
		try {
			for (File file : logFiles) {
				LOG.debug("zipLogFiles() zip file:" + file.getName());
				if (!file.exists()){
					continue;
				}
				// Each file is read whole into a buffer sized by its current length, so memory use
				// tracks the largest log.
				String filename = file.getName();

				// Create a buffer for reading the files
				byte[] buf = new byte[(int) file.length()];

				// Compress the files
				FileInputStream fis = new FileInputStream(file);

				try {

					// read from the file
					int total = IOUtils.read(fis, buf);
					// IOUtils.read keeps reading until the buffer fills or the stream ends, and
					// only the bytes actually read are written; a file that shrank after its
					// length was taken still zips correctly.
					ZipEntry entry = new ZipEntry(filename);
					zos.putNextEntry(entry);
					zos.write(buf, 0, total);
					zos.closeEntry();
				} catch (IOException e) {
					// A read or write failure drops only this file; the loop moves on to the next
					// one.
					LOG.error("zipLogFiles() exception",e);
				} finally{
					// Close the input file
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							LOG.error("zipLogFiles() exception with closing file input stream",e);
						}
					}

				}

			}

		} catch (FileNotFoundException e) {
			// A file that disappears after its exists check ends the whole loop here, so the files
			// after it in the list are not added.
			LOG.error("zipLogFiles() exception" ,e);
		}

	}

	private static String createReportBody(Context context) {
		return context.getString(R.string.report_body);
	}

	private static String createAutoReadingReportBody(Context context) {
		return context.getString(R.string.read_aloud_report_body);
	}

	/**
	 * htmlStyle picks line-break tags plus bold, underline and paragraph markup for email bodies,
	 * or newlines and no markup for plain text.
	 */
	private static StringBuilder createExtraInfoDetails(Context context, boolean htmlStyle) {
		String appVersion = getApplicationVersion(context);

		// Stays "UNKNOWN" when Device.getDeviceId throws IOException.
		String deviceId = "UNKNOWN";
		try {
			deviceId = Device.getDeviceId(context);
		} catch (IOException e) {
		}

		final String lineBreak = htmlStyle?BR:LINE_BREAK;
		// 1200 is only the initial capacity; the builder grows as needed.
		StringBuilder sb = new StringBuilder(1200);
		sb.append(htmlStyle?"<b><u>":"").append(context.getString(R.string.the_android_report)).append(htmlStyle?"</u></b>":"").append(lineBreak).append(lineBreak)
		        .append(htmlStyle?"<p>":"").append("ID :").append(deviceId).append(lineBreak)
		        .append("App version :").append(appVersion).append(lineBreak)
			    .append("Phone model :").append(Build.MANUFACTURER).append(SPACE).append(Build.MODEL).append(lineBreak)
			    .append("Android version :").append(Build.VERSION.RELEASE).append(lineBreak)
		        .append("Board: ").append(Build.BOARD).append(lineBreak)
		        .append("Brand: ").append(Build.BRAND).append(lineBreak)
		        .append("Device: ").append(Build.DEVICE).append(lineBreak)
		        .append("Host: ").append(Build.HOST).append(lineBreak)
		        .append("ID: ").append(Build.ID).append(lineBreak)
		        .append("Product: ").append(Build.PRODUCT).append(lineBreak)
		        .append("Type: ").append(Build.TYPE).append(lineBreak)
		        .append("Locale: ").append(Locale.getDefault()).append(lineBreak).append(lineBreak);
		// Memory statistics
		StatFs stat = getStatFs();
		// Both sizes come from the data partition through getStatFs and are made readable by
		// CommonUiUtilities.formatSize.
		sb.append("Total Internal memory: ").append(CommonUiUtilities.formatSize(context, getTotalInternalMemorySize(stat))).append(lineBreak);
		sb.append("Available Internal memory: ").append(CommonUiUtilities.formatSize(context,
		        getAvailableInternalMemorySize(stat))).append(lineBreak);
		// Internal state of billing manager
		sb.append(lineBreak).append("Billing Audit Status:").append(lineBreak);
		// Each cached audit entry goes on its own line; an empty set leaves only the heading.
		Set<String> auditState = BillingManager.getCachedAuditState(context);
		for (String activeItem : auditState) {
			sb.append(activeItem).append(lineBreak);
		}
        
		return sb;
	}
	private static String createCrashReportBody(Context context,String stackTrace){		
		StringBuilder sb = createExtraInfoDetails(context, true);
		// The trace is HTML-escaped first so characters such as angle brackets survive
		// Html.fromHtml, and then its newlines become line-break tags so the line breaks are kept.
		sb.append("<p>stack trace crash:").append(BR).append(TextUtils.htmlEncode(stackTrace).replace(LINE_BREAK, BR)).append("</p>").append("</p>").append(BR)
		        .append(context.getString(R.string.report_body)).append(BR);
		
		return sb.toString();
	}
	
	

	/**
	 * Plain-text form of the same summary, with newline separators instead of tags.
	 */
	public static String createDeviceExtraInfo(Context context) {
		StringBuilder sb = createExtraInfoDetails(context, false);
		return sb.toString();
	}

	public static String getApplicationVersion(Context context) {
		try {
			if (s_appVersion == null)
				s_appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

			return s_appVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Returns "unknown" without caching it, so later calls look the package up again.
			return "unknown";
		}
	}

	public static int getApplicationVersionCode(Context context) {
		try {
			if (sVersionCode == -1)
				sVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Still -1 when the package lookup failed.
		return sVersionCode;
	}

	/**
	 * Reports the size from the view's last layout; before the first layout both values are 0.
	 */
	public static Map<String, Long> getViewSize(View view) {
		Map<String, Long> mapResult = new HashMap<String, Long>();
		mapResult.put("Height", (long) view.getHeight());
		mapResult.put("Width", (long) view.getWidth());
		return mapResult;
	}

	private static StatFs getStatFs() {
		// These statistics cover the internal data partition, not external storage.
		File path = Environment.getDataDirectory();
		return new StatFs(path.getPath());
	}

	private static long getAvailableInternalMemorySize(StatFs stat) {
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Both operands are long, so the product does not overflow int: 4096-byte blocks times
		// 1,000,000 available blocks gives 4,096,000,000 bytes.
		return availableBlocks * blockSize;
	}

	private static long getTotalInternalMemorySize(StatFs stat) {
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		// Same computation as above, but over all blocks rather than only the free ones.
		return totalBlocks * blockSize;
	}
}
