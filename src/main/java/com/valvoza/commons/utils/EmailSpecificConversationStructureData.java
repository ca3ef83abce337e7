/*
 * Serializable holder of two public counts describing one email's position in its conversation;
 * both start at 0 and callers set them directly.
 */
package com.valvoza.commons.utils;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Holds conversation structure data calculated for a specific email.
 */
public class EmailSpecificConversationStructureData implements Serializable {
	
	private static final long serialVersionUID = -4663095286566547960L;
	
	private final static Logger _log = Logger.getLogger(EmailSpecificConversationStructureData.class);


	public int numberOfAncestorsOfLastMessage;
	public int numberOfDescendantsOfPrimary;
	
}
