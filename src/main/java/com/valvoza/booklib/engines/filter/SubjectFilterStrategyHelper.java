package com.valvoza.booklib.engines.filter;

import com.valvoza.booklib.data.EmailHeader;
import com.valvoza.booklib.dataaccess.IFilterSettingsAccess;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Matches the subject of a header against the filtering configuration, which is a regular
 * expression.
 */
public class SubjectFilterStrategyHelper {

	private static final Logger LOG = Logger.getLogger(SubjectFilterStrategyHelper.class.getName());

	private Pattern mFilterPattern;

	@Inject
	public SubjectFilterStrategyHelper( IFilterSettingsAccess filterSettingsAccess ) {
		// Loaded once here, like the domain helper.
		String regEx = filterSettingsAccess.getFilteringConfiguration();
		if ( regEx != null && regEx.length() != 0 ) {
			try {
				mFilterPattern = Pattern.compile( regEx );
			} catch ( PatternSyntaxException e ) {
				LOG.error( "Illegal filtering configuration", e );
			}
		}
	}

	public boolean isReadyForFiltering() {
		return mFilterPattern != null;
	}

	public String buildFilterString( EmailHeader header ) {
		return header.subject == null ? "" : header.subject;
	}

	public boolean isInteresting( String filterString ) {
		if ( filterString == null ) {
			return false;
		}
		return mFilterPattern.matcher( filterString ).find();
	}
}
