package com.valvoza.email.activity.compose.validation;

import android.widget.TextView;

import com.valvoza.emailcommon.mail.Address;

import java.util.List;

/**
 * Validate list of TextView, each text view may hold several email addresses.
 * This Rule validates that all emails are valid according to the app policy
 */
public class EmailValidationViewRule<T extends List<? extends TextView> > implements ValidationRule<T> {

	/**
	 * Null views and empty fields are skipped, so an empty list passes. The first field with any
	 * invalid address fails the whole list.
	 */
	@Override
	public boolean isValid(T value) {

		for (TextView tv : value) {

			if ( tv  == null || tv.getText().length() == 0) {

				continue;
			}

			String emailsStr = tv.getText().toString().trim();
			// One field may hold several addresses; all of them must be valid.
			boolean isAllEmailsAreCorrect = Address.isAllValid(emailsStr);
			
			if (! isAllEmailsAreCorrect) {

				return false;
			}

		}

		return true;
	}

	@Override
	public String getFailureMessage() {

		return "The email address that you entered is not valid";
	}

}
