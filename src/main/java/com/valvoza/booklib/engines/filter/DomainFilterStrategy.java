/*
 * Keeps only headers whose sender domain, or a parent domain of it, is in the helper's interesting
 * set. Input order is preserved and the input collection is only read.
 */
package com.valvoza.booklib.engines.filter;

import com.valvoza.booklib.data.EmailHeader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.inject.Inject;

public class DomainFilterStrategy implements IFilterStrategy {

	private DomainFilterStrategyHelper mStrategyHelper;
	
	@Inject
	public DomainFilterStrategy( DomainFilterStrategyHelper helper ) {
		mStrategyHelper = helper;
	}

	@Override
	public boolean isReadyForFiltering() {
		return mStrategyHelper.isReadyForFiltering();
	}

	@Override
	public Collection<EmailHeader> filterHeaders( Collection<EmailHeader> headers) {
		Collection<EmailHeader> result = new ArrayList<EmailHeader>();
		
		// When not ready it returns null rather than an empty list, so callers must tell the two
		// apart; an empty input with a ready helper gives an empty list.
		if ( !mStrategyHelper.isReadyForFiltering() ) {
			return null;
		}
		
		for ( Iterator iterator = headers.iterator(); iterator
				.hasNext(); ) {
			EmailHeader header = (EmailHeader) iterator.next();
			boolean isInteresting;
			
			isInteresting = mStrategyHelper.isInteresting( header.senderAddress );
			
			if ( isInteresting ) {
				result.add( header );
			} 
		}
		
		return result;
	}

	

}
