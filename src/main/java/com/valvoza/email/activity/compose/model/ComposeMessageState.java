package com.valvoza.email.activity.compose.model;

import org.apache.commons.lang3.StringUtils;

/**
 * The different state of the composed message
 */
public enum ComposeMessageState {
	NEW,
	REPLY ,
	REPLY_ALL ,
	FORWARD,
	DRAFT,
	;
	
	/**
	 * Get the enum state which represent in the intent action
	 * @param action the action
	 * @return State or NEW if the given action refer to a new message
	 */
	public static ComposeMessageState getStateByAction(String action){

		// Null, empty and unrecognized actions all give NEW. Matching is exact and case-sensitive
		// against the full action string.
		if (action != null && ! StringUtils.isEmpty(action)){
			if (action.equals("com.valvoza.email.intent.action.REPLY")){
				return REPLY;
			} else if (action.equals("com.valvoza.email.intent.action.REPLY_ALL")){
				return REPLY_ALL;
			} else if (action.equals("com.valvoza.email.intent.action.FORWARD")){
				return FORWARD;
			} else if (action.equals("com.valvoza.email.intent.action.EDIT_DRAFT")){
				return DRAFT;
			} else {
				return NEW;
			}
			
			
		} else {
			// No Action, it`s a new message state
			return NEW;
		}
	}

}
