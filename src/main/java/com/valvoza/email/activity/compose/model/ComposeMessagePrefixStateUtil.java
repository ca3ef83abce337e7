package com.valvoza.email.activity.compose.model;

import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Class which provide support for compose message subject prefixes,
 * according to the compose action state.
 *
 */
public class ComposeMessagePrefixStateUtil {
	
	/**
	 * The trailing space is part of the prefix, so "Re:Hello" does not count as prefixed.
	 */
	private static final String RE_PREFIX = "Re: ";
	private static final String FWD_PREFIX = "Fwd: ";

	/**
	 * Only REPLY, REPLY_ALL and FORWARD have entries. NEW and DRAFT map to no prefix.
	 */
	private HashMap<ComposeMessageState,String> prefixesTable = null;
	
	public ComposeMessagePrefixStateUtil (){
		prefixesTable = new HashMap<ComposeMessageState,String>();
		prefixesTable.put(ComposeMessageState.REPLY, RE_PREFIX);
		prefixesTable.put(ComposeMessageState.REPLY_ALL, RE_PREFIX);
		prefixesTable.put(ComposeMessageState.FORWARD, FWD_PREFIX);
	}
	
	/**
	 * Get then given state, return a matching perfix or null if not found any 
	 * a matching one
	 * @param actionState the given state
	 * @return corresponding perfix or null
	 */
	public String identifySuffixByAction(ComposeMessageState actionState){
		// Returns null for NEW and DRAFT.
		return prefixesTable.get(actionState);
	}
	
	
	/**
	 * Remove the prefix from the text which is match to the action state.
	 * @param text the text under consideration
	 * @param actionState ComposeMessageState which may act as search  determinator
     * @return the text without a prefix
	 */	
	public String removePrefix(String text, ComposeMessageState actionState) {
		// NEW and DRAFT subjects are returned unchanged, because they have no prefix.
		if (actionState == ComposeMessageState.NEW || actionState == ComposeMessageState.DRAFT ){
			return text;
		}	
			
		if (StringUtils.isEmpty(text)){
			return text;
		}
			
			
		String usedSuffix = identifySuffixByAction(actionState);	
		// The match ignores case. For example, with REPLY, "RE: Hello" becomes "Hello", while
		// "Fwd: Hello" is left as it is.
		if (!text.toLowerCase(Locale.US).startsWith(usedSuffix.toLowerCase())){
			return text;
		} 
			
		return text.substring(usedSuffix.length(), text.length());

	}
	
	/**
	 * Add the prefix to a text if not contained
	 * @return String with prefix added
	 */	
	public String getTextWithPrefix(String text, ComposeMessageState actionState) {

			
			
		// Expects a state that has a prefix. With FORWARD, "Hello" becomes "Fwd: Hello" and "fwd:
		// Hello" is left unchanged.
		String usedSuffix = identifySuffixByAction(actionState);	
		if (text.toLowerCase(Locale.US).startsWith(usedSuffix.toLowerCase())){
			return text;
		} else {
			return usedSuffix+text;
		}		
	}

}
