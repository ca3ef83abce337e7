/*
 * Checks that every TextView in the list has text; an empty list passes.
 */
package com.valvoza.email.activity.compose.validation;

import android.text.TextUtils;
import android.widget.TextView;

import java.util.List;

/**
 * Validation to ensure list of components are all not Empty
 */
public final class NonEmptyTextViewRule<T extends List<? extends TextView>> implements
		ValidationRule<T> {

	@Override public boolean isValid(T value) {
		for (TextView tv : value) {
			
			// Only zero-length text fails, so a field holding just spaces counts as filled.
			if (TextUtils.isEmpty(tv.getText())) {

				return false;
			}
		}
		return true;
	}

	@Override public String getFailureMessage() {

		return "Please fill field";
	}
}
