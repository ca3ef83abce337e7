package com.valvoza.commons.externalDataModel;

public interface IImgStringToAtomicMessageMappingEx {
	/**
	 * @return identifier of the email responsible for this mapping
	 */
	Integer getEmailId();

	/**
	 * Fetches back a saved mapping from img string to the atomic message that contains it.
	 */
	Integer getAtomicMessageForImageString(final String src);

	/**
	 * Returns an array, not a Set, so the type does not rule out duplicates.
	 */
	String[] getAllKnownImageStrings();
}
