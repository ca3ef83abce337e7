/*
 * Handles the call action by opening the system dialer with no number filled in. The email id
 * given at construction is only written to the log.
 */
package com.valvoza.email.activity.Listners;

import android.content.Intent;
import android.view.View;

import org.apache.log4j.Logger;

public class CallActionClickListner implements View.OnClickListener {
	private static Logger LOG = Logger.getLogger(CallActionClickListner.class);
	private long m_emailId=0;
	
	public CallActionClickListner(long emailId) { 
		m_emailId = emailId;
	}

	@Override
	public void onClick(View v) {
		LOG.warn("onClick() Not Supported , open empty dialer !!!  call action email id =" + m_emailId);
		Intent dialIntent = new Intent(android.content.Intent.ACTION_DIAL);
		v.getContext().startActivity(dialIntent);
	}
}
