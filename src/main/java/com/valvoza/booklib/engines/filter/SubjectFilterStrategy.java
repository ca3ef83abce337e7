/*
 * Keeps the headers the helper judges interesting from a filter string it builds for each header,
 * preserving input order in a new list.
 */
package com.valvoza.booklib.engines.filter;

import com.valvoza.booklib.data.EmailHeader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.inject.Inject;

public class SubjectFilterStrategy implements IFilterStrategy {

	private SubjectFilterStrategyHelper mStrategyHelper;
	
	@Inject
	public SubjectFilterStrategy( SubjectFilterStrategyHelper helper ) {
		mStrategyHelper = helper;
	}

	@Override
	public boolean isReadyForFiltering() {
		return mStrategyHelper.isReadyForFiltering();
	}

	@Override
	public Collection<EmailHeader> filterHeaders( Collection<EmailHeader> headers ) {

		Collection<EmailHeader> result = new ArrayList<EmailHeader>();
		
		// Readiness is checked before iterating, so a helper that is not ready returns null and
		// never calls buildFilterString.
		if ( !mStrategyHelper.isReadyForFiltering() ) {
			return null; 
		}
		
		for ( Iterator iterator = headers.iterator(); iterator
				.hasNext(); ) {
			EmailHeader header = (EmailHeader) iterator.next();
			String filterString; 
			boolean isInteresting;
			
			// Each header is turned into a string first; the interest test sees only that string,
			// not the header.
			filterString = mStrategyHelper.buildFilterString( header );
			isInteresting = mStrategyHelper.isInteresting( filterString );
			
			if ( isInteresting ) {
				result.add( header );
			} 
		}
		
		return result;
	}

	

}
