/*
 * Stand-in for com.android.ex.chips.RecipientEditTextView of the AOSP chips library (not served by
 * Maven Central): a recipients field. The code only uses the MultiAutoCompleteTextView members
 * (adapter, tokenizer, validator, filters, text), so the field shows plain comma-separated
 * addresses instead of chips.
 */
package com.android.ex.chips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

public class RecipientEditTextView extends MultiAutoCompleteTextView {

	public RecipientEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
