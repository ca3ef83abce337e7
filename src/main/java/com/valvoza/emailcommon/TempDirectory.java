package com.valvoza.emailcommon;

import android.content.Context;

import java.io.File;

/**
 * The folder for the app's temporary files, set once the application starts.
 */
public class TempDirectory {
	private static File sTempDirectory = null;

	public static void setTempDirectory(Context context) {
		sTempDirectory = context.getCacheDir();
	}

	public static File getTempDirectory() {
		if (sTempDirectory == null) {
			throw new IllegalStateException("TempDirectory not set");
		}
		return sTempDirectory;
	}
}
