package com.valvoza.commons.dataModel;

/**
 * An object that represents a possible-suffix for the email, in the DB.
 */
public interface ISuffix extends IAddition {

	/**
	 * True marks a suffix for a whole email; ISuffixEx documents false as an atomic message
	 * suffix.
	 */
	void setEmailSuffix (final boolean isForEmail);

	boolean isEmailSuffix();
}
