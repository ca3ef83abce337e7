package com.valvoza.booklib.infra;

import javax.inject.Inject;

/**
 * Reads the system wall clock behind the IDataCollectionContext interface.
 */
public class DataCollectionContext implements IDataCollectionContext {
	@Inject
	public DataCollectionContext() {
	}
	
	@Override
	public long getCurrentTimeMillis(){
		return System.currentTimeMillis();		
	}
}
