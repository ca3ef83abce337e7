package com.valvoza.booklib.engines.filter;

import com.valvoza.booklib.data.EmailHeader;

import java.util.Collection;

public interface IFilterStrategy {
	
	 /*
	  * Returns null if the strategy is not ready for filtering
	  */
	 public abstract Collection<EmailHeader> filterHeaders( Collection<EmailHeader> headers );
	 
	 /**
	  * Callers check this before filterHeaders; FilterEngine does nothing unless both strategies
	  * are ready.
	  */
	 public boolean isReadyForFiltering();
}
