package com.valvoza.commons.externalDataModel;

/**
 * Links one atomic message id to one email id; a message may map to several emails.
 */
public interface IAtomicMessageToEmailMappingEx {
	int getAtomicMessageId();

	int getEmailId();

	int getLocationInCleanPlaintext();

	/**
	 * @return whether clean plaintext contains the message, or that it can be extracted
	 * from the "next sibling" in THE DIGESTION OF THE SAME EMAIL THEY BOTH
	 */
	boolean canExtractMessageFromCleanPlaintext();

	boolean isPrimary();
}
