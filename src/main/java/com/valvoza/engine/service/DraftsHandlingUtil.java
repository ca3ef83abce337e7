package com.valvoza.engine.service;

import android.content.Context;
import android.content.Intent;

import org.apache.log4j.Logger;

class DraftsHandlingUtil {
	
	private static Logger LOG = Logger.getLogger(DraftsHandlingUtil.class);
	
	/**
	 * Check if the email is a draft (has no sender), and if it is marks it as not for feeding
	 * @return true if the email is draft and was marked as so, false if it is not a draft
	 */
	public static boolean handleEmailIsDraft(BackgroundEmailsTableIterator emailsIterator){
		String sender = emailsIterator.getCurrentEmailSender();
		// A null or empty sender counts as a draft.
		if (sender != null && !sender.equals("")){
			return false; 
		}
		
		if (LOG.isDebugEnabled()){
			LOG.debug ("feedEngineIfNeeded() - this message is a draft. Not building email digest task.");
		}
		
		// mark the draft as not for feeding
		Context context = emailsIterator.getContext();
		// The account id is sent as a string. The marking runs in a separate service, so this
		// method returns before it finishes.
		Intent intentDraftMessage = MarkEngineFeedTypeOnEmailService.getIntentToMarkAsNotForFeeding(context, Long.toString(emailsIterator.getCurrentEmailAccountId()), emailsIterator.getCurrentEmailId());
		context.startService(intentDraftMessage);
		
		return true;
	}
	
	
}
