/*
 * Pairs an ExternalResultsStatus with an IEmailSuffixContextEx value; both final fields are set
 * once in the constructor and returned through the IExternalResult getters.
 */
package com.valvoza.commons.interfaces.results;

import com.valvoza.commons.externalDataModel.IEmailSuffixContextEx;

import org.apache.log4j.Logger;

public class IEmailSuffixContextExResult implements IExternalResult<IEmailSuffixContextEx> {
	
	private static final Logger logger = Logger.getLogger(IEmailSuffixContextExResult.class);

	private final ExternalResultsStatus status;
	private final IEmailSuffixContextEx result;
	
	/**
	 * The emailEx argument is stored as the result without any null check.
	 */
	public IEmailSuffixContextExResult(ExternalResultsStatus status, IEmailSuffixContextEx emailEx) {
		this.status = status;
		this.result = emailEx;
	}

	@Override
	public ExternalResultsStatus getStatus() {
		return status;
	}

	@Override
	public IEmailSuffixContextEx getResult() {
		return result;
	}
	
	
}
