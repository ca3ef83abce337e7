/*
 * Stand-in for com.dropbox.client2.exception.DropboxUnlinkedException of the Dropbox Android SDK
 * 1.x (not served by Maven Central): a call made by a session that is not (or no longer) linked.
 */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {

	private static final long serialVersionUID = 1L;

	public DropboxUnlinkedException() {
		super("session is not linked");
	}
}
