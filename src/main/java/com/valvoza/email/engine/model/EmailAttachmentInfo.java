package com.valvoza.email.engine.model;

import android.content.Context;

import com.valvoza.email.AttachmentInfo;
import com.valvoza.emailcommon.provider.EmailContent;

/**
 * Data model holding information about an {@link EmailContent.Attachment}
 */
public class EmailAttachmentInfo extends AttachmentInfo {

	/**
	 * Only forwards to the AttachmentInfo constructor; this class adds no state of its own.
	 */
	public EmailAttachmentInfo(Context context, EmailContent.Attachment attachment) {
		super(context, attachment);
	}
	
	
}
