/*
 * Holds a list of strings and a StringCollectionComparer built from it. It matches lines against
 * the list by prefix or exactly, and remembers whether the most recent line matched.
 * stripBidiMarks is a standalone helper that removes four bidirectional formatting characters and
 * trims the result.
 */
package com.valvoza.contentParsing.Identifiers;

import com.valvoza.commons.utils.StringCollectionComparer;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utility class for header identifiers to handle line prefix checking and state.
 */
public class HeaderIdentifierLineHandler {
	private static final Logger logger;
	private static final Logger userDataLogger;
	static{
		logger = Logger.getLogger(HeaderIdentifierLineHandler.class);
		userDataLogger = Logger.getLogger("userdata." + logger.getName());
	}
	
	private List<String> strings;
	
	private StringCollectionComparer comparer;
	private boolean matched;
	/**
	 * Fixed at construction: true uses prefix matching, false uses exact matching.
	 */
	private final boolean comparePrefix;
	
	HeaderIdentifierLineHandler(final List<String> stringsList, final boolean comparePrefix){
		setStrings(stringsList);
		matched = false;	
		this.comparePrefix = comparePrefix;
	}

	boolean isMatched() {
		return matched;
	}

	int matchLine(final String line) {
		final Integer matchLocation;
		if (comparePrefix ) {
			matchLocation = comparer.isStringPrefixIsMatch(line);
		} else {
			matchLocation = comparer.isStringExactMatch(line);
		}
		// -1 from the comparer means no match; each call overwrites the flag left by the previous
		// line.
		matched = (matchLocation != -1);
		return matchLocation;
	}
	
	/**
	 * Erase the matched boolean.
	 */
	void resetMatched() {
		matched = false;
	}

	void setStrings(final List<String> stringsList){
		this.strings = stringsList;
		// The comparer is rebuilt whenever the list changes, so the list and the comparer stay in
		// step.
		this.comparer = new StringCollectionComparer(stringsList);
	}

	List<String> getStrings() {
		return strings;
	}
	
	static String stripBidiMarks(final String s) {
		
		// Null and empty input both give an empty string.
		if (StringUtils.isEmpty(s)) {
			return "";
		} 
		
		String result = s;
		
		/*
		 * bidi chars to strip out: 
		 * \u200e LEFT-TO-RIGHT MARK, \u200f RIGHT-TO-LEFT MARK 
		 * \u202b RIGHT-TO-LEFT EMBEDDING, \u202c POP DIRECTIONAL FORMATTING
		 */ 
		final char[] charsToReplace = new char[] {0x200E, 0x200F, 0x202c, 0x202b};
		for (int i = 0; i < charsToReplace.length; i++) {
			result = StringUtils.remove(result, charsToReplace[i] );
		}
		// Trimming runs after the marks are removed, so spaces hidden behind a mark also go; a
		// mark followed by " From: " becomes "From:".
		return result.trim(); 
	}

}
