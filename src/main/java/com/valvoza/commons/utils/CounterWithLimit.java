/*
 * Counts increments against a fixed limit and reports when the count has gone past it.
 */
package com.valvoza.commons.utils;

import org.apache.log4j.Logger;

public class CounterWithLimit {

	private static final Logger logger = Logger.getLogger(CounterWithLimit.class);
	
	Integer value = 0;
	Integer limit;

	public CounterWithLimit(Integer limit) {
		this.limit = limit;
	}

	public void increase() {
		value++;
	}

	public boolean passedLimit() {
		// Strict comparison: with a limit of 3, this turns true after the fourth increase.
		return value > limit;
	}

	@Override
	public String toString() {
		return "CounterWithLimit [_value=" + value + ", _limit=" + limit + "]";
	}

}
