/*
 * Starts downloading an attachment when its load button is clicked. The load button is hidden, an
 * indeterminate progress is shown, and the Controller is asked to load the attachment for the
 * message held by the atomic message view model. The cancel button is shown at once when other
 * downloads are queued, because this one will wait. With an empty queue it appears only after a
 * one-second background delay, and only if the attachment has not loaded by then.
 */
package com.valvoza.email.activity.Listners;

import android.view.View;

import com.valvoza.email.Controller;
import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.email.engine.model.AttachmentInfoModel;
import com.valvoza.email.engine.model.MessageViewAttachmentInfo;
import com.valvoza.email.service.AttachmentDownloadService;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import org.apache.log4j.Logger;

/**
 * Click on load attachment starts the process of download
 *
 */
public class AttachmentLoadClickListner implements View.OnClickListener {

	
	private static Logger LOG = Logger.getLogger(AttachmentLoadClickListner.class);	
	MessageViewAttachmentInfo m_attachmentViewInfo; 
	private EmailAsyncTask.Tracker m_taskTracker;
	private AtomicMessageViewModel m_amViewModel;
	
	public AttachmentLoadClickListner(AtomicMessageViewModel amViewModel, MessageViewAttachmentInfo attachmentViewInfo,EmailAsyncTask.Tracker tracker) { 
		m_attachmentViewInfo = attachmentViewInfo;
		m_taskTracker = tracker;
		m_amViewModel = amViewModel; 
	}

	@Override
	public void onClick(View v) {
		AttachmentInfoModel attachmentInfoModel = (AttachmentInfoModel) v.getTag();
		LOG.debug("onClick() click on load , attachment name:" + attachmentInfoModel.mName);
		m_attachmentViewInfo.loadButton.setVisibility(View.GONE);	
		if (AttachmentDownloadService.getQueueSize() == 0) {					
            m_attachmentViewInfo.cancelButton.setVisibility(View.GONE);          

	        // show the cancel button after a short delay, unless loading already finished
	        EmailAsyncTask<Void, Void, Void> t = new EmailAsyncTask<Void,Void,Void>(m_taskTracker)
	        {
	            @Override
	            protected Void doInBackground(Void... params)
	            {	            	
	            	try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
	                return null;	                
	            }

	            @Override
	            protected void onSuccess(Void param)
	            {
	            	if (!m_attachmentViewInfo.isLoaded()) {
	            		m_attachmentViewInfo.cancelButton.setVisibility(View.VISIBLE);            
	            	}
	            		                
	            }


	        };
	        t.executeParallel();	        

        } else {
        	m_attachmentViewInfo.cancelButton.setVisibility(View.VISIBLE);        	
        }
		
		m_attachmentViewInfo.showProgressIndeterminate();
		// The request uses the attachment id and account key from the view info and the message id
		// from the view model's message.
		Controller.getInstance(v.getContext()).loadAttachment(m_attachmentViewInfo.mId,
				m_amViewModel.getMessage().mId, m_attachmentViewInfo.mAccountKey);				
	}

}
