package com.valvoza.email.activity.Listners;

import android.text.InputType;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.apache.log4j.Logger;

/**
 * The show password view check box listener, that sets the password view
 * according to the check box state and check the Callback state for updating
 * the Data Model Callback.
 */
public class OnShowPasswordCheckBoxListener implements
		CompoundButton.OnCheckedChangeListener {

	/**
	 * A callback for informing that the user pressed checked or Un-checked show
	 * password check box.
	 */
	public interface OnShowPasswordCallBack {
		/**
		 * Inform that the Show password check box has been check or Un-checked.
		 * 
		 * @param isChecked
		 *            The checked state of the check box.
		 */
		public void onCheckedPasswordCallBack(boolean isChecked);
	}

	private static Logger LOG = Logger
			.getLogger(OnShowPasswordCheckBoxListener.class);
	/** The text view we manage the password display for. */
	private EditText mPasswordEditText;
	/** The check box responsible for check and Un-checked password view. */
	private CheckBox mCheckBoxPassword;
	/**
	 * The callback instance, this instance will be informed when the check box
	 * is pressed.
	 */
	private OnShowPasswordCallBack mCallback;

	/**
	 * Create an instance of the click listener.
	 * 
	 * @param passwordEditText
	 *            The password edit text view.
	 * @param pswdCheckbox
	 *            The password check box that sets the edit text state.
	 */
	public OnShowPasswordCheckBoxListener(EditText passwordEditText,
			CheckBox pswdCheckbox, OnShowPasswordCallBack callBack) {
		mPasswordEditText = passwordEditText;
		mCheckBoxPassword = pswdCheckbox;
		mCallback = callBack;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Saved before setInputType so the cursor can be put back where the user left it.
		int cursorPosition = mPasswordEditText.getSelectionStart();
		// This reads the box's own state, not the isChecked argument. The callback below gets the
		// argument, so both agree only when mCheckBoxPassword is the box that changed.
		if (mCheckBoxPassword.isChecked()) {

			if (LOG.isInfoEnabled()) {
				LOG.info("onCheckedChanged() - user clicked the visible password check box.");
			}

			// A variation needs TYPE_CLASS_TEXT beside it. Without the class bits, the variation
			// alone does not describe a text field.
			mPasswordEditText
					.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							| InputType.TYPE_CLASS_TEXT);
		} else {
			mPasswordEditText
					.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
							| InputType.TYPE_CLASS_TEXT);
			if (LOG.isInfoEnabled()) {
				LOG.info("onCheckedChanged() - user Un-clicked the visible password check box.");
			}
		}
		mPasswordEditText.setSelection(cursorPosition);
		// The callback is optional; when it is null, only the field is updated.
		if (mCallback != null) {
			mCallback.onCheckedPasswordCallBack(isChecked);
		}
	}

}
