package com.valvoza.email.activity.compose.text;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter of the recipient fields: a ',' or ';' typed right after an address (text holding an
 * '@' since the previous separator) becomes ", ", so every address ends the same way.
 */
public class RecipientFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Only a single typed character is looked at; pasted text and deletions pass unchanged.
		if (end - start != 1) {
			return null;
		}
		char c = source.charAt(start);
		if (c != ',' && c != ';') {
			return null;
		}
		for (int i = dstart - 1; i >= 0; i--) {
			char previous = dest.charAt(i);
			if (previous == ',' || previous == ';') {
				return null;
			}
			if (previous == '@') {
				return ", ";
			}
		}
		return null;
	}
}
