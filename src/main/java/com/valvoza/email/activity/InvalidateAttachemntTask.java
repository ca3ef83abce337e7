package com.valvoza.email.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.valvoza.email.R;
import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.provider.EmailContent.Attachment;
import com.valvoza.emailcommon.report.context.BaseActivity;
import com.valvoza.emailcommon.utility.AttachmentUtilities;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.emailcommon.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Confirms the attachment still exists and, on KitKat and above, copies content-URI attachments
 * into the cache. onSuccess then either calls back or shows an error toast.
 */
public class InvalidateAttachemntTask extends
		EmailAsyncTask<String, Void, Boolean> {
	/**
	 * Callback interface that owners of this task's must implement so that we can report back the
	 * various async operations.
	 */
	public interface OnInvalidateAttachemntTaskCallback
	{
	    public void onAttachmentInvalidated(Attachment attachment);
	}
	
	private static Logger log = Logger.getLogger(InvalidateAttachemntTask.class);
	private Context mContext;
	private OnInvalidateAttachemntTaskCallback mCallback;
	private Attachment mAttachment;
	
	public InvalidateAttachemntTask(Context context, Tracker tracker,
			Attachment attachment, OnInvalidateAttachemntTaskCallback callback) {
		super(tracker);
		mAttachment = attachment;
		mContext = context;
		mCallback = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		// A missing attachment returns false without any copy attempt. The failure event is logged
		// only when the context is a BaseActivity.
		boolean res = Utility.attachmentExists(mContext, mAttachment);
		
		if(!res){
			if (mContext instanceof BaseActivity) {
    			Map<String, String> attachmentFailedArgs = getAttachmentFailedArgs();
				((BaseActivity) mContext).logEvent("message_compose_load_attachments_ERR", attachmentFailedArgs);
    		}
		} else {
			// Any failure while copying, including Errors, becomes false. onSuccess then shows the
			// toast instead of invoking the callback.
			try {
				saveAttachmentIfNeeded();
			} catch (Throwable t) {
				res = false;
			}
		}
		
		return res;
	}
	
    /**
     * For KitKat and above, a copy of the attachment has to be saved in the cache directory.
     * For attachments with content URI we are loading the content.
     * @throws Throwable if there is any exception that should be rethrown
     */
    private void saveAttachmentIfNeeded() throws Throwable {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            // we only need to make this check on kit-kat and above versions
            return;
        }
        
        // If the bytes are already in memory, there is nothing to read from the content URI.
        if (mAttachment.mContentBytes != null)
        {
            // attachment content bytes is valid in the case this is the first viewing of the attachment
            // (like attachment that was received from the net). We will not load attachment content again
            LogMF.info(log, "loadAttachmentContentIfNeeded()-(samsung device) no need to preload the attachment. It is already loaded", mAttachment.toNonPrivateString());
            return;
        }
        
        LogMF.info(log, "loadAttachmentContentIfNeeded() - About to read the attachment content from URI", mAttachment.toNonPrivateString());
        
        Uri fileUri = Uri.parse(mAttachment.mContentUri);

        try
        {
            InputStream inStr = mContext.getContentResolver().openInputStream(fileUri);
            try
            {
                // when saving to cache, we will not track the attachment location
                mAttachment.mUiDestination = 0;
                AttachmentUtilities.saveAttachmentToCache(mContext, inStr, mAttachment);
            }
            finally
            {
                IOUtils.closeQuietly(inStr);
            }
        }
        catch(Throwable t)
        {
            LogMF.error(log, t, "loadAttachmentContentIfNeeded - failed", null);
            // Rethrown so doInBackground treats the attachment as failed.
            throw t;
        }
    }
	
	/**
     * Get a map of parameters to be sent with the attachment failures in order to
     * diagnose the issue.
     *
     * @return map of args
     */
    private Map<String, String> getAttachmentFailedArgs() {
        final Map<String, String> args = new HashMap<String, String>();

        // Kept as the reported ID when the device id lookup throws IOException.
        String deviceId = "UNKNOWN";
        try
        {
            deviceId = Device.getDeviceId(mContext);
        }
        catch (IOException e)
        {
            // do nothing..
        }

        args.put("ID", deviceId);
        args.put("Phone model", Build.MANUFACTURER + " " + Build.MODEL);
        args.put("Android version", Build.VERSION.RELEASE);
        args.put("Device", Build.DEVICE);

        return args;
    }
    
    /**
     * Called from onSuccess because it shows a Toast. A null attachment produces the toast with an
     * empty file name.
     */
    private void displayAttachmentErrorMessage(final Attachment attachment) {

		String name = "";
		if (attachment == null) {
			LogMF.warn(log, "Failed to load open attachment {0}", null);
		} else {
			name = attachment.mFileName;
			LogMF.warn(log, "Failed to load open attachment {0}",
					attachment
							.getUri());
		}

		Toast.makeText(
				mContext,
				mContext.getString(
						R.string.message_view_load_attachment_failed_toast,
						name), Toast.LENGTH_LONG).show();

	}
    
    @Override
	protected void onSuccess(Boolean result) {
		super.onSuccess(result);
		// False covers both a missing attachment and a failed cache copy.
		if (result) {
			LogMF.info(log, "Attachment invalidation succesfull", null);
			if (mCallback != null) {
				mCallback.onAttachmentInvalidated(mAttachment);
			}
		} else {
			displayAttachmentErrorMessage(mAttachment);
		}
	}

}
