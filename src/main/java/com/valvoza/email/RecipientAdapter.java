package com.valvoza.email;

import android.content.Context;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;

/**
 * Suggests recipients from the device's contacts while an address is typed into a recipients
 * field.
 */
public class RecipientAdapter extends BaseRecipientAdapter {

    public RecipientAdapter(Context context) {
        super(context);
    }

    /**
     * For the compose fields; the field itself needs nothing from the adapter.
     */
    public RecipientAdapter(Context context, RecipientEditTextView list) {
        super(context);
    }
}
