/*
 * Receives attachment download progress and errors from the Controller and applies them to the
 * conversation's attachment models, looked up by attachment id in a Hashtable passed in by the
 * caller. On success each progress value is stored on the model. At 100 the model is marked
 * loaded, embedded attachments (those with a content id) are reported to the embedded-attachment
 * callback, and the data-model change callback fires. On failure a message is chosen and passed to
 * the fragment callback, so setContext and setCallback must be called before any error arrives.
 */
package com.valvoza.email.activity.Listners;

import android.content.Context;

import com.valvoza.email.Controller;
import com.valvoza.email.R;
import com.valvoza.email.activity.MessageViewFragmentBase;
import com.valvoza.email.engine.model.AttachmentInfoModel;
import com.valvoza.email.engine.model.DataModelChangeCallback;
import com.valvoza.emailcommon.mail.MessagingException;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This implementation is needed in order to update attachimant view and proress loading by the download service
 * It is down by Controller callback (is done by the attachment service)
 *
 */
public class AttachmentControllerResult extends Controller.Result{

	private static Logger LOG = Logger.getLogger(AttachmentControllerResult.class);
	private MessageViewFragmentBase.Callback m_callback;
	private Context m_context;
	/**
	 * Attachment models keyed by attachment id. This object updates the models the table refers
	 * to, so the table's owner sees the progress and loaded state.
	 */
	private Hashtable<Long, AttachmentInfoModel> m_allConversationAttachments;
	private DataModelChangeCallback m_dataModelChangeCallback;
	private IEmbeddedAttachmentLoadedCallback m_AttachmentLoadedCallback;
	
	/**
	 * Create result for attachments
	 * @param conversationAttachments
	 * @param dataModelChangeCallback
	 */
	public AttachmentControllerResult(
			Hashtable<Long, AttachmentInfoModel> conversationAttachments,
			DataModelChangeCallback dataModelChangeCallback, IEmbeddedAttachmentLoadedCallback attachmentLoadedCallback) {
		super();
		m_allConversationAttachments = conversationAttachments;
		m_dataModelChangeCallback = dataModelChangeCallback;
		m_AttachmentLoadedCallback =  attachmentLoadedCallback;
	}


	public void setCallback(MessageViewFragmentBase.Callback iCallback) {
		m_callback = iCallback;		
	}

	public void setContext(Context context) {
		m_context = context;		
	}

	
	@Override
	public void loadAttachmentCallback(MessagingException result, long accountId, long messageId,
            long attachmentId, int progress) {
		
			LogMF.debug(LOG, "loadAttachmentCallback() - callback attachemnt {0}!!! ", attachmentId);
			// A null result means progress, not failure. Only progress 100 triggers the loaded
			// handling and onChange; a value of 40, for example, updates the model's progress
			// without a change notification.
			if (result == null) {
				showAttachmentProgress(attachmentId,progress);
				switch(progress){
				case 100: // loading completed
					AttachmentInfoModel attachmentInfo = findAttachmentInfo(attachmentId);
					if (attachmentInfo != null){
						attachmentInfo.setAsLoaded();
						LogMF.debug(LOG, "loadAttachmentCallback() - the attachemnt {0} ,loaded !! ", attachmentInfo.mId);
						// A non-null content id marks the attachment as embedded in the message
						// body, so it is handed on together with its message and account ids.
						if ( attachmentInfo.m_attachment.mContentId != null ){	/// Check if the attachment is embedded
							LogMF.debug(LOG, "loadAttachmentCallback() - the attachemnt {0}, is embedded", attachmentInfo.mId);
							m_AttachmentLoadedCallback.onEmbeddedAttachmentLoaded(attachmentInfo,messageId,accountId);
						}
					}					
					// This runs at 100 even when the attachment id is not in the table.
					m_dataModelChangeCallback.onChange();
				}
				
			} else {
				AttachmentInfoModel attachmentInfo = findAttachmentInfo(attachmentId);
				String error;
				// Errors for attachments missing from this table are dropped, and no message is
				// shown.
				if (attachmentInfo == null) {
					return;
				}
				// An IOERROR type or an IOException cause gets the network-error text. Any other
				// failure gets the load-failed text, filled in with the attachment name.
				if (result.getExceptionType() == MessagingException.IOERROR || (result.getCause() instanceof IOException) ) {
					error = m_context.getString(R.string.status_network_error);
				} else {
					error = m_context.getString(
							R.string.message_view_load_attachment_failed_toast, attachmentInfo.mName);
				}
				
				LogMF.warn(LOG, "loadAttachmentCallback() - the attachemnt {0} ,error message is : {1} ", attachmentInfo.mId, error);
				
				m_callback.onLoadMessageError(error);
				m_dataModelChangeCallback.onChange();
				
			}
	}


	

	private void showAttachmentProgress(long attachmentId, int progress ){
		AttachmentInfoModel attachmentInfo = findAttachmentInfo(attachmentId);
		if (attachmentInfo != null){
			LogMF.debug(LOG, "showAttachmentProgress() - the attachemnt {0} , progress loading is : {1} ", attachmentInfo.mId,progress);
			attachmentInfo.setProgressLoading(progress);
		}
	}
	
	
	private AttachmentInfoModel findAttachmentInfo(long attachment_Id) {
		try{
			// With no table every lookup returns null, so progress is ignored and errors return
			// early.
			if (m_allConversationAttachments == null){
				return null;
			}
			AttachmentInfoModel attachmentInfo = m_allConversationAttachments.get(attachment_Id);
			return attachmentInfo;
		}
		catch (Exception ex) {
			LOG.error(" findAttachmentInfo() error , attachment id =" + attachment_Id,ex);
			return null;
		}
	}
	
	
	
	public interface IEmbeddedAttachmentLoadedCallback
	{
	  public void onEmbeddedAttachmentLoaded(AttachmentInfoModel amModel,long messageId,long accountId);	
	  
	}

}
