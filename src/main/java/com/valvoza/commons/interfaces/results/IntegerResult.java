/*
 * Pairs an ExternalResultsStatus with an int value, turning a missing Integer into a fixed marker,
 * and gives a readable text form.
 */
package com.valvoza.commons.interfaces.results;

import org.apache.log4j.Logger;

public class IntegerResult implements IExternalResult<Integer> {
	
	private static final Logger logger = Logger.getLogger(IntegerResult.class);

	private final ExternalResultsStatus status;
	private final int result;
	
	public IntegerResult(ExternalResultsStatus status,Integer res){ 
		this.status = status;
                // A null Integer is stored as -1, so getResult never returns null and callers see
                // -1 in place of a missing value.
                if (res == null) {
                    this.result = -1;
                } else {
                    this.result = res;
                }
	}

	public String toString() {
		return "IntegerResult [_status=" + status + ", _id="
				+ result + "]";
	}

	public ExternalResultsStatus getStatus() {
		return status;
	}

	public Integer getResult() {
		return result;
	}

}
