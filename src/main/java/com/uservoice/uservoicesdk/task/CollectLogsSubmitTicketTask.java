/*
 * Gathers diagnostic data into ticket attachments: the compressed log archive, read fully into
 * memory, and a device-info text. collectLogs is static, so this progress-dialog task and
 * CollectBackgroundLogs share the same collection code. The class stays abstract and leaves
 * handling of the resulting list to subclasses. Errors are logged and produce a partial or empty
 * list, never an exception.
 */
package com.uservoice.uservoicesdk.task;

import android.content.Context;
import android.net.Uri;

import com.valvoza.emailcommon.report.ReportUtil;
import com.valvoza.emailcommon.utility.ProgressTask;
import com.uservoice.uservoicesdk.model.TicketAttachment;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public abstract class CollectLogsSubmitTicketTask extends ProgressTask<Void, Void, ArrayList<TicketAttachment>>
{
	private static Logger LOG = Logger.getLogger(CollectLogsSubmitTicketTask.class);
	private Context mContext;

	public CollectLogsSubmitTicketTask(Context context)
	{
		super(context, null);
		mContext = context;
		// Sets the message on the dialog inherited from ProgressTask before the task runs.
		m_progressDialog.setMessage("Start sending...");
		}

	@Override
	protected ArrayList<TicketAttachment> doInBackground(Void... params)
	{
		return collectLogs(mContext);
	}

	public static ArrayList<TicketAttachment> collectLogs(Context context)
	{
		LogMF.info(LOG, "doInBackground() - start collecting logs ", null);
		ArrayList<TicketAttachment> attachments = new ArrayList<TicketAttachment>();
		// Step order shapes the result: if the archive step throws, device info is skipped and the
		// list is empty; if only device info fails, the list holds just the archive.
		try
		{
			Uri compressedLogs = ReportUtil.collectAndCompressLogs(null);
			
			// openInputStream can throw FileNotFoundException, caught below; the helper closes the
			// stream.
			byte[] bytesArray = getStringFromInputStream(context.getContentResolver().openInputStream(compressedLogs));
			attachments.add(new TicketAttachment("appLogs.zip", "text/plain", bytesArray));

			//add DeviceInfo
		    String extarDeviceInfo = ReportUtil.createDeviceExtraInfo(context);
		    // getBytes() encodes with the platform default charset.
		    attachments.add(new TicketAttachment("deviceInfo.txt", "text/plain", extarDeviceInfo.getBytes()));
		    LogMF.info(LOG, "doInBackground() - end collecting logs ", null);
		} 
		catch (FileNotFoundException e)
		{
			LOG.error("doInBackground() - error", e);
		}
		catch (Throwable t)
		{
			LOG.error("doInBackground() - error", t);
		}
		return attachments;
	}

	/**
	 * Copies the stream in 16 KB chunks until read returns -1; an IOException yields an empty
	 * array, so the caller still adds a zero-length attachment. The stream is closed on every
	 * path.
	 */
	private static byte[] getStringFromInputStream(InputStream is)
	{

		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int nRead;
			byte[] data = new byte[16384];

			while ((nRead = is.read(data, 0, data.length)) != -1)
			{
				buffer.write(data, 0, nRead);
			}

			buffer.flush();

			return buffer.toByteArray();
		} catch (IOException e)
		{
			LOG.error("getStringFromInputStream() -error  ", e);
			return new byte[0];
		} finally
		{
			try
			{
				is.close();
			} catch (IOException e)
			{
				LOG.error("getStringFromInputStream() -error  ", e);
			}
		}
	}
}
