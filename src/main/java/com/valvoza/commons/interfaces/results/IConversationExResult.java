/*
 * Pairs an ExternalResultsStatus with an IConversationEx value; both final fields are set once in
 * the constructor and returned by the IExternalResult getters.
 */
package com.valvoza.commons.interfaces.results;

import com.valvoza.commons.externalDataModel.IConversationEx;

import org.apache.log4j.Logger;

public class IConversationExResult implements IExternalResult<IConversationEx> {
	
	private static final Logger logger = Logger.getLogger(IConversationExResult.class);

	private final ExternalResultsStatus status;
	private final IConversationEx result;
	
	/**
	 * Neither argument is checked, so a null conversation is stored as given.
	 */
	public IConversationExResult(ExternalResultsStatus status, IConversationEx conversationEx) {
		this.status = status;
		this.result = conversationEx;
	}

	@Override
	public ExternalResultsStatus getStatus() {
		return status;
	}

	@Override
	public IConversationEx getResult() {
		return result;
	}
	
	
}
