/*
 * Serializable holder of parsed MIME header values: a name-to-value map, subject, sender,
 * recipients, message id, references, in-reply-to and thread fields. Both constructors first
 * create empty recipient and reference lists, then call init. init keeps those empty lists only
 * where the argument is null, so the list getters never see a null list. The list getters return
 * new copies, so changing a returned list leaves this object unchanged.
 */
package com.valvoza.commons.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class MimeFields implements Serializable {
	
	private static final long serialVersionUID = -8745243708020086826L;

	private final static Logger _log = Logger.getLogger(MimeFields.class);

	private HashMap<String, String> _fields;
	private String _subject;
	private String _from;
	private LinkedList<String> _to;
	private LinkedList<String> _cc;
	private LinkedList<String> _bcc;
	
	private String _messageId;
	private LinkedList<String> _references;
	private String _inReplyTo;
	private String _threadIndex;
	private String _threadTopic;
	
	/**
	 * Every field other than the four lists stays null, including the header map.
	 */
	public MimeFields() {
		_to = new LinkedList<String>();
		_cc = new LinkedList<String>();
		_bcc = new LinkedList<String>();
		_references = new LinkedList<String>();
		init(null, null, null, null, null, null, null, null,null,null,null);
	}

	public MimeFields(HashMap<String, String> fields, String subject,
			String from, LinkedList<String> to, LinkedList<String> cc,
			LinkedList<String> bcc,
			String  messageId, LinkedList<String> references,
			String inReplyTo,String threadIndex,
			String threadTopic) {
		// These lists must exist before init runs, because init falls back to them for null
		// arguments.
		_to = new LinkedList<String>();
		_cc = new LinkedList<String>();
		_bcc = new LinkedList<String>();
		_references = new LinkedList<String>();
		init(fields, subject, from, to, cc, bcc,
			messageId, references, inReplyTo,threadIndex,
			threadTopic);
	}

	// TODO: have a builder? This is going to get messy...
	private void init(HashMap<String, String> fields, String subject,
			String from, LinkedList<String> to, LinkedList<String> cc,
			LinkedList<String> bcc, 
			String  messageId, LinkedList<String> references,
			String inReplyTo,String threadIndex,
			String threadTopic) {
		// null lists keep the empty defaults
		_fields = fields;
		// Non-null lists that are passed in are stored as the caller's own objects, not copied, so
		// later changes by the caller are seen here.
		_subject = subject;
		_from = from;
		_to = to==null ? _to : to;
		_cc = cc==null ? _cc : cc;
		_bcc = bcc==null ? _bcc : bcc;
		_messageId = messageId;
		_references = references == null ? _references : references;
		_inReplyTo = inReplyTo;
		_threadIndex = threadIndex;
		_threadTopic = threadTopic;
	}

	/**
	 * Makes a shallow copy; the strings inside are shared with this object.
	 */
	private <T> LinkedList<T> cloneList(LinkedList<T> list) {
		return new LinkedList<T>(list);
	}

	/**
	 * Looks up the raw header value in the map that was given at construction.
	 */
	public String getByName(String fieldName) {
		return _fields.get(fieldName);
	}

	public String getSubject() {
		return _subject;
	}

	public String getFrom() {
		return _from;
	}

	public LinkedList<String> getTo() {
		return cloneList(_to);
	}

	public LinkedList<String> getCc() {
		return cloneList(_cc);
	}

	public LinkedList<String> getBcc() {
		return cloneList(_bcc);
	}

	public String getMessageId() {
		return _messageId;
	}

	public LinkedList<String> getReferences() {
		return cloneList(_references);
	}
	
	public String getInReplyTo() {
		return _inReplyTo;
	}

	public String getThreadIndex() {
		return _threadIndex;
	}

	public String getThreadTopic() {
		return _threadTopic;
	}

}
