/*
 * Forwards a delete click to the message-view callback's onDelete with the email id fixed at
 * construction, so each listener deletes only its own message.
 */
package com.valvoza.email.activity.Listners;

import android.view.View;

import com.valvoza.email.activity.MessageViewFragment;

import org.apache.log4j.Logger;

public class DeleteActionClickListner implements View.OnClickListener {
	private static Logger LOG = Logger.getLogger(DeleteActionClickListner.class);
	private long m_emailId=0;
	private MessageViewFragment.Callback m_callback;
	
	public DeleteActionClickListner(MessageViewFragment.Callback callback, long emailId) { 
		m_callback = callback;
		m_emailId = emailId;
	}

	@Override
	public void onClick(View v) {
		LOG.debug("onClick() delete action email id =" + m_emailId);
		m_callback.onDelete(m_emailId);
	}
}
