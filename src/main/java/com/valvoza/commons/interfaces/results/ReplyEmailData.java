/*
 * Mutable carrier for one reply email: recipients, sender, subject, plain-text body, threading
 * headers, attached objects and client conversation and thread ids. Every field except userId is
 * public and can be reassigned after construction. Collections start empty rather than null, and
 * toString prints every field.
 */
package com.valvoza.commons.interfaces.results;

import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.ExternalObjectData;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

// Data of a reply email, returned to external callers.

public class ReplyEmailData {
	
	private static final Logger logger = Logger.getLogger(ReplyEmailData.class);

	/**
	 * The three recipient lists start as empty LinkedLists so callers can add contacts at once;
	 * the fields themselves can still be replaced.
	 */
	public List<ContactData> to = new LinkedList<ContactData>();
	public List<ContactData> cc = new LinkedList<ContactData>();
	public List<ContactData> bcc = new LinkedList<ContactData>();
	
	public String subject;
	public ContactData from;
	public ContactData via;
	public String replyPlaintextBody;
	
	public String messageId;
	/**
	 * Starts as an empty list, so it can be appended to without a null check.
	 */
	public List<String> references = new LinkedList<String>();
	public String inReplyTo;
	/**
	 * Unlike the other String fields, which start null, this one starts as an empty string.
	 */
	public String threadIndex = "";
	public String threadTopic;
	
	/**
	 * Both arrays start with length zero, so Arrays.toString and loops over them work before any
	 * objects are set.
	 */
	public ExternalObjectData[] embeddedObjects = new ExternalObjectData[0]; 
	public ExternalObjectData[] nonEmbeddedObjects = new ExternalObjectData[0]; 
	
	public String clientConversationId; 
	public String clientThreadId;

	/**
	 * The only final field and the only value the constructor takes.
	 */
	public final String userId;
	
	public ReplyEmailData(String dataUserId) {
		userId = dataUserId;
	}
	
	@Override
	public String toString() {
		// Includes the full plain-text body and every recipient, so the text can be long.
		return "ReplyEmailData [userId=" + userId + ", subject=" + subject + ", from=" + from + ", via=" + via + ", to=" + to + ", cc="
				+ cc + ", bcc=" + bcc + ", replyPlaintextBody=" + replyPlaintextBody + ", messageId=" + messageId + ", references=" + references
				+ ", inReplyTo=" + inReplyTo + ", threadIndex=" + threadIndex + ", threadTopic=" + threadTopic + ", embeddedObjects=" + Arrays.toString(embeddedObjects) 
				+ ", nonEmbeddedObjects=" + Arrays.toString(nonEmbeddedObjects) + ", clientConversationId=" + clientConversationId + ", clientThreadId=" + clientThreadId + "]";
	}


}
