package com.valvoza.email.activity.compose.validation;

import android.widget.TextView;

import com.valvoza.emailcommon.mail.Address;

import java.util.List;

/**
 * Passes when at least one of the fields holds at least one well-formed email address.
 */
public class OneOrMoreEmailAddressValidationViewRule<T extends List<? extends TextView>> implements ValidationRule<T> {

	@Override
	public boolean isValid(T listViewFields) {
		for (TextView tv : listViewFields) {
			if (tv == null || tv.getText().length() == 0) {
				continue;
			}
			if (Address.parse(tv.getText().toString().trim()).length > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getFailureMessage() {
		return "Add at least one valid email address";
	}
}
