/*
 * Stand-in for com.dropbox.client2.ProgressListener of the Dropbox Android SDK 1.x (not served by
 * Maven Central): the callback a transfer reports its progress to. Called members only.
 */
package com.dropbox.client2;

public abstract class ProgressListener {

	/**
	 * @param bytes the bytes sent or received so far.
	 * @param total the size of the whole transfer.
	 */
	public abstract void onProgress(long bytes, long total);
}
