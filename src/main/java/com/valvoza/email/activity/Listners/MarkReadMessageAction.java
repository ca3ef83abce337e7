package com.valvoza.email.activity.Listners;

import com.valvoza.email.activity.MessageViewFragment;
import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.email.engine.model.DataModelChangeCallback;

import org.apache.log4j.Logger;

/**
 * This class is the implementation for mark read action for the new
 * GUI.
 */
public class MarkReadMessageAction implements Runnable {

	private static Logger LOG = Logger.getLogger(MarkReadMessageAction.class);

	/** The callback when the Email is mark read */
	private MessageViewFragment.Callback m_callback;
	/** The Email ID of the mail to mark read. */
	private long m_emailId = 0;
	
	/**The flag indicating if we mark read or unread. */
	private boolean m_markAsRead = false;
	
	private AtomicMessageViewModel m_atomicMessageViewModel;
	
	private DataModelChangeCallback m_dataModelChangeCallback;

	/**
	 * Unlike the favorite action, the change callback comes before the view model here.
	 */
	public MarkReadMessageAction (
			MessageViewFragment.Callback callback, DataModelChangeCallback dataModelChangeCllack, AtomicMessageViewModel amViewModel) {
		String primaryEmailId = amViewModel.getPrimaryEmailId();
		// A null id leaves m_emailId at 0. A non-numeric id throws NumberFormatException.
		if(primaryEmailId !=null)//might be null for QuickResponse
			  m_emailId = Long.parseLong(primaryEmailId);
		m_callback = callback;
		m_atomicMessageViewModel = amViewModel;
		m_dataModelChangeCallback = dataModelChangeCllack;
		
		
		//In case AtomicMessageViewModel.isRead() == true, than this means after 
		//1. toggling the mSetMessageRead(), the value is false.
		//2. updating the new data model to reflect this change.
		m_markAsRead = !amViewModel.isRead();
	}

	/**
	 * The read state is fixed at construction, so repeated runs reapply it. onChange() comes last
	 * so listeners see the updated model.
	 */
	public void run() {
		LOG.debug("run() on mark unread action email id =" + m_emailId);
		m_callback.onMarkRead(m_emailId,m_markAsRead);
		m_atomicMessageViewModel.onSetMessageRead(m_emailId,m_markAsRead);
		m_dataModelChangeCallback.onChange();
	}
}
