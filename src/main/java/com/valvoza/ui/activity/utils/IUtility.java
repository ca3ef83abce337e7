package com.valvoza.ui.activity.utils;

import android.content.Context;

/**
 * API for utility operations: error message resource and toasts.
 */
public interface IUtility {
	
	int getErrorMessageResourceId();
	
	/**
	 * Shows a toast with the text of the given string resource.
	 */
	void showToast(Context context, int resourceId);

}
