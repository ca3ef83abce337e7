package com.valvoza.commons.dataModel;

/**
 * An object that represents a possible-suffix for the email, in the DB.
 * Upon an introduction of a change to an attribute, the object should be saved to the DB using the method
 */
public interface IEmailSuffixContext extends IDataModelElement {

	void setEmail(final IEmail email);

	IEmail getEmail();

	void setSuffix(final ISuffix suffix);

	ISuffix getSuffix();

	/**
	 * The timestamp is a long set by the caller; nothing here updates it when other attributes
	 * change.
	 */
	void setTimeUpdated(final long timeUpdated);

	long getTimeUpdated();
	
	void setAtomicMessage(IAtomicMessage atomicMessage);
	
	IAtomicMessage getAtomicMessage();
}
