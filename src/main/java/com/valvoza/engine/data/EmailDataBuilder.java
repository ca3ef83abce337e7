/*
 * Turns one native email (its message record, body and mailbox) into a PCEEmailData by handing its
 * fields to an IInputAdaptationEngine. The constructor only stores the three inputs, and
 * mailItemToEmailData does all the work in one pass. That pass collects the To, Cc and Bcc lists,
 * the first sender address, the text and HTML bodies, a formatted send time, the threading
 * headers, a client key from EmailKeyGenerator and a sent-folder flag. If the engine call throws,
 * the error is logged and null is returned instead.
 */
package com.valvoza.engine.data;

import com.valvoza.commons.interfaces.IInputAdaptationEngine;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.PCEEmailData;
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;

import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

/**
 * this class converts a native mail to PX resources
 * 
 */
public class EmailDataBuilder {
	private static Logger LOG = Logger
			.getLogger(EmailDataBuilder.class);
	
	/**
	 * The message and body are dereferenced directly by mailItemToEmailData, so both must be
	 * non-null; the mailbox may be null and then the sent-folder flag becomes null.
	 */
	private EmailContent.Message m_message = null;
	private EmailContent.Body	 m_body = null;
	private Mailbox 			 m_mailbox;
	
	public EmailDataBuilder(EmailContent.Message message,EmailContent.Body body,Mailbox mailbox)
	{
		m_message = message;
		m_body = body;
		m_mailbox = mailbox;
	}

	/**
	 * extract recipients
	 */
	private ContactData[] getToRecipients() {
		// Address.unpack decodes the packed To string; a null or empty result yields a one-element
		// array whose only slot is null, otherwise one ContactData per address in the same order,
		// with personal name, address and a null third field.
		Address[] adressTo = Address.unpack(m_message.mTo);
		if (adressTo == null || adressTo.length == 0) {
			return new ContactData[1];
		}

		ContactData toContacts[] = new ContactData[adressTo.length];
		int i = 0;
		for (Address address : adressTo) {
			toContacts[i++] = new ContactData(address.getPersonal(), address.getAddress(),null);
		}
		return toContacts;
	}

	/**
	 * extract bcc recipients
	 */
	private ContactData[] getBccRecipients() {
		// Here only a null unpack result gives the one-element null array; an empty result gives a
		// zero-length array.
		Address[] adressBcc = Address.unpack(m_message.mBcc);
		if (adressBcc == null) {
			return new ContactData[1];
		}

		ContactData bccContacts[] = new ContactData[adressBcc.length];
		int i = 0;
		for (Address address : adressBcc) {
			bccContacts[i++] = new ContactData(address.getPersonal(), address.getAddress(),null);
		}
		return bccContacts;
	}

	/**
	 * extract cc recipients
	 */
	private ContactData[] getCcRecipients() {
		Address[] adressCc = Address.unpack(m_message.mCc);
		if (adressCc == null) {
			return new ContactData[1];
		}

		ContactData ccContacts[] = new ContactData[adressCc.length];
		int i = 0;
		for (Address address : adressCc) {
			ccContacts[i++] = new ContactData(address.getPersonal(),
					address.getAddress(),null);
		}
		return ccContacts;
	}

	/**
	 * Tri-state result: null when no mailbox was supplied, otherwise true or false by comparing
	 * the mailbox type with TYPE_SENT.
	 */
	private Boolean isSentItemFolder()
	{
		if (m_mailbox == null)
		{
			return null;
		}
		
		// mailbox type 5 is the sent items folder
		if (m_mailbox.mType == Mailbox.TYPE_SENT )
		{
			return true;
		} else {
			return false;
		}
	}
	
	private String getDateTimeSentMessage() {
		// A new formatter on each call avoids sharing a SimpleDateFormat, which is not
		// thread-safe. The output is day name, date, 12-hour time and an AM/PM marker in the
		// default locale, such as "Tue 03/05/2013 02:07 PM".
		SimpleDateFormat formatter = new SimpleDateFormat(
				"E MM/dd/yyyy hh:mm a");
		return formatter.format(m_message.mTimeStamp);
	}

	/**
	 * Only the first unpacked address is used; when there is none, a ContactData with all fields
	 * null is returned rather than null, so fromContact is never null.
	 */
	private ContactData getFromContact() {
		Address[] adressFrom = Address.unpack(m_message.mFrom);
		if (adressFrom == null || adressFrom.length == 0 || adressFrom[0] == null)
		{
			return new ContactData(null,null,null);
		}
		return new ContactData(adressFrom[0].getPersonal(),
								adressFrom[0].getAddress(),null);
	}

	//TODO - Change function name
	public PCEEmailData mailItemToEmailData(IInputAdaptationEngine iae) {

		LOG.debug("mailItemToEmailData() from original email");
		ContactData[] toContacts = getToRecipients();
		ContactData[] ccContacts = getCcRecipients();
		ContactData[] bccContacts = getBccRecipients();
		// A missing text body becomes "" so the engine always gets a string, while the HTML body
		// below is passed on as is and may be null.
		String plainText = m_body.mTextContent;
		
		if (plainText == null)
			plainText = "";
		
		//TODO - what to do with html content? Will be sent to PCE as a full html message.
		String htmlBody = m_body.mHtmlContent;
		String subject = m_message.mSubject;
		ContactData fromContact = getFromContact();
		String dateTime = getDateTimeSentMessage();
		String messageID = m_message.mMessageId;
		String inReplyTo = m_message.mInReplyTo;
		String referencesField = m_message.mReferences;
		String threadIndex = m_message.mThreadIndex;
		// Key has the form "id*timestamp", for example message id 42 with timestamp 1000 gives
		// "42*1000".
		String emailClientId = EmailKeyGenerator.createUserKey(m_message);
		// The account key is passed as its decimal string, the same form DBManager uses when it
		// queries the engine database by account.
		String accountId = String.valueOf(m_message.mAccountKey);
		long timeStamp = m_message.mTimeStamp;
		ContactData senderContact = getViaContact();
		Boolean isSentFolder = isSentItemFolder();

		PCEEmailData result = null;
		try
		{
			// Arguments are positional and must follow the order of getEmailData's parameters; the
			// literal values are passed unchanged on every call.
			result =  iae.getEmailData(accountId,emailClientId,plainText,htmlBody,
					null,null,"", subject,  fromContact,  senderContact, 
				    toContacts,   ccContacts,  bccContacts,  "0",
				    null, dateTime,  timeStamp,   messageID,  inReplyTo,
				    referencesField,  threadIndex,  false, isSentFolder);
		} catch (Exception e) { 
			// Any exception leaves result null, so callers of mailItemToEmailData must handle a
			// null return.
			LOG.error("createPCEmailData() PCEEmailData failed during  getEmailData from engine  !! " , e);
		}
		return result;
	}
	
	//TODO - add support
	private ContactData getViaContact() {
		// Always null, so the sender contact given to the engine is always null.
		return null;
	}
}
