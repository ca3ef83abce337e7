/*
 * Pairs an ExternalResultsStatus with a Boolean value for callers of an external operation; both
 * are set once in the constructor and returned unchanged by the two getters.
 */
package com.valvoza.commons.interfaces.results;

import org.apache.log4j.Logger;

public class BooleanResult implements IExternalResult<Boolean> {
	
	private static final Logger logger = Logger.getLogger(BooleanResult.class);
	
	private final ExternalResultsStatus status;
	private final Boolean result;
	
	public BooleanResult(ExternalResultsStatus status, Boolean res) {
		this.status = status;
		this.result = res;
	}

	@Override
	public ExternalResultsStatus getStatus() {
		return status;
	}

	@Override
	public Boolean getResult() {
		return result;
	}

}
