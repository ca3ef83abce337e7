/*
 * Stand-in for com.dropbox.client2.exception.DropboxException of the Dropbox Android SDK 1.x (not
 * served by Maven Central): any failure of a Dropbox call. Called members only.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	private static final long serialVersionUID = 1L;

	public DropboxException(String detailMessage) {
		super(detailMessage);
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}
}
