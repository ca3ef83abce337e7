/*
 * Validator for an AutoCompleteTextView that accepts text only when all of it matches Android's
 * EMAIL_ADDRESS pattern. It replaces rejected text with an empty string.
 */
package com.valvoza.email;

import android.util.Patterns;
import android.widget.AutoCompleteTextView;

import java.util.regex.Matcher;

public class EmailAddressValidator implements AutoCompleteTextView.Validator {

    @Override
    public CharSequence fixText(CharSequence invalidText) {
        return "";
    }

    @Override
    public boolean isValid(CharSequence text){
        Matcher m = Patterns.EMAIL_ADDRESS.matcher(text);
        return m.matches();
    }

    /**
     * The same full-text match as isValid, for callers outside the widget.
     */
    public boolean isRegExValid (CharSequence emailAdress) {
        Matcher m = Patterns.EMAIL_ADDRESS.matcher(emailAdress);
        return m.matches();
    }
}
