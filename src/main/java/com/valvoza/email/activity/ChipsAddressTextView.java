package com.valvoza.email.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.android.ex.chips.RecipientEditTextView;

/**
 * RecipientEditTextView with an internal validator that forwards
 * all calls to the validator set from outside.
 */
class ChipsAddressTextView extends RecipientEditTextView {
	/** Set in constructor, forwards calls to validator set in
	 *  setValidator.
	 */
	private final ForwardValidator mInternalValidator;

	/**
	 * The internal validator is installed through super, so the override below never replaces it.
	 * Later setValidator calls only swap its delegate.
	 */
	public ChipsAddressTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mInternalValidator = new ForwardValidator();
		super.setValidator(mInternalValidator);
	}

	@Override
    public void setValidator(final AutoCompleteTextView.Validator validator) {
		// Passing null brings back the accept-all behaviour of the forwarder.
		mInternalValidator.setValidator(validator);
	}

	/** Simple forward validator forwards all calls to private validator */
	private class ForwardValidator implements AutoCompleteTextView.Validator {
		private AutoCompleteTextView.Validator mValidator = null;

		@Override
        public CharSequence fixText(final CharSequence invalidText) {
			// Text is returned unchanged.
			return invalidText;
		}

		@Override
        public boolean isValid(final CharSequence text) {
			// Without a validator set, every text is treated as valid.
			return mValidator != null ? mValidator.isValid(text) : true;
		}

		/**
		 * Null is allowed and makes every text valid again.
		 */
		public void setValidator(final AutoCompleteTextView.Validator validator) {
			mValidator = validator;
		}
	}
}
