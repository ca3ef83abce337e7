package com.valvoza.email.activity.compose.validation;

/*
 * Interface that is used to validate each view before sending the message
 * all new views must implement it in order to be validated before sending the message
 */
public interface IValidCheck {
    /**
     * Return false when this view's content must stop sending.
     */
    public boolean isValid();
}
