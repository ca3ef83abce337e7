package com.valvoza.email.activity.Listners;

import android.view.View;

import com.valvoza.email.activity.MessageViewFragment;

import org.apache.log4j.Logger;

/**
 * This class is the Reply action click listener.
 * The reply action listener implements the GUI interface of reply. It also has a Boolean to distinct
 *  between a single reply and reply all, since we use the same button. 
 */
public class ReplyActionClickListener implements View.OnClickListener {

	private static Logger LOG = Logger.getLogger(ReplyActionClickListener.class);

	/** The callback when reply or reply all action is called */
	private MessageViewFragment.Callback m_callback;
	/** The Email ID of the mail that we replay to */
	private long m_emailId = 0;
	
	/**
	 * The distinction of reply or reply all.
	 */
	private boolean mIsReplyAll;

	/**
	 * Constructor
	 * @param callback The callback for responding to reply or reply all.
	 * @param emailId The email ID of the message for which we want to reply.
	 * @param isReplyAll The flag indicating the respond action. 
	 */
	public ReplyActionClickListener(MessageViewFragment.Callback callback, long emailId, boolean isReplyAll) {
		m_callback = callback;
		m_emailId = emailId;
		mIsReplyAll = isReplyAll;
	}

	public void onClick(View v) {
		
		// The check keeps the message string from being built when debug logging is off.
		if (LOG.isDebugEnabled()){
			LOG.debug("onClick() reply action email id =" + m_emailId);
		}
		
		//Since we reply or reply all from the same button I use a boolean for determine which one of the options.
		//Check the boolean and than call the callback accordingly.
		if (mIsReplyAll)
		{
			if (LOG.isDebugEnabled()){
				LOG.debug("onClick() - Reply ALL case. Calling the appropriate callback.");
			}
			m_callback.onReplyAll(m_emailId);
		}
		else{
			if (LOG.isDebugEnabled()){
				LOG.debug("onClick() - Reply case. Calling the appropriate callback.");
			}
			m_callback.onReply(m_emailId);
		}
	}
}
