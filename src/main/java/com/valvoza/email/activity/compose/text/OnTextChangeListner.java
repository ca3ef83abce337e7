package com.valvoza.email.activity.compose.text;

import android.text.Editable;

import com.valvoza.email.activity.compose.mvvm.Listner;

/**
 * Implement to listen to changes in edittext view component example, you can use it to understand when the user is typing
 */
public interface OnTextChangeListner extends Listner {
	/**
	 * Called after the field's text changes, with its current Editable.
	 */
	public void afterTextChanged(Editable s);
}
