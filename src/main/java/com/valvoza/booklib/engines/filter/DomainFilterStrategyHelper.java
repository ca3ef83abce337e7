/*
 * Decides whether a sender address belongs to an interesting domain. It hashes the domain and each
 * of its parent domains and looks each hash up in the set loaded from filter settings at
 * construction.
 */
package com.valvoza.booklib.engines.filter;

import com.valvoza.booklib.dataaccess.IFilterSettingsAccess;
import com.valvoza.booklib.utils.HashUtils;

import java.util.Locale;
import java.util.Set;

import javax.inject.Inject;

public class DomainFilterStrategyHelper {
	
	private IFilterSettingsAccess mFilterSettingsAccess;
	private Set<String> mInterestinSiteHash;
	
	
	@Inject
	public DomainFilterStrategyHelper( IFilterSettingsAccess filterSettingsAccess ) {
		mFilterSettingsAccess = filterSettingsAccess;
		// Read once here; filtering uses this set for the helper's lifetime.
		mInterestinSiteHash = mFilterSettingsAccess.getInterestingSenders();
	}
	
	public boolean isReadyForFiltering() {
        return mInterestinSiteHash != null && mInterestinSiteHash.size() != 0 ; 
	}

	
	public boolean isInteresting( String senderAddress ) {
		
		 if ( senderAddress == null )
		       return false;
		 
		 String domain = getDomainNameFromEmail( senderAddress );
		 do {
			 if ( isExists( domain ) )
				 return true;
			 
			 domain = getParentDomain( domain );
			 
			 if ( domain == null )
				 return false;
		 } while ( true );
	}
	
	private String getDomainNameFromEmail( String senderAddress ) {
		// An address without exactly one @, such as "a@b@c", yields an empty domain.
		String[] arr = senderAddress.split( "@" );
		if ( arr.length != 2 ) {
			return "";
		}
		return arr[1];
	}
	
	private boolean isExists( String domain ) {
		// Trimming and lowercasing make "Example.COM " and "example.com" produce the same hash.
		String trimmedDomain = domain.trim().toLowerCase(Locale.ENGLISH);
		String domainMd5 = HashUtils.getHash( trimmedDomain );

		return mInterestinSiteHash.contains( domainMd5 );
	}

	private String getParentDomain( String domain ) {
		String[] arr = domain.split("\\." );
		// Stops at two labels: "a.b.example.com" gives "b.example.com", then "example.com", then
		// null, so a bare top-level part is never checked.
		if ( arr.length <= 2 ) {
			return null;
		}
		
		int index = domain.indexOf('.') + 1;
		
		return domain.substring( index );
	}
	

}
