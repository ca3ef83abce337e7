package com.valvoza.ui.activity.utils;

import android.content.Context;

/**
 * Loads a message's subject and body by its id, using the given context.
 */
public interface IEmailContentGetter {


	/**
	 * Returns the subject of the message with given id
	 */
	 String getEmailSubject(Context context , long messageId);

	/**
	 * Returns the body of the message with given id
	 */
	 String getEmailBody(Context context , long messageId);

}
