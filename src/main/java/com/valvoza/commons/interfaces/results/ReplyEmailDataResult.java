/*
 * Pairs an ExternalResultsStatus with a ReplyEmailData value and prints both.
 */
package com.valvoza.commons.interfaces.results;

import org.apache.log4j.Logger;

public class ReplyEmailDataResult implements IExternalResult<ReplyEmailData> {
	
	
	private static final Logger logger = Logger.getLogger(ReplyEmailDataResult.class);
	private final ExternalResultsStatus status;
	private final ReplyEmailData result;
	public ReplyEmailDataResult(ExternalResultsStatus status, ReplyEmailData res) {
		this.status = status;
		this.result = res;
	}
	@Override
	public String toString() {
		// Uses ReplyEmailData.toString, so the text holds the whole reply, or null when no data
		// was given.
		return "ReplyEmailDataResult [_status=" + status + ", _res=" + result + "]";
	}
	@Override
	public ExternalResultsStatus getStatus() {
		return status;
	}
	@Override
	public ReplyEmailData getResult() {
		return result;
	}

}
