package com.valvoza.emailcommon.utility;

import android.content.Context;
import android.text.format.Formatter;

public class CommonUiUtilities {

	/**
	 * A byte count in the short form the user sees, e.g. "1.5 MB".
	 */
	public static CharSequence formatSize(Context context, long sizeInBytes) {
		return Formatter.formatFileSize(context, sizeInBytes);
	}
}
