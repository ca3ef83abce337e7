package com.valvoza.pceUtils;

/**
 * Only subject text is compared; implementations decide how prefixes and case are handled.
 */
public interface IEmailSubjectComparer {

	/**
	 * Determines if the subjects are in the same topic.
	 */
	public  boolean areCompatible(String subject1, String subject2);

}
