/*
 * Cancels a queued attachment download when clicked. Only if the download service reports success
 * are the idle controls restored: load button shown, cancel button gone, progress hidden.
 */
package com.valvoza.email.activity.Listners;

import android.view.View;

import com.valvoza.email.engine.model.AttachmentInfoModel;
import com.valvoza.email.engine.model.MessageViewAttachmentInfo;
import com.valvoza.email.service.AttachmentDownloadService;

import org.apache.log4j.Logger;

/**
 * 
 * Cancel attachment loading action
 *
 */
public class AttachmentLoadCancelClickListner implements View.OnClickListener {
	private static Logger LOG = Logger.getLogger(AttachmentLoadCancelClickListner.class);	
	MessageViewAttachmentInfo m_attachmentViewInfo; 
	public AttachmentLoadCancelClickListner(MessageViewAttachmentInfo attachmentViewInfo) { 
		m_attachmentViewInfo = attachmentViewInfo;
	}

	@Override
	public void onClick(View v) {
		AttachmentInfoModel attachmentInfoModel = (AttachmentInfoModel) v.getTag();
		LOG.debug("onClick() click on cancel , attachment name:" + attachmentInfoModel.mName);
		// The cancel uses the id from the attachment view info; the model from the tag is used
		// only for the log line. On false, the buttons and progress stay as they were.
		boolean isCanceled = AttachmentDownloadService.cancelQueuedAttachment(m_attachmentViewInfo.mId);
		if (isCanceled) {
			m_attachmentViewInfo.loadButton.setVisibility(View.VISIBLE);
			m_attachmentViewInfo.cancelButton.setVisibility(View.GONE);
			m_attachmentViewInfo.hideProgress();
		}
		
				
	}

}
