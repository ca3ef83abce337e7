/*
 * Logs at debug level the time from creating this callback to receiving its result; the hash
 * itself is not used.
 */
package com.valvoza.engine.common;

import org.apache.log4j.Logger;

public class NewEmailCallback implements Callback<String> {

	//**************** Data Members *******************
	private static Logger LOG = Logger.getLogger(NewEmailCallback.class);
	/**
	 * Set when the callback is constructed, so the measured time includes any wait before
	 * digestion starts.
	 */
	final long startAddAsyncTask = System.currentTimeMillis();  
	
	

	@Override
	public void onResult(String emailHash) {
        final long totalTime = System.currentTimeMillis() - startAddAsyncTask;
        LOG.debug("onResult() - New background email digested successfully in ="+totalTime+" milli.");		
	}

}
