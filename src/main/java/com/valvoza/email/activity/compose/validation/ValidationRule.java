package com.valvoza.email.activity.compose.validation;

/**
 * Interface API for validation, implement it by class to provide validation for specific type of value
 * make sure tag your interface parameter for compiler level type validation
 */
public interface ValidationRule<T> {
    /**
     * Returns true when the value satisfies this rule.
     */
    public boolean isValid(T value);

    /**
     * Text to report when isValid returns false.
     */
    public String getFailureMessage();
}
