package com.valvoza.commons.externalDataModel;

public interface IContactEx extends IDataModelElementEx {

	/**
	 * @return the client id of this contact
	 */
	String getClientId();

	/**
	 * @return true if we are certain what the email address of this contact is
	 */
	boolean isEmailAddressCertain();

	/** Since a name can be used between several different people - getting a list of all possible names */
	String[] getNames();

	/** Since a email can be used between several different people - getting a list of all possible email addresses */
	String[] getEmailAddresses();

	/**
	 * @return true if the name is the only possible name for this object
	 */
	boolean isNameCertain();

	/**
	 * @return true if given all we know, we believes this contact should have suffixes (and maybe prefixes?)
	 */
	boolean shouldHaveSuffixes();

	/**
	 * Nothing in this interface ties shouldHaveSuffixes to whether getSuffixes returns any
	 * entries.
	 */
	IPrefixEx[] getPrefixes();

	ISuffixEx[] getSuffixes();
}
