/*
 * Callback that reports whether loading attachments found any.
 */
package com.valvoza.email.engine.model;

public interface IAttachmentsLoadCallback {

	public void onLoadSuccess();
	public void onNoAttachmentFound();
}
