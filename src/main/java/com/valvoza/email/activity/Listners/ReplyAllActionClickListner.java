package com.valvoza.email.activity.Listners;

import android.view.View;

import com.valvoza.email.activity.MessageViewFragment;

import org.apache.log4j.Logger;

/**
 * This class is the implementation for Reply All action.
 */
public class ReplyAllActionClickListner implements View.OnClickListener {

	private static Logger LOG = Logger
			.getLogger(ReplyAllActionClickListner.class);

	/** The callback when reply All action is called */
	private MessageViewFragment.Callback m_callback;
	/** The Email ID of the mail that we reply to */
	private long m_emailId = 0;

	public ReplyAllActionClickListner(MessageViewFragment.Callback callback, long emailId) {
		m_callback = callback;
		m_emailId = emailId;
	}

	/**
	 * Always replies to all, using the id given at construction.
	 */
	public void onClick(View v) {
		LOG.debug("onClick() reply all action email id =" + m_emailId);
		m_callback.onReplyAll(m_emailId);
	}
}
