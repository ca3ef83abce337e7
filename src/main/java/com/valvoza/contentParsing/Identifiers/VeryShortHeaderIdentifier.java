package com.valvoza.contentParsing.Identifiers;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.metaData.CompleteLineMetaData;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.contentParsing.AMIdentificationData;
import com.valvoza.contentParsing.IContentAMIdentifier;
import com.valvoza.contentParsing.NewAMMetaData;
import com.valvoza.contentParsing.ParsingUtils.ContactParser;
import com.valvoza.contentParsing.ParsingUtils.ContactParserUtils;
import com.valvoza.contentParsing.ParsingUtils.DateParser;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This is identified for a specific case of a very specific case of Very Short header.
 * It supports the cases where the left characters on the first line are only: "date str" and "from", 
 * and hopefully nothing else.
 */
public class VeryShortHeaderIdentifier implements IContentAMIdentifier  {
	private static final Logger log = Logger.getLogger(VeryShortHeaderIdentifier.class);
	private static final Logger userDataLog = Logger.getLogger("userdata." + log.getName());
	private NewAMMetaData identificationMetaData;
	private CompleteLineMetaData lineMetaData;
	private ParsingDataIndex startIndex;
	private ParsingDataIndex endIndex;
	private State state;
	private DateParser dateParser; 
	private ContactParserUtils contactParserUtils; 
	private ParsingContentData parsingContent;

	private enum State {
		GENERAL,
		FINISHED
	};
	
	public VeryShortHeaderIdentifier() {
	}
	
	/**
	 * Keeps asking for characters until the header is found. Before reset() the state is null,
	 * which also counts as not finished.
	 */
	@Override
	public boolean digest(ParsingDataIndex dataIndex, char character) {
		return state != State.FINISHED;
	}
	
	/**
	 * Returns true when the line is not the header, so scanning goes on. It returns false only
	 * after sender and time are stored and the state is FINISHED. A null or empty line counts as
	 * not a header.
	 */
	private boolean checkSuspectedHeader(CompleteLineMetaData suspectedHeaderMetaData){
		if (suspectedHeaderMetaData == null) {
			return true;
		}

		String line = suspectedHeaderMetaData.getCleanLineData();
		// Strip BIDI marks:
		String suspectedHeader = HeaderIdentifierLineHandler.stripBidiMarks(line);
		
		if (userDataLog.isTraceEnabled()) {
			userDataLog.trace(String.format("Handling the following line as suspect for short gmail header: <%s>", suspectedHeader));
		}
		
		if (StringUtils.isEmpty(suspectedHeader)) {
			return true;
		}
		// Try parsing as a date first. If it is not a date, it means that this isn't a short gmail header.
		String timeString = parseDate(suspectedHeader);
		if (StringUtils.isEmpty(timeString)) {
			// If there is no time, this clearly isn't a header - the time is a crucial part.
			return true;
		} else {
			if (userDataLog.isDebugEnabled()) {
				userDataLog.trace(String.format("Found a date in string: \"%s\".", timeString));
			}
		}
		
		// Lastly, lets check (and extract) the sender contact:
		ContactData sender = extractSenderContact(suspectedHeader, timeString.length());
		
		if (sender == null) {
			// no valid sender - this isn't a header.
			return true;
		}
			
		// If we got this far, we'll assume we can continue to the next stage - reading the contents of the message.
		identificationMetaData = new NewAMMetaData();
		identificationMetaData.from = sender;
		identificationMetaData.date = timeString;
		state = State.FINISHED;
		// The identified span is this single line.
		startIndex = suspectedHeaderMetaData.getTextStartIndex();
		endIndex = suspectedHeaderMetaData.getEndIndex();
		
		return false;
	}

