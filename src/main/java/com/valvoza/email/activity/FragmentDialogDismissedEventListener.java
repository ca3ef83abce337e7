package com.valvoza.email.activity;

/**
 * Lets a host learn when a dialog fragment is dismissed.
 */
public interface FragmentDialogDismissedEventListener {
    /**
     * called when a {@link android.app.DialogFragment} is dismissed
     */
    public void fragmanentDialogDismissCalled();
}
