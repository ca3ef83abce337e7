/*
 * Extends the attachment data model with the views of one attachment row on the message screen,
 * and keeps those views in step with the download state. Constructors take the row's progress bar,
 * and the one built from a stored attachment marks it loaded when its file already exists. Button
 * and cancel-section references are assigned from outside or copied from an older instance.
 * updateAttachmentButtons chooses the visible buttons from the allow flags, the loaded flag and
 * the download service queue. performSave copies the attachment into the public Downloads folder
 * and records the path in AttachmentInfoRepository, which later drives the Save button state and
 * the open URI.
 */
package com.valvoza.email.engine.model;

import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvoza.email.AttachmentInfo;
import com.valvoza.email.R;
import com.valvoza.email.activity.Listners.AttachmentOpenClickListner;
import com.valvoza.email.service.AttachmentDownloadService;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.utility.AttachmentUtilities;
import com.valvoza.emailcommon.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class MessageViewAttachmentInfo extends AttachmentInfo {
    public Button openButton;
    public Button saveButton;
    public Button loadButton;
    public Button infoButton;
    public Button cancelButton;
    public ImageView iconView;
    /**
     * Final and set by every constructor; every progress method dereferences it, so it must not be
     * null.
     */
    public final ProgressBar mProgressView;
    /**
     * Last reported download percentage, 100 until setCurrentProgress changes it; it is shown when
     * the attachment is neither loaded nor queued.
     */
    public int m_currentProgress = 100;
    public TextView mAttachmentName;
    
    /**
     * Decides between the loaded and not-loaded button layouts in updateAttachmentButtons.
     */
    private boolean m_isLoaded = false;
    private View m_cancelSection;
    
    public MessageViewAttachmentInfo(Context context, AttachmentInfo attachmentInfo, ProgressBar progressView) {
        super(context, attachmentInfo);
        mProgressView = progressView;
    }
    
    /**
     * Rebinds an older row's views and loaded flag; m_currentProgress and mAttachmentName are not
     * copied and keep their defaults.
     */
    public MessageViewAttachmentInfo(Context context, MessageViewAttachmentInfo old) {
        super(context, old);
        
        openButton = old.openButton;
        saveButton = old.saveButton;
        loadButton = old.loadButton;
        infoButton = old.infoButton;
        cancelButton = old.cancelButton;
        iconView = old.iconView;
        mProgressView = old.mProgressView;
        
        m_isLoaded = old.m_isLoaded;
        m_cancelSection = old.m_cancelSection;
    }

    public MessageViewAttachmentInfo(Context context, EmailContent.Attachment attachment, 
            ProgressBar progressView) {
        super(context, attachment);
        
        mProgressView = progressView;
        
        // This constructor is the only one that checks storage; the first starts unloaded and the
        // copy takes the old flag.
        if(Utility.attachmentExists(context, attachment)) {
            m_isLoaded = true;
        }
    }
    
    
    public void setCancelSectionLayout(Button button,
            View layout) {
        cancelButton = button;
        m_cancelSection = layout;
    }
    
    public void setLoaded(boolean isLoaded) {
        this.m_isLoaded = isLoaded;
    }

    public void setCurrentProgress(int currentProgress) {
        m_currentProgress = currentProgress;
    }

    /**
     * The cancel controls are null-checked because they exist only after setCancelSectionLayout.
     */
    public void hideProgress() {
        if(mProgressView.getVisibility() != View.INVISIBLE) {
            mProgressView.setVisibility(View.INVISIBLE);
        }
        if(null != cancelButton) {
            cancelButton.setVisibility(View.GONE);
        }
        
        if(null != m_cancelSection) {
            m_cancelSection.setVisibility(View.GONE);
        }
    }

    public void showProgress(int currentProgress) {
        if(null != cancelButton) {
            cancelButton.setVisibility(View.VISIBLE);
        }
        
        if(null != m_cancelSection) {
            m_cancelSection.setVisibility(View.VISIBLE);
        }
        
        if(mProgressView.getVisibility() != View.VISIBLE) {
            mProgressView.setVisibility(View.VISIBLE);
        }
        // An indeterminate bar would not display the value, so it is switched back before setting
        // progress.
        if(mProgressView.isIndeterminate()) {
            mProgressView.setIndeterminate(false);
        }
        mProgressView.setProgress(currentProgress);
        // Reaching 100 means done. For example, showProgress(100) shows the cancel controls and a
        // full bar, then hides them all again.
        if(currentProgress == 100) {
            hideProgress();
        }
    }
    
    public void showProgressIndeterminate() {
        if(null != cancelButton) {
            cancelButton.setVisibility(View.VISIBLE);
        }
        
        if(null != m_cancelSection) {
            m_cancelSection.setVisibility(View.VISIBLE);
        }
        
        if(mProgressView.getVisibility() != View.VISIBLE) {
            mProgressView.setVisibility(View.VISIBLE);
        }

        if(!mProgressView.isIndeterminate()) {
            mProgressView.setIndeterminate(true);
        }
    }
    
    @Override
    protected Uri getUriForIntent(Context context, long accountId) {
        AttachmentInfoRepository repo = AttachmentInfoRepository.getInstance();
        
        String savedPath = repo.getSavedPath(this);
        return null != savedPath ? Uri.parse("file://" + savedPath) : super.getUriForIntent(context, accountId);
    }
    
    /**
     * Dereferences all buttons and mAttachmentName without null checks, so they must be bound
     * before this is called.
     */
    public void updateAttachmentButtons() {
        
        if (!mAllowView) {
            openButton.setVisibility(View.GONE);
        }
        
        if (!mAllowSave) {
        	saveButton.setVisibility(View.GONE);
        }
        
        if (!mAllowView && !mAllowSave) {
            // Can't do anything to this attachment because of the current deny flags.
            hideProgress();
            openButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            loadButton.setVisibility(View.GONE);
            
            mAttachmentName.setOnClickListener(null);
            
            infoButton.setVisibility(View.VISIBLE);
        } else if (m_isLoaded) {
            // A loaded row ends with no progress UI, because showProgress(100) falls through to
            // hideProgress.
            showProgress(100);
            // If so configured, show the 'Save' button
            if (mAllowSave) {
            	saveButton.setVisibility(View.VISIBLE);
            	// Checks that the saved file still exists, so deleting the Downloads copy
            	// re-enables Save with its normal label and colour.
            	boolean isFileSaved = AttachmentInfoRepository.getInstance().isFileSaved(this);
            	saveButton.setEnabled(!isFileSaved);
            	int color = saveButton.getContext().getResources().getColor(isFileSaved ? R.color.T9_light_grey_color : R.color.T6_black_color);
            	saveButton.setTextColor(color);
            	if(!isFileSaved) {
            		saveButton.setText(R.string.message_view_attachment_save_action);
            	} else {
            		saveButton.setText(R.string.message_view_attachment_saved);            		
            	}
            }
            
            // If so configured, show the 'View' button
            if (mAllowView) {
                // Audio and video get the Play label first, then installable content gets Install,
                // and everything else gets View.
                if (mContentType.startsWith("audio/") || mContentType.startsWith("video/")) {
                    openButton.setText(R.string.message_view_attachment_play_action);
                } else if (mAllowInstall) {
                    openButton.setText(R.string.message_view_attachment_install_action);
                } else {
                    openButton.setText(R.string.message_view_attachment_view_action);
                }
                

                openButton.setVisibility(View.VISIBLE);
                mAttachmentName.setOnClickListener(new AttachmentOpenClickListner());
                mAttachmentName.setClickable(true);
                mAttachmentName.setFocusable(false);
            }
            
            // If so configured, show the 'info' button
            if (mDenyFlags == 0) {
                infoButton.setVisibility(View.GONE);
            } else {
                infoButton.setVisibility(View.VISIBLE);
            }

            loadButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        } else {
            saveButton.setVisibility(View.GONE);
            openButton.setVisibility(View.GONE);
            // Set the proper buttons for connecting/loading attachment
            if (AttachmentDownloadService.isAttachmentQueued(mId)) {
                showProgressIndeterminate();
                
                loadButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);

                mAttachmentName.setOnClickListener(new AttachmentOpenClickListner());
                mAttachmentName.setClickable(true);
                mAttachmentName.setFocusable(false);
            } else {
            	this.showProgress(m_currentProgress);
                loadButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            }
        }
    }

    public boolean isLoaded() {
        return m_isLoaded;
    }
    

    /**
     * Returns the written file, or null when any IOException occurs during the copy or the path
     * check.
     */
    public File performSave(Context context, long accountId) {
        EmailContent.Attachment attachment;
        attachment = EmailContent.Attachment.restoreAttachmentWithId(context, mId);
        
        Uri uri = AttachmentUtilities.getAttachmentUri(accountId, attachment.mId);
        File atachFile;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            atachFile = Utility.createUniqueFile(dir, attachment.mFileName);
            String dirPath = dir.getCanonicalPath() + File.separator;
            // The canonical-path check rejects names that resolve outside Downloads, such as ones
            // containing "../", before any bytes are written.
            if (!atachFile.getCanonicalPath().startsWith(dirPath)) {
                throw new IOException("Attachment file name resolves outside " + dir);
            }
            
            Uri contentUri = AttachmentUtilities.resolveAttachmentIdToContentUri(context.getContentResolver(), uri);

            InputStream in = context.getContentResolver().openInputStream(contentUri);
            FileUtils.copyInputStreamToFile(in, atachFile);
            
            // Make sure the download shows up in the gallery
            String path = atachFile.getAbsolutePath();
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
            // Make sure the download shows up in a download manager
            DownloadManager dm = (DownloadManager)
                    context.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.addCompletedDownload(mName, mName, false /* do not use media scanner */, mContentType,
                    path, mSize, true /* show notification */);
            // Recorded only after the copy and both registrations complete, so a failed save
            // leaves the repository unchanged and Save stays enabled.
            AttachmentInfoRepository.getInstance().setSavedPath(this, path);
        } catch (IOException e) {
            // Saving failed; report it by returning null
            atachFile = null;
        }
        
        return atachFile;
    }

    /**
     * Does nothing until setCancelSectionLayout has supplied the cancel button.
     */
    public void setCancelTag(Object tag) {
        if(null == cancelButton) {
            return;
        }
        
        cancelButton.setTag(tag);
    }
}
