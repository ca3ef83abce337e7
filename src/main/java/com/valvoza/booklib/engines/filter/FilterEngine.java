/*
 * Runs the filtering pass over headers that await filtering. The subject strategy narrows them,
 * and the domain strategy narrows that result. The survivors are marked interesting, the rest are
 * marked filtered in the sync catalog, and then the catalog commits. A header is interesting only
 * when it passes both strategies.
 */
package com.valvoza.booklib.engines.filter;

import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.dataaccess.ISyncCatalogAccess;

import java.util.Collection;

import javax.inject.Inject;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class FilterEngine {

	private static final Logger LOG = Logger.getLogger(FilterEngine.class);
	private ISyncCatalogAccess mSyncCatalog;
    private IFilterStrategy mSubjectFilterStrategy; 
    private IFilterStrategy mDomainFilterStrategy; 
 
   
	
     @Inject 
     public FilterEngine( ISyncCatalogAccess syncCatalog, SubjectFilterStrategy subjectFilterStrategy, DomainFilterStrategy domainFilterStrategy ) {
    	 
    	 mSyncCatalog = syncCatalog;
    	 mSubjectFilterStrategy = subjectFilterStrategy;
    	 mDomainFilterStrategy = domainFilterStrategy;
    	 
     }
    
     /*
      * Returns number of iteresting messages
      */
	public int filter( ) {
		int pendingCount;
		
		// Both strategies must be ready; otherwise nothing is read or marked and 0 is returned.
		if ( mSubjectFilterStrategy.isReadyForFiltering() == false || mDomainFilterStrategy.isReadyForFiltering() == false)
			 {
				LOG.info("System is not ready for filtering");
				return 0;
			}
		
		Collection<EmailHeader> pendingFilter = mSyncCatalog.getPendingFilter();
		
		pendingCount = (pendingFilter != null) ? pendingFilter.size():0;
		
		LogMF.info( LOG, "About to filter {0} messages", pendingCount ); 
		
		if ( pendingCount == 0 ) {
			return 0;
		}
		else {
			Collection<EmailHeader> subjectFilteredHeaders = mSubjectFilterStrategy.filterHeaders( pendingFilter );
			
			LogMF.debug( LOG, "Subject filter completed. interesing - {0} messages", subjectFilteredHeaders.size() );

			Collection<EmailHeader> domainFilteredHeaders = mDomainFilterStrategy.filterHeaders( subjectFilteredHeaders );
			
			LogMF.debug( LOG, "Domain filter completed. interesing - {0} messages", domainFilteredHeaders.size() ); 
			
			if ( domainFilteredHeaders != null ) {
				mSyncCatalog.markHeadersAsInteresting( domainFilteredHeaders );
				// Removal relies on EmailHeader equality, and what remains is every pending header
				// that failed either filter. Example: 10 pending, 4 pass subject and 3 pass
				// domain, giving 3 marked interesting, 7 marked filtered and a return of 3.
				pendingFilter.removeAll(domainFilteredHeaders);
				mSyncCatalog.markHeadersAsFiltered( pendingFilter );
				mSyncCatalog.commit();
			} else { 
				return 0;
			}
			
			return domainFilteredHeaders.size();
		}
	}

}
