/*
 * Pairs an ExternalResultsStatus with an int value and gives a readable text form.
 */
package com.valvoza.commons.interfaces.results;

import org.apache.log4j.Logger;

public class EmailDigestionResult implements IExternalResult<Integer> {
	
	private static final Logger logger = Logger.getLogger(EmailDigestionResult.class);

	private final ExternalResultsStatus status;
	/**
	 * Kept as a primitive int, so getResult never returns null; it is boxed on each call.
	 */
	private final int result;
	
	public EmailDigestionResult(ExternalResultsStatus status,int res){ 
		this.status = status;
		this.result = res;
	}

	/**
	 * The value is printed under the label _id.
	 */
	public String toString() {
		return "EmailDigestionResult [_status=" + status + ", _id="
				+ result + "]";
	}

	public ExternalResultsStatus getStatus() {
		return status;
	}

	public Integer getResult() {
		return result;
	}

}
