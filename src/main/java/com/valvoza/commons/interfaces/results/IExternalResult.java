package com.valvoza.commons.interfaces.results;

// Result of an external call: a status and the returned value
public interface IExternalResult<T> {

	/**
	 * Implementations keep status and value unchanged, except IntegerResult, which stores null as
	 * -1.
	 */
	ExternalResultsStatus getStatus();
	T getResult();
	
}
