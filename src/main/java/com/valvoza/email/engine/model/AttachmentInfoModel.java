/*
 * Tracks the download state of one email attachment and copies a downloaded attachment into the
 * public Downloads folder. The constructor marks it loaded at progress 100 when the attachment
 * already exists on the device, otherwise progress 0; later progress values are stored as given.
 * performSave resolves the stored content, copies it to a unique file, registers it with the media
 * scanner and DownloadManager, and records the saved path in AttachmentInfoRepository.
 */
package com.valvoza.email.engine.model;

import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.valvoza.email.AttachmentInfo;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.utility.AttachmentUtilities;
import com.valvoza.emailcommon.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class AttachmentInfoModel extends AttachmentInfo {

    private boolean m_isLoaded = false;
    private int m_currentProgressLoad = 100;
    private long m_account;
    public final EmailContent.Attachment m_attachment;
    
    public AttachmentInfoModel(Context context, EmailContent.Attachment attachment, long account) {
        super(context, attachment);
        m_attachment = attachment;
        m_account = account;
        if (Utility.attachmentExists(context, attachment)) {
			setAsLoaded();
		}
        else {
        	 m_currentProgressLoad = 0;
		}
    }
    public long getAccount() {
		return m_account;
	}
    
    public boolean isLoaded(){
        return m_isLoaded;
    }
    
    public void setAsLoaded() {
        m_isLoaded = true;
        m_currentProgressLoad = 100;
    }
    
    public void setProgressLoading(final int progress){
        m_currentProgressLoad = progress;
    }
    
    public int getProgress(){
        return m_currentProgressLoad;
    }
    
    public File performSave(Context c) {
		// Reloads the attachment row by id to get its current file name; any IOException makes the
		// method return null.
		EmailContent.Attachment savedAttachment = EmailContent.Attachment.restoreAttachmentWithId(c, mId);
		final Uri attachmentUri = AttachmentUtilities.getAttachmentUri(m_account, savedAttachment.mId);
		File savedFile = null;
		try {
			File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            downloads.mkdirs();
            savedFile = Utility.createUniqueFile(downloads, lastPathSegment(savedAttachment.mFileName));
            File canonicalParent = savedFile.getCanonicalFile().getParentFile();
            // The created file must resolve directly inside Downloads; otherwise the save is
            // abandoned and null is returned.
            if (canonicalParent == null || !canonicalParent.equals(downloads.getCanonicalFile())) {
                throw new IOException("Invalid attachment file name");
            }
            Uri attachmentSavedUri = AttachmentUtilities.resolveAttachmentIdToContentUri(c.getContentResolver(), attachmentUri);
            InputStream in = c.getContentResolver().openInputStream(attachmentSavedUri);
            FileUtils.copyInputStreamToFile(in, savedFile);
            String absolutePath = savedFile.getAbsolutePath();
			MediaScannerConnection.scanFile(c, new String[] {absolutePath}, null, null);
            DownloadManager dm = ((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE));
            // Uses the display name as both title and description, passes false so the download
            // manager does not rescan the file, and passes true so a completion notification is
            // shown.
            dm.addCompletedDownload(this.mName, this.mName, false, this.mContentType, absolutePath, this.mSize, true);
			AttachmentInfoRepository.getInstance().setSavedPath(this, absolutePath);
		}
		catch (IOException sdCardCreationFail) {
			savedFile = null;
		}
		return savedFile;
			}

    /**
     * Keeps the text after the last '/' or '\'. For example, "a/b\c.txt" gives "c.txt"; a name
     * without separators has index -1 and is returned whole.
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(separator + 1);
    }
}
