package com.valvoza.email.activity.Listners;

import com.valvoza.email.activity.MessageViewFragment;
import com.valvoza.email.engine.model.AtomicMessageViewModel;

import org.apache.log4j.Logger;

/**
 * This class is the implementation for Open Original action for the new
 * GUI.
 */
public class OpenOriginalAction implements Runnable {

	private static Logger LOG = Logger.getLogger(OpenOriginalAction.class);

	/** The callback when the Email open original view is pressed. */
	private MessageViewFragment.Callback m_callback;
	/** The Email ID of the we should open the original view for. */
	private long m_emailId = 0;
	

	public OpenOriginalAction(MessageViewFragment.Callback callback,
			AtomicMessageViewModel amViewModel) {
		String primaryEmailId = amViewModel.getPrimaryEmailId();
		// A null id leaves m_emailId at 0, which is what the callback then receives. A non-numeric
		// id throws.
		if(primaryEmailId !=null)//might be null for QuickResponse
			  m_emailId = Long.parseLong(primaryEmailId);
		m_callback = callback;
	}

	public void run() {
		LOG.info("run() -  open original action email id =" + m_emailId);
		m_callback.onOpenOriginalMessage(m_emailId);
	}
}
