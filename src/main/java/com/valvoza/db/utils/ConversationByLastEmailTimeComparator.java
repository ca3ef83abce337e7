/*
 * Orders conversations by latest email timestamp, smallest first, with null sorting before any
 * non-null conversation.
 */
package com.valvoza.db.utils;

import com.valvoza.commons.dataModel.IConversation;

import java.util.Comparator;

import org.apache.log4j.Logger;

public class ConversationByLastEmailTimeComparator implements Comparator<IConversation>{
	
	private final static Logger logger = Logger.getLogger(ConversationByLastEmailTimeComparator.class);
	
	@Override
	public int compare(IConversation conversation1, IConversation conversation2) {
		// check for nulls.
		if (conversation1 == null) {
			return (conversation2 == null) ? 0 : -1;
		} 
		if (conversation2 == null) {
			return 1;
		}
		// Equal conversations return 0 before timestamps are read; distinct ones with equal
		// timestamps also give 0.
		if (conversation1.equals(conversation2)) {
			return 0;
		}
		return Long.compare(conversation1.getLatestEmailTimestamp(), conversation2.getLatestEmailTimestamp());
	}

}
