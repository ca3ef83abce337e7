/*
 * Pairs an ExternalResultsStatus with an IEmailEx value; both final fields are set once in the
 * constructor and returned by the IExternalResult getters.
 */
package com.valvoza.commons.interfaces.results;

import com.valvoza.commons.externalDataModel.IEmailEx;

import org.apache.log4j.Logger;

public class IEmailExResult implements IExternalResult<IEmailEx> {
	
	private static final Logger logger = Logger.getLogger(IEmailExResult.class);

	private final ExternalResultsStatus status;
	private final IEmailEx result;
	
	/**
	 * Neither argument is checked for null.
	 */
	public IEmailExResult(ExternalResultsStatus status, IEmailEx emailEx) {
		this.status = status;
		this.result = emailEx;
	}

	@Override
	public ExternalResultsStatus getStatus() {
		return status;
	}

	@Override
	public IEmailEx getResult() {
		return result;
	}
	
	
}