	/**
	 * possibleStartLocation is the length of the date string, so the date is taken to sit verbatim
	 * at the start of the line. A 20-character date means the sender is read from index 20 on. If
	 * the date covers the whole line, nothing is left and null is returned.
	 */
	private ContactData extractSenderContact(String line, int possibleStartLocation) {
		// Lets check if we can get a contact from this string:
		String originalSenderStr = StringUtils.trim(StringUtils.substring(line, possibleStartLocation));
		// we need to a bit of cleaning before passing the strng to the parser:
		String senderStr = cleanContactString(originalSenderStr);
		if (userDataLog.isDebugEnabled()) {
			userDataLog.debug(String.format("Looking for contact in string: \"%s\".", senderStr));
		}
		ContactData contactData = ContactParser.parseSingleContact(senderStr);
		LogMF.debug(userDataLog, "Extracted contact from line [{0}] is [{1}].", line, contactData);
		
		// A contact with an e-mail address is accepted without a DB lookup. A name-only contact
		// needs the DB proxy to resolve it, so the contact utils must be set by then.
		if (isValidContact(contactData)) {
			log.debug("Found a contact in the very short header.");
			return contactData;
		} else {
			log.debug("Found a suspected sender, but contact is invalid.");
			return null;
		}
	}

	/**
	 * Uses Contact Resolution mechanism combined with DB knowledge
	 * to check the connection's validity 
	 */
	private boolean isValidContact(ContactData contactData)
	{
		return contactParserUtils.checkContactValidity(contactData);
	}

	/**
	 * Drops one leading comma and one trailing colon, then trims: ", Name <addr>:" becomes "Name
	 * <addr>".
	 */
	private String cleanContactString(String contactStr) {
		// first of all, we want to remove trailing & leading spaces:
		String cleanContactStr = StringUtils.trim(contactStr);
		// some contact strings begin with a formatting comma. We should remove it anyway
		int startLocation = 0;
		int endLocation = cleanContactStr.length();
		if (cleanContactStr.startsWith(",")) {
			startLocation++;
		}
		if (cleanContactStr.endsWith(":")) {
			endLocation--;
		}
		
		return StringUtils.trim(StringUtils.substring(cleanContactStr, startLocation, endLocation));
	}

	private String parseDate(String line) {
		return dateParser.parseAsDate(line);
	}
	
	/**
	 * Returns false only for the line on which the header is found. Any other metadata, and every
	 * call after that, returns true.
	 */
	@Override
	public boolean digest(ParsingDataIndex dataIndex, ContentMetaData metaData) {

		if (state == State.FINISHED) {
			return true;
		}
		
		if (metaData instanceof CompleteLineMetaData) {
			CompleteLineMetaData completeLineMetaData = (CompleteLineMetaData)metaData;
			if (!handleCompleteLine(completeLineMetaData)) {
				// Expected short header found.
				return false;
			}
		}

		return true;
	}


	private boolean handleCompleteLine(CompleteLineMetaData completeLineMetaData) {
		return checkSuspectedHeader(completeLineMetaData);
	}

	/**
	 * Clears only per-run results. The injected date parser, contact utils and parsing content are
	 * kept across runs.
	 */
	@Override
	public void reset() {
		identificationMetaData = null;
		startIndex = null;
		endIndex = null;
		lineMetaData = null;
		state = State.GENERAL;
	}

	@Override
	public AMIdentificationData getIdentificationData() {
		
		if (state != State.FINISHED) {
			// Also thrown before reset() has been called, since the state is still null then.
			throw new IllegalStateException("Not finished - there no identification data available!");
		}
		
		return new AMIdentificationData(startIndex,endIndex, identificationMetaData);
	}

	public DateParser getDateParser() {
		return dateParser;
	}

	public void setDateParser(DateParser dateParser) {
		this.dateParser = dateParser;
	}
	
	@Override
	public void setParsingContent(ParsingContentData parsingData) {
		this.parsingContent = parsingData;
	}

	public ContactParserUtils getContactParserUtils() {
		return contactParserUtils;
	}

	public void setContactParserUtils(ContactParserUtils contactParserUtils) {
		this.contactParserUtils = contactParserUtils;
	}

}
