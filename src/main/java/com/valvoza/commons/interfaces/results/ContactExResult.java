/*
 * Pairs an ExternalResultsStatus with an IContactEx value; both final fields are fixed at
 * construction and handed back through the IExternalResult getters.
 */
package com.valvoza.commons.interfaces.results;

import com.valvoza.commons.externalDataModel.IContactEx;

import org.apache.log4j.Logger;

public class ContactExResult implements IExternalResult<IContactEx> {
	
	private static final Logger logger = Logger.getLogger(ContactExResult.class);

	private final ExternalResultsStatus status;
	private final IContactEx result;
	
	/**
	 * Neither argument is checked, so callers read the status before trusting the contact.
	 */
	public ContactExResult(ExternalResultsStatus status, IContactEx contactEx) {
		this.status = status;
		this.result = contactEx;
	}

	@Override
	public ExternalResultsStatus getStatus() {
		return status;
	}

	@Override
	public IContactEx getResult() {
		return result;
	}
	
	
}
