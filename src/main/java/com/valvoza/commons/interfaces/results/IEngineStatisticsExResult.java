/*
 * Pairs an ExternalResultsStatus with an IEngineStatisticsEx value, whose statistics names lead to
 * per-statistic counter maps; both fields are fixed at construction.
 */
package com.valvoza.commons.interfaces.results;

import com.valvoza.commons.interfaces.statistics.IEngineStatisticsEx;

import org.apache.log4j.Logger;

public class IEngineStatisticsExResult implements IExternalResult<IEngineStatisticsEx> {
	
	private static final Logger logger = Logger.getLogger(IEngineStatisticsExResult.class);

	private final ExternalResultsStatus status;
	private final IEngineStatisticsEx result;
	
	/**
	 * The emailEx argument is stored as the statistics result without a null check.
	 */
	public IEngineStatisticsExResult(ExternalResultsStatus status, IEngineStatisticsEx emailEx) {
		this.status = status;
		this.result = emailEx;
	}

	@Override
	public ExternalResultsStatus getStatus() {
		return status;
	}

	@Override
	public IEngineStatisticsEx getResult() {
		return result;
	}
	
	
}
