/*
 * Implements the identifier contract with a method body that is empty, so any email passed in is
 * left untouched.
 */
package com.valvoza.atomicMessageParsing;

import com.valvoza.commons.dataModel.IEmail;

import org.apache.log4j.Logger;

public class AtomicMessageIdentifier implements IAtomicMessageIdentifier {
	
	private static final Logger LOG = Logger.getLogger(AtomicMessageIdentifier.class);
	
	

	@Override
	public void identifyAtomicMessages(final IEmail email) {
	}

	
}
