/*
 * Builds a zip of optional extra report data off the main thread, then opens an email send intent
 * with an HTML summary and the zip attached. sendReport runs collectGroupStatistic in a
 * ProgressTask's doInBackground and passes the resulting URI to onSuccessTask, which builds the
 * intent. A null URI means the mail is offered without an attachment. createExtraInfoDetails
 * starts the HTML body and leaves a paragraph open, and createReportBody closes it and adds the
 * sign-off.
 */
package com.valvoza.emailcommon.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.emailcommon.utility.ProgressTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class GroupStatisticReportUtil {
	private static final Logger LOG = Logger.getLogger(GroupStatisticReportUtil.class);
	
	/**
	 * The path is fixed, so each run truncates and overwrites the previous zip.
	 */
	private static final String GROUP_STAS_ZIP_FULL_PATH = ReportUtil.LOGS_ZIP_FOLDER_PATH + File.separator + "groupStats.zip";
	
	/**
	 * The activity is the Context for both the background collection and startActivity.
	 * executeParallel starts the task as soon as it is built.
	 */
	public static void sendReport(final Activity activity, EmailAsyncTask.Tracker tracker, final IReportExtraInfo extraInfo) {
		new ProgressTask<Void, Void, Uri>(activity, tracker){

			@Override
			protected Uri doInBackground(Void... params) {
				return collectGroupStatistic(extraInfo, activity);
			}

			@Override
			public void onSuccessTask(Uri zipFileUri) {
				

				// Any failure while building or launching the intent, such as no app handling
				// message/rfc822, is logged at debug and dropped.
				try {
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"reports@feedback.example"});
					
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Updates-grouping report");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(createReportBody(activity)));
					emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					
					if(zipFileUri != null){
						emailIntent.putExtra(Intent.EXTRA_STREAM, zipFileUri);
					}
					activity.startActivity(emailIntent);
					
				} catch (Exception e) {
					LOG.debug("Failed sending group statistics report...",e);
				}

			}
		}.executeParallel();

	
	}
	
	private static String createReportBody(final Context context){
		
		StringBuilder details = createExtraInfoDetails(context);
		details.append("</p>");

		details.append("<br>");
		details.append("Thanks helping us improve!");
		details.append("<br>");
		
		return details.toString();
	}

	/**
	 * The device ID stays "UNKNOWN" when Device.getDeviceId throws IOException. The returned
	 * builder ends inside an open paragraph, so callers append the closing tag.
	 */
	private static StringBuilder createExtraInfoDetails(final Context context) {
		final String version = ReportUtil.getApplicationVersion(context);
		String deviceId = "UNKNOWN";
		try{
			deviceId = Device.getDeviceId(context);
		}catch (IOException ioe){
		}
		
		final StringBuilder builder = new StringBuilder(800);
		builder.append("<b><u>The report:</u></b>")
			.append("<br><br>")
			.append("<p>")
			.append("ID :").append(deviceId)
			.append("<br>")
			.append("App version :").append(version)
			.append("<br>")
			.append("Phone model :").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
			.append("<br>");

		return builder;
	}
	
	
	private static Uri collectGroupStatistic(IReportExtraInfo logsProvider, Context context){
		
		LogMF.info(LOG, "collectGroupStatistic() - starting...", null);

		Uri zippedFileUri = null; //null path means no zipped file...

		try {
			File file = new File(ReportUtil.LOGS_ZIP_FOLDER_PATH);
			boolean folderExists = true;
			if(!file.exists()){
				folderExists = file.mkdir();
			}
			
			if(!folderExists){
				LOG.error("collectGroupStatistic() failed creating temp folder for creating zipped logs file");
				return null; // we'll send the report without attachment...
			}
			
			File zipFile = new File(GROUP_STAS_ZIP_FULL_PATH);
			zipFile.getParentFile().mkdirs();
			
			FileOutputStream fos = new FileOutputStream(GROUP_STAS_ZIP_FULL_PATH);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
            
            try {
				// Adding extra info
				if(logsProvider != null){
					if (logsProvider.hasExtraInfo()){
						ZipEntry extarInfoEntry = new ZipEntry(logsProvider.getExtraInfoLogFileName());
						zos.putNextEntry(extarInfoEntry);
						// getBytes() encodes with the platform default charset.
						zos.write(logsProvider.getExtraInfoLogsData().getBytes());
						
						zos.closeEntry();
					}
				}
				
				zippedFileUri = Uri.parse("file://" + GROUP_STAS_ZIP_FULL_PATH);
				
			} catch (IOException e) {
				LOG.error("collectGroupStatistic() exception", e);
			} finally {
				// Closing zos writes the zip's central directory and also closes fos through the
				// buffered stream.
				try {
					if (zos != null) {
						zos.flush();
						zos.close();
					}
					if (fos != null) {
						fos.flush();
						fos.close();
					}
				} catch (IOException ie) {
					LOG.error("collectGroupStatistic() exception", ie);
				}
			}
		} catch (FileNotFoundException e) {
			LOG.error("collectGroupStatistic() exception", e);
		}
		
		return zippedFileUri;
	}
	
}
