/*
 * Declares one operation that takes an email and returns nothing, so implementations work on it in
 * place.
 */
package com.valvoza.atomicMessageParsing;

import com.valvoza.commons.dataModel.IEmail;

public interface IAtomicMessageIdentifier {
	public void identifyAtomicMessages(final IEmail email);
}
