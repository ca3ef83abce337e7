/*
 * Saves a message attachment into the public Downloads directory when its view is clicked, then
 * reports the result with a toast. A click passes the view's context and the held attachment info
 * to onSaveAttachment, which checks external storage and skips attachments the shared
 * AttachmentInfoRepository already records as saved. performAttachmentSave copies the bytes to a
 * new file, registers it with the media scanner and the download manager, and records the saved
 * path in that repository. Subclasses can override isOriginalView to stop the attachment buttons
 * from being refreshed after a save.
 */
package com.valvoza.email.activity.Listners;

import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.valvoza.email.R;
import com.valvoza.email.engine.model.AttachmentInfoRepository;
import com.valvoza.email.engine.model.MessageViewAttachmentInfo;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.utility.AttachmentUtilities;
import com.valvoza.emailcommon.utility.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * save attachment click listener.
 * 
 */
public class SaveAttachmentClickListner implements View.OnClickListener {

	private static Logger LOG = Logger.getLogger(SaveAttachmentClickListner.class);
	
	protected MessageViewAttachmentInfo m_attachmentViewInfo;
	
	public SaveAttachmentClickListner(MessageViewAttachmentInfo attachmentViewInfo) {
		m_attachmentViewInfo = attachmentViewInfo;
	}

	@Override
	public void onClick(View view) {
		LOG.debug("onClick() click on save attachment name:"+m_attachmentViewInfo.mName);
		onSaveAttachment(view.getContext(), m_attachmentViewInfo);		
	}
	
private void onSaveAttachment(Context context,MessageViewAttachmentInfo info) {
    	
		// Without mounted external storage nothing is written and only the "not saved" toast
		// appears.
		if (!Utility.isExternalStorageMounted()) {
			Utility.showToast(context,R.string.message_view_status_attachment_not_saved);
		} else {
			// An attachment already recorded as saved returns here with no toast and no second
			// copy.
			if(AttachmentInfoRepository.getInstance().isFileSaved(info)){
				return;
			}
			File file = performAttachmentSave(context,info);
			// A null file means performAttachmentSave got null info or caught an exception.
			if (file != null) {
				Utility.showToast(context,
						String.format(context.getString(
								R.string.message_view_status_attachment_saved),
								file.getName()));
			} else {
				Utility.showToast(context,R.string.message_view_status_attachment_not_saved);
			}
		}
	}
	
protected boolean isOriginalView(){
	return false;
}

private File performAttachmentSave(Context context,
			MessageViewAttachmentInfo info) {
    	
		if(info == null) {
			return null;
		}
		try {
			EmailContent.Attachment attachment = EmailContent.Attachment
					.restoreAttachmentWithId(context, info.mId);
			Uri attachmentUri = AttachmentUtilities.getAttachmentUri(
					info.mAccountKey, attachment.mId);
			File downloads = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS);
			downloads.mkdirs();
			File file = Utility.createUniqueFile(downloads, attachment.mFileName);
			InputStream in;
			// The content comes from bytes stored with the attachment row when present, otherwise
			// from the content URI resolved for the attachment's cached file.
			if (attachment.mContentBytes == null) {
				// Not in DB, write from cache file to the target download file
				Uri contentUri = AttachmentUtilities.resolveAttachmentIdToContentUri(
						context.getContentResolver(), attachmentUri);
				in = context.getContentResolver().openInputStream(contentUri);
			} else {
				// Part is in DB
				in = new ByteArrayInputStream(attachment.mContentBytes);
			}
			// Copy from one stream to the other
			FileUtils.copyInputStreamToFile(in, file);
			String absolutePath = file.getAbsolutePath();
			MediaScannerConnection.scanFile(
					context, new String[] {absolutePath}, null, null);
			DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			dm.addCompletedDownload(info.mName, info.mName, false ,info.mContentType,absolutePath,info.mSize ,true);
			// Recording the path here makes a later click on the same attachment return early in
			// onSaveAttachment.
			AttachmentInfoRepository.getInstance().setSavedPath(info,absolutePath);
			
			if(!isOriginalView()){
				info.updateAttachmentButtons();
			}
			return file;
		} catch (IOException ioe) {
			// Both this branch and the general one below only log and fall through to return null,
			// so the caller shows the "not saved" toast.
			LOG.error("performAttachmentSave () - fails save file "+info.mName,ioe);
			// we couldn't open/create the file (e.g. SDcard missing)
		} catch (Exception e) {
			LOG.error("performAttachmentSave () - fails save file "+info.mName,e);
		}
		return null;
	}
}
