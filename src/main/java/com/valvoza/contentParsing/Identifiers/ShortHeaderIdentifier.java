/*
 * Scans parsed content line by line for a one-line reply header: a line that starts with a
 * configured prefix and ends with a configured suffix, with the sender between the separator and
 * the suffix and, if required, a time between the prefix and the separator. reset() has to run
 * before any line is digested, because it builds the cached prefix and suffix regexes from
 * headerFormats and puts the state back to GENERAL. Each complete line goes from digest to
 * processLine, then to matchFormat for each format in turn. The first format that matches fills
 * metaData and both indexes and sets FINISHED, which is what getIdentificationData requires.
 */
package com.valvoza.contentParsing.Identifiers;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.metaData.CompleteLineMetaData;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.contentParsing.AMIdentificationData;
import com.valvoza.contentParsing.IContentAMIdentifier;
import com.valvoza.contentParsing.NewAMMetaData;
import com.valvoza.contentParsing.ParsingUtils.ContactParser;
import com.valvoza.contentParsing.ParsingUtils.ContactParserUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ShortHeaderIdentifier implements IContentAMIdentifier {
	
	private static final Logger logger = Logger.getLogger(ShortHeaderIdentifier.class);
	private static final Logger userDataLogger = Logger.getLogger("userdata." + logger.getName());

	
	/*
	 * possible states of the short header identifier.
	 */
	private static enum State{
		GENERAL,
		FINISHED
	}

	IDBProxyWrapper dbProxy;
	private NewAMMetaData metaData;
	private ParsingDataIndex startIndex ;
	private ParsingDataIndex endIndex ;
	private State state ;
	private ParsingContentData parsingData ;	
	/**
	 * Tried in list order, so when two formats fit the same line, the earlier one decides the
	 * result.
	 */
	private List<ShortHeaderFormat> headerFormats ;
	
	private ContactParserUtils contactParserUtils ;	
	
	/**
	 * Cached union of all prefixes, built once by initPatterns; only resetHeaderFormats clears it,
	 * so setHeaderFormats alone does not change it.
	 */
	private Pattern formatPattern ;
	private Pattern suffixPattern ;
	
	private void initPatterns(){
		
		logger.trace("Initializing patterns.");
		
		// The prefixes are joined as regex alternatives, so their regex syntax applies here, while
		// matchFormat compares them as literal text; substring(1) drops the leading "|" and throws
		// if no format has a non-empty prefix.
		if (formatPattern == null){
			StringBuffer buffer = new StringBuffer() ;
			for (ShortHeaderFormat headerFormat : headerFormats) {
				
				if (StringUtils.isEmpty(headerFormat.getPrefix())){
					continue ;
				}
				buffer.append("|");
				buffer.append (headerFormat.getPrefix()) ;
			}
		
			formatPattern = Pattern.compile(buffer.substring(1), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		}
		
		if (suffixPattern == null){
			StringBuffer buffer = new StringBuffer() ;
			for (ShortHeaderFormat headerFormat : headerFormats) {
				
				if (StringUtils.isEmpty(headerFormat.getSuffix())){
					continue ;
				}
				buffer.append("|");
				buffer.append (headerFormat.getSuffix()) ;
			}
		
			// With suffixes "wrote:" and "said:" this gives ".*(wrote:|said:)$", and matches()
			// then needs the whole line to end in one of them.
			String pattern = String.format(".*(%s)$" , buffer.substring(1));
			suffixPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		}
		
	}

	
	@Override
	public boolean digest(ParsingDataIndex dataIndex, char character) {
		return (state != State.FINISHED) ;
	}

	
	private boolean processLine(CompleteLineMetaData completeLineMetaData) {
		
		if (state == State.FINISHED){
			throw new IllegalStateException("Not supposed to digest lines when in state FINISHED!!!") ;
		}
		
		String line = completeLineMetaData.getCleanLineData();
		String cleanLine = HeaderIdentifierLineHandler.stripBidiMarks(line);
		
		// Only lines starting with a known prefix or ending with a known suffix are examined further
		Matcher matcher = formatPattern.matcher(cleanLine);
		
		// lookingAt anchors only at the start, so a line is examined when it either starts with
		// any prefix or ends with any suffix; all other lines are skipped cheaply.
		if (!matcher.lookingAt() && ! suffixPattern.matcher(cleanLine).matches()){
			return true ;
		}
		
		logger.trace("Looking for short header on line.");
		if (userDataLogger.isDebugEnabled()){
			LogMF.debug(userDataLogger,"Looking for short header on line. [{0}]" ,cleanLine);	
		}
		
		for (ShortHeaderFormat headerFormat : headerFormats) {
			if (logger.isTraceEnabled()){
				LogMF.trace(logger, "Matching line against matcher [{0}].", headerFormat);
			}
					
			if (matchFormat(completeLineMetaData, headerFormat)){
				LogMF.debug(logger, "Matcher [{0}] found a header on line.", headerFormat);
				
				logger.debug("Successfully finished identifying header.");
				LogMF.debug(userDataLogger, "Successfully finished identifying header. Data is [{0}]" , metaData);
				// Returning false tells the caller the header was found on this line.
				return false ;		
			}
				
		}
		
		return true ;
	}
	

	private boolean matchFormat(CompleteLineMetaData completeLineMetaData , ShortHeaderFormat headerFormat) {
		
		String line = completeLineMetaData.getCleanLineData();
		String cleanLine = HeaderIdentifierLineHandler.stripBidiMarks(line);
		
		/*
		 * First we check the prefix and suffix of the line before we attempt any actual parsing
		 */ 
		if (!StringUtils.startsWithIgnoreCase(cleanLine, headerFormat.getPrefix())) {
			return false ;
		}

		if (!StringUtils.endsWithIgnoreCase(cleanLine, headerFormat.getSuffix())) {
			return false ;
		}
		
		int startOfSeperator ;
		int endOfSeperator ;
		
		// For line with no seperator we assume that it is only the name
		if (!StringUtils.isEmpty(headerFormat.getSeperator())){
			startOfSeperator = StringUtils.lastIndexOf(cleanLine , headerFormat.getSeperator()) ;
			if (startOfSeperator == -1){
				return false ;
			}
			endOfSeperator = startOfSeperator + headerFormat.getSeperator().length() ;
			
		}else{
			
			if (headerFormat.isTimeRequired()){
				
				logger.warn(String.format("Configuration error: A short header configuration without time and seperator was found : %s" , headerFormat.toString()));
				
				return false ;
			}
			// we set the seperator's index at the start of the name
			
			
			startOfSeperator = headerFormat.getPrefix().length() ;
			// With no separator, the sender runs from the end of the prefix up to the suffix.
			endOfSeperator = startOfSeperator ;
		}
		
		// Otherwise we can try and extract the header
		
		metaData = new NewAMMetaData() ;
		
		// The sender lies between the seperator and the suffix
		String senderStr = StringUtils.substring(cleanLine, endOfSeperator, (cleanLine.length() - headerFormat.getSuffix().length()));
		
		logger.trace("Trying to extract contact.");
		ContactData sender = extractContact(senderStr, headerFormat.isContactNeedsVerification());
		
		// The sender is null either when verification fails or when the parser finds no contact.
		if (sender == null) {
			return false;
		} else {
			logger.trace("Found a valid contact in suspected header.");
			metaData.from = sender ;
		}		
		
		// Check time
		
		if (headerFormat.isTimeRequired()){
			// The time lies between the prefix and the seperator
			String timeStr = StringUtils.substring(cleanLine, headerFormat.getPrefix().length(), startOfSeperator).trim();
			
			String time = extractTime(timeStr);
			if (StringUtils.isEmpty(time)) {
				return false;
			}
			
			metaData.date = time ;
			
		}
		
		// The state changes only after the sender and time checks pass, and the start and end
		// indexes cover exactly this one line.
		state = State.FINISHED ;
		startIndex = completeLineMetaData.getTextStartIndex() ;
		endIndex = completeLineMetaData.getEndIndex();
		
		return true ;
	}
	
	
	private ContactData extractContact(String senderStr, boolean shouldVerifyContact) {
		ContactData contactData = ContactParser.parseSingleContact(senderStr);
		
		// contactParserUtils has to be set whenever any format asks for verification.
		if (shouldVerifyContact && ! contactParserUtils.checkContactValidity(contactData)){
			
			logger.trace("Need to verify contact, but contact is not valid.");
			return null ;
			
		}else{
			
			logger.trace("Contact is valid - refreshing data from database");
			return contactData ;
		}

	}
	

	/**
	 * The text comes back unchanged, so the time check only rejects an empty time string.
	 */
	private String extractTime(String timeStr) {
		LogMF.trace(userDataLogger, "Extracted time is." , timeStr);
		return timeStr;
	}

	
	@Override
	public boolean digest(ParsingDataIndex dataIndex, ContentMetaData metaData) {
		// Once finished, further content is accepted and ignored, so the result stays fixed until
		// reset.
		if (state == State.FINISHED){
			return true ; // once we finished we don't care about any new elements in the stream.
		}
		
		if (metaData instanceof CompleteLineMetaData){
			CompleteLineMetaData completeLineMetaData = (CompleteLineMetaData)metaData ;
			
			return processLine(completeLineMetaData);
		}
		
		return true ;
	}

	
	@Override
	public void reset() {
		initPatterns();
		
		// metaData stays null until a format gets past its prefix, suffix and separator checks.
		metaData = null ;
		startIndex = null ;
		endIndex = null ;
		state = State.GENERAL ;
		
	}

	@Override
	public AMIdentificationData getIdentificationData() {
		if (state != State.FINISHED){
			throw new IllegalStateException("Not finished - there no identification data available!");
		}
		
		return new AMIdentificationData(startIndex, endIndex, metaData);
	}

	@Override
	public void setParsingContent(ParsingContentData parsingData) {

		this.parsingData = parsingData ;
	}


	public List<ShortHeaderFormat> getHeaderFormats() {
		return headerFormats;
	}


	public void setHeaderFormats(List<ShortHeaderFormat> headerFormats) {
		this.headerFormats = headerFormats;
	}


	/**
	 * After this, setHeaderFormats has to be called before the next reset, otherwise initPatterns
	 * iterates a null list.
	 */
	public void resetHeaderFormats(){
		formatPattern = null ;
		suffixPattern = null ;
		headerFormats = null ;
	}


	public void setContactParserUtils(ContactParserUtils contactParserUtils) {
		this.contactParserUtils = contactParserUtils;
	}

	


	
}
