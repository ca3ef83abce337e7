package com.valvoza.commons.utils;

/**
 * The parts of an email that its email hash is calculated from.
 */
public class EmailHashCalculationData {
	public String clientId;
	public long timestamp;
	public String subject;
	/**
	 * The from address.
	 */
	public String sender;
	public String body;

	public EmailHashCalculationData(PCEEmailData emailData) {
		clientId = emailData.clientId;
		timestamp = emailData.receivedTimestamp;
		subject = emailData.subject;
		sender = emailData.from == null ? null : emailData.from.getEmailAddress();
		body = emailData.ept == null ? null : emailData.ept.getRawContent();
	}
}
