package com.valvoza.additionIdentification;

import com.valvoza.commons.dataModel.IEmail;

/**
 * identifies suffixes for given Email  
 *
 */public interface IEmailSuffixIdentifier {
	
	/**
	 * identifies suffixes in primary message of Email
	 * 
	 * @param email
	 */
	public void identifySuffixes(IEmail email);
}
