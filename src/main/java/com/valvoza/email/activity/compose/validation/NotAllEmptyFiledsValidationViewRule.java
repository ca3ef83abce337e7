/*
 * Passes when at least one TextView in the list has non-blank text; the failure message asks for a
 * recipient.
 */
package com.valvoza.email.activity.compose.validation;

import android.text.TextUtils;
import android.widget.TextView;

import java.util.List;

public class NotAllEmptyFiledsValidationViewRule<T extends List<? extends TextView> > implements ValidationRule<T> {

    @Override
    public boolean isValid(T listViewFields) {
        boolean isAllEmpty = true;

        for (TextView v : listViewFields ) {
            // The text is trimmed first, so a field holding only spaces still counts as empty; the
            // loop stops at the first filled field.
            if (v.getText() != null && ! TextUtils.isEmpty(v.getText().toString().trim())) {
                isAllEmpty = false;
                break;
            }
        }

        // With an empty list no filled field is found, so the rule fails.
        return !isAllEmpty;
    }

    @Override
    public String getFailureMessage() {
        return "Add at least one recipient";
    }
}
