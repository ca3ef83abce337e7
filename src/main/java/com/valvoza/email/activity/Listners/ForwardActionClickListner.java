package com.valvoza.email.activity.Listners;

import android.view.View;

import com.valvoza.email.activity.MessageViewFragment;

import org.apache.log4j.Logger;

/**
 * This class is the implementation for forward action.
 */
public class ForwardActionClickListner implements View.OnClickListener {

	private static Logger LOG = Logger.getLogger(ForwardActionClickListner.class);

	/** The callback when forward action is called */
	private MessageViewFragment.Callback m_callback;
	/** The Email ID of the mail that we forward */
	private long m_emailId = 0;

	public ForwardActionClickListner(MessageViewFragment.Callback callback, long emailId) {
		m_callback = callback;
		m_emailId = emailId;
	}

	/**
	 * Forwards only the id given at construction; the clicked view is not used.
	 */
	public void onClick(View v) {
		LOG.debug("onClick() forward action email id =" + m_emailId);
		m_callback.onForward(m_emailId);
	}
}
