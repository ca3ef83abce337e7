package com.valvoza.contentParsing.Identifiers;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.metaData.CompleteLineMetaData;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.formats.contentData.metaData.MessageEnd;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.contentParsing.AMIdentificationData;
import com.valvoza.contentParsing.IContentAMIdentifier;
import com.valvoza.contentParsing.NewAMMetaData;
import com.valvoza.contentParsing.ParsingUtils.ContactParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Finds a multi-line header block of labelled lines: from, subject, date, to, cc, importance,
 * sensitivity and reply-to, optionally opened by a starting line. The block runs from its first
 * recognized line up to, but not including, the first line that fits no field once the header is
 * complete.
 */
public class LongHeaderIdentifier implements IContentAMIdentifier {

	/**
	 * These handlers are static and shared by every instance, including their matched flags. Each
	 * setter fills its handler only on the first call, and later calls are ignored.
	 */
	private static HeaderIdentifierLineHandler startingLineHandler ;
	private static HeaderIdentifierLineHandler fromLineHandler ;
	private static HeaderIdentifierLineHandler subjectLineHandler ;
	private static HeaderIdentifierLineHandler dateLineHandler ;
	private static HeaderIdentifierLineHandler toLineHandler ;
	private static HeaderIdentifierLineHandler ccLineHandler ;
	private static HeaderIdentifierLineHandler sensitivityLineHandler ;
	private static HeaderIdentifierLineHandler importanceLineHandler ;
	private static HeaderIdentifierLineHandler replyToLineHandler ;

	private static final Logger logger = Logger.getLogger(LongHeaderIdentifier.class);
	private static final Logger userDataLogger = Logger.getLogger("userdata." + logger.getName()); 
	
	


	/*
	 * possible states of the header identifier.
	 */
	private static enum State{
		GENERAL,
		IN_MID_HEADER,
		FINISHED
	}
	
	
	/**
	 * Every configured handler, in the order its setter was first called. isHeaderComplete counts
	 * matches over this list.
	 */
	private static List<HeaderIdentifierLineHandler> handlers = new ArrayList<HeaderIdentifierLineHandler>();
	
	private NewAMMetaData metaData;
	private ParsingDataIndex startIndex ;
	private ParsingDataIndex endIndex ;
	private State state ;
	private ParsingContentData parsingData ;	 
	private boolean headerFieldFound ;	
	
	private void initPatterns(){
		logger.trace("Initializing patterns.");
		
		for (HeaderIdentifierLineHandler handler : handlers) {
			if (handler != null){
				handler.resetMatched();
			}
		}
	}

	@Override
	public boolean digest(ParsingDataIndex dataIndex, char character) {
		return (state != State.FINISHED) ;
	}

	private boolean processLine(CompleteLineMetaData completeLineMetaData) {
		
		if (userDataLogger.isTraceEnabled()){
			LogMF.trace(userDataLogger, "Handling the following line : {0}" , completeLineMetaData.getCleanLineData());
		}
		
		// Blank lines keep the current state, so empty lines inside a header neither end nor break
		// it.
		if (completeLineMetaData.isEmpty()){
			return true ;
		}
		
		State origState = state ;
		State res = state ; 		// we initialize the result with the same state - and then 
		
		// every handle line can raise the state as required

		
		switch(state){
		
		case GENERAL:
			res = handleGeneralLine(completeLineMetaData);
			break ;
			
		case IN_MID_HEADER:
			res = handleMidHeaderLine(completeLineMetaData);
			break ; 
			
		case FINISHED:
			// digest returns before calling here once FINISHED, so this is reached only if that
			// guard changes.
			throw new IllegalStateException("Not supposed to digest lines when in state FINISHED!!!") ;
		}
		
		// Falling back to GENERAL discards everything gathered since the suspected start. The same
		// line is then checked again as a possible new header start.
		if (state !=  State.GENERAL && res == State.GENERAL){
			LogMF.trace(logger, "moved from [{0}] to [{1}]. Any information that may have been gathered on the what we thought was a header start will be removed" , state ,  res);
			resetState();
			res = handleGeneralLine(completeLineMetaData);
		}
		state = res ;
		
		if (!origState.equals(state)){
			LogMF.trace(logger, "Line started at state [{0}] and finished at state [{1}]" , origState , state );
			if (userDataLogger.isTraceEnabled()){
				LogMF.trace(userDataLogger, "The following line caused a state change: <{0}> from state [{1}] to state [{2}]" , completeLineMetaData.getCleanLineData() ,origState , state);
			}
		}
		
		if (state == State.FINISHED){
			logger.debug("Successfully finished identifying header.");
			LogMF.debug(userDataLogger, "Successfully finished identifying header. Data is [{0}]" , metaData);
			// false is returned only on the line that completes the header.
			return false ;
		}else{
			return true ;
		}
	}

	private State handleGeneralLine(CompleteLineMetaData completeLineMetaData) {
		
		String lineData = completeLineMetaData.getCleanLineData();
		String cleanLineData = HeaderIdentifierLineHandler.stripBidiMarks(lineData);
		
		// A header may open with the starting line or directly with a from, subject or date line.
		// The starting line itself is not counted as a field.
		if (this.matchesStartingLine(cleanLineData)){
			startIndex = completeLineMetaData.getTextStartIndex() ;
			return State.IN_MID_HEADER ;
		}
		
		// maybe it's already the FROM line (or subject or date)
		if (parseFromLine(cleanLineData) || 
			parseSubjectLine(cleanLineData) ||
			parseDateLine(cleanLineData)){
			startIndex = completeLineMetaData.getTextStartIndex() ;
			return State.IN_MID_HEADER ;
		}
			
		return State.GENERAL ;
	}

	private State handleMidHeaderLine(CompleteLineMetaData completeLineMetaData) {
		
		String lineData = completeLineMetaData.getCleanLineData();
		String cleanLineData = HeaderIdentifierLineHandler.stripBidiMarks(lineData);
		
		// We try to parse all the lines
		if (!fromLineHandler.isMatched() && parseFromLine(cleanLineData)){
			return State.IN_MID_HEADER ;
		}
		if (!subjectLineHandler.isMatched() && parseSubjectLine(cleanLineData)){
			return State.IN_MID_HEADER ;
		}
		if (!dateLineHandler.isMatched() && parseDateLine(cleanLineData)){
			return State.IN_MID_HEADER ;
		}
		if (!importanceLineHandler.isMatched() && parseImportanceLine(cleanLineData)){
			return State.IN_MID_HEADER ;
		}
      if (!toLineHandler.isMatched() && parseToLine(cleanLineData)){
			return State.IN_MID_HEADER ;
		}
      if (!ccLineHandler.isMatched() && parseCcLine(cleanLineData)){
			return State.IN_MID_HEADER ;
		}
      if (!sensitivityLineHandler.isMatched() && parseSensitivityLine(cleanLineData)){
			return State.IN_MID_HEADER ;
		}
      if (!replyToLineHandler.isMatched() && parseReplyToLine(cleanLineData)){
			return State.IN_MID_HEADER ;
		}
      
      // An unlabelled contact line is accepted as a continuation only right after a from, to, cc
      // or reply-to line, since only those parsers set headerFieldFound.
      if (headerFieldFound && this.isContactLine(cleanLineData)){
    	  return State.IN_MID_HEADER ;
      }
			
		// A line that fits no field before the header is complete means the suspected header was
		// not one.
		if (!isHeaderComplete()){
			return State.GENERAL ;
		}
		
		// Else we finished the header
		logger.debug("Reached end of header.");
		// The end index is the start of the first non-header line, so that line is excluded from
		// the header.
		endIndex = completeLineMetaData.getTextStartIndex() ;
		return State.FINISHED ;	
	}

	private boolean isHeaderComplete() {
		// A header needs a from or subject line plus at least two matched fields other than the
		// starting line.
		if (fromLineHandler.isMatched() || subjectLineHandler.isMatched() ){
			
			// We need to have at least two full matches in order to make sure it's not a false positive
			int recognized = 0 ;
			// Example: from and subject matched gives 2 and completes the header. From alone gives
			// 1 and does not. The starting line never counts.
			for (HeaderIdentifierLineHandler handler : handlers) {
				if (handler != startingLineHandler && handler.isMatched()){
					recognized ++ ;
				}
			}
			
			return (recognized >= 2) ;
		}
		
		return false ;
	}
	
	private boolean isContactLine(String line) {
		ContactData contactData = ContactParser.parseSingleContact(line);
		if (contactData == null){
			return false ;
		}
		if (StringUtils.isBlank(contactData.getEmailAddress())){
			return false ;
		}
		
		// A contact with an e-mail address counts if the line has no colon, or if "mailto:"
		// appears before the first colon. A colon first suggests a labelled line rather than a
		// bare contact.
		int indexOfColon = line.indexOf(':');
		if (indexOfColon < 0){
			return true ;
		}
		
		
		int indexOfMailto = StringUtils.indexOf(line, "mailto:");
		
		// when mailto start before the colon it means it's the email address
		// if only one of the indices is valid we do nothing since it's not the normal case anyway and we'll ignore the suspected value.
		if (indexOfMailto >= 0 && indexOfMailto < indexOfColon) { 
			return true ;
		}
		
		return false ;
		
	}
	
	private boolean parseFromLine(String line){			
		int matchEnd = fromLineHandler.matchLine(line);
		if (matchEnd == -1){
			return false ;
		}
		
		// matchLine returns the index just past the matched label, or -1 when there is no match.
		// The rest of the line is the field value.
		String fromContactStr = line.substring(matchEnd);
		
		
		metaData.from = ContactParser.parseSingleContact(fromContactStr) ;
		LogMF.trace(logger, "Successfully parsed 'from' line. from is [{0}] ", metaData.from);
		headerFieldFound = true ;
		return true ;
	}

	private boolean parseToLine(String line){			
		int matchEnd = toLineHandler.matchLine(line);
		if (matchEnd == -1){
			return false ;
		}
		
		String toContactsStr = line.substring(matchEnd);
		
		
		metaData.to =ContactParser.parseMultipleContacts(toContactsStr) ;
		LogMF.trace(logger, "Successfully parsed 'to' line. recipients: [{0}]", metaData.to);
		headerFieldFound = true ;
		return true ;
	}
	
	private boolean parseCcLine(String line){			
		int matchEnd = ccLineHandler.matchLine(line);
		if (matchEnd == -1){
			return false ;
		}
		
		String ccContactsStr = line.substring(matchEnd);
		
		
		metaData.cc =ContactParser.parseMultipleContacts(ccContactsStr) ;
		LogMF.trace(logger, "Successfully parsed 'cc' line. recipients: [{0}]", metaData.cc);
		headerFieldFound = true ;
		return true ;
	}
	
	private boolean parseDateLine(String line){			
		int matchEnd = dateLineHandler.matchLine(line);
		if (matchEnd == -1){
			return false ;
		}
		
		// we consider the rest of the line as the date time
		String dateStr = line.substring(matchEnd).trim();
		
		metaData.date = dateStr ;
		LogMF.trace(logger, "Successfully parsed 'date' line. time: [{0}]", metaData.date);
		// Non-contact fields clear the flag, so a contact line right after a date line is not
		// taken as part of the header.
		headerFieldFound = false ;
		return true ;
	}
	
	private boolean parseImportanceLine(String line){			
		int matchEnd = importanceLineHandler.matchLine(line);
		if (matchEnd == -1){
			return false ;
		}
		
		// we consider the rest of the line as the importance value
		String importanceStr = line.substring(matchEnd).trim();
		
		metaData.importance = importanceStr ;
		LogMF.trace(logger, "Successfully parsed 'importance' line at line: [{0}]", line);
		headerFieldFound = false ;
		return true ;
	}
	
	private boolean parseSensitivityLine(String line){			
		int matchEnd = sensitivityLineHandler.matchLine(line);
		if (matchEnd == -1){
			return false ;
		}
		
		// we consider the rest of the line as the sensitivity value
		String sensitivityStr = line.substring(matchEnd).trim();
		
		metaData.sensitivity = sensitivityStr ;
		LogMF.trace(logger, "Successfully parsed 'sensitivity' line at line: [{0}]", line);
		headerFieldFound = false ;
		return true ;
	}

	private boolean parseReplyToLine(String line){			
		int matchEnd = replyToLineHandler.matchLine(line);
		if (matchEnd == -1){
			return false ;
		}
		
		String replyToStr = line.substring(matchEnd);
		
		
		metaData.replyTo =ContactParser.parseMultipleContacts(replyToStr) ;
		LogMF.trace(logger, "Successfully parsed 'replyTo' line at line: [{0}]", line);
		headerFieldFound = true ;
		return true ;
	}
	
	private boolean parseSubjectLine(String line){			
		int matchEnd = subjectLineHandler.matchLine(line);
		if (matchEnd == -1){
			return false ;
		}
		
		String subjectStr = line.substring(matchEnd).trim();
		
		metaData.subject = subjectStr ;
		logger.trace("Successfully parsed 'subject' line.");
		LogMF.trace(userDataLogger,"Successfully parsed 'subject' line. subject: [{0}]" ,metaData.subject);
		headerFieldFound = false ;
		return true ;
	}
	
	

	
	private boolean matchesStartingLine(String line){
				
		int matchEnd = startingLineHandler.matchLine(line);
		return (matchEnd != -1) ;
	}
	
	
	
	@Override
	public boolean digest(ParsingDataIndex dataIndex, ContentMetaData metaData) {
		if (state == State.FINISHED){
			return true ; // once we finished we don't care about any new elements in the stream.
		}
		
		if (metaData instanceof CompleteLineMetaData){
			CompleteLineMetaData completeLineMetaData = (CompleteLineMetaData)metaData ;
			
			return processLine(completeLineMetaData);
		}
		
		if (metaData instanceof MessageEnd){
			return handleMessageEnd((MessageEnd) metaData);
		}
		
		return true ;
	}

	private boolean handleMessageEnd(MessageEnd metaData) {
		
		// A complete header that reaches the end of the message ends there, with the end index
		// taken from the message end.
		if (isHeaderComplete()){
			logger.debug("Outlook header identifier found an header at the end of the message.");
			state = State.FINISHED ;
			endIndex = metaData.getEndIndex() ;
			return false ;
		}
		
		return true ;
	}

	@Override
	public void reset() {
		initPatterns();
		resetState();
	}
	
	/**
	 * Resets the per-message data and clears the matched flags on the shared handlers.
	 */
	private void resetState(){
		metaData = new NewAMMetaData();
		startIndex = null ;
		endIndex = null ;
		state = State.GENERAL ;
		for (HeaderIdentifierLineHandler handler : handlers) {
			handler.resetMatched();
		}
		headerFieldFound = false ;
	}

	@Override
	public AMIdentificationData getIdentificationData() {
		// Data exists only after a header was finished, either by a closing line or at message
		// end.
		if (state != State.FINISHED){
			throw new IllegalStateException("Not finished - there is no identification data available!");
		}
		
		return new AMIdentificationData(startIndex, endIndex, metaData);
	}

	@Override
	public void setParsingContent(ParsingContentData parsingData) {
		this.parsingData = parsingData ;
	}

	public List<String> getStartingLineFormat() {
		return startingLineHandler.getStrings() ;
	}

	/**
	 * The first call wins for the whole process. Once the shared handler exists, new formats are
	 * ignored.
	 */
	public void setStartingLineFormat(List<String> startingLineFormat) {
		// We don't allow changing the filter config, because of the static fields.
		// At some point it should be dealt with if really needed
		if (startingLineHandler != null){
			return ;
		}
		
		startingLineHandler = new HeaderIdentifierLineHandler(startingLineFormat, false);
		
		handlers.add(startingLineHandler);
	}

	public List<String> getFromLinePrefix() {
		return fromLineHandler.getStrings();
	}

	public void setFromLinePrefix(List<String> fromLinePrefix) {
		// We don't allow changing the filter config, because of the static fields.
		// At some point it should be dealt with if really needed
		if (fromLineHandler != null){
			return ;
		}
		
		fromLineHandler = new HeaderIdentifierLineHandler(fromLinePrefix, true);
		
		handlers.add(fromLineHandler);
	}

	public List<String> getSubjectLinePrefix() {
		return subjectLineHandler.getStrings();
	}

	public void setSubjectLinePrefix(List<String> subjectLinePrefix) {
		// We don't allow changing the filter config, because of the static fields.
		// At some point it should be dealt with if really needed
		if (subjectLineHandler != null){
			return ;
		}
		
		subjectLineHandler = new HeaderIdentifierLineHandler(subjectLinePrefix, true);
		
		handlers.add(subjectLineHandler);
		
	}

	public List<String> getDateLinePrefix() {
		return dateLineHandler.getStrings();
	}

	public void setDateLinePrefix(List<String> dateLinePrefix) {
		// We don't allow changing the filter config, because of the static fields.
		// At some point it should be dealt with if really needed
		if (dateLineHandler != null){
			return ;
		}
		
		dateLineHandler = new HeaderIdentifierLineHandler(dateLinePrefix, true);
		
		handlers.add(dateLineHandler);
		
	}
	

	public List<String> getToLinePrefix() {
		return toLineHandler.getStrings();
	}

	public void setToLinePrefix(List<String> toLinePrefix) {
		// We don't allow changing the filter config, because of the static fields.
		// At some point it should be dealt with if really needed
		if (toLineHandler != null){
			return ;
		}
		
		toLineHandler = new HeaderIdentifierLineHandler(toLinePrefix, true);
		
		handlers.add(toLineHandler);
		
	}

	public List<String> getCcLinePrefix() {
		return ccLineHandler.getStrings();
	}

	public void setCcLinePrefix(List<String> ccLinePrefix) {
		// We don't allow changing the filter config, because of the static fields.
		// At some point it should be dealt with if really needed
		if (ccLineHandler != null){
			return ;
		}
		
		ccLineHandler = new HeaderIdentifierLineHandler(ccLinePrefix, true);
		
		handlers.add(ccLineHandler);
		
	}

	public List<String> getSensitivityLinePrefix() {
		return sensitivityLineHandler.getStrings();
	}

	public void setSensitivityLinePrefix(List<String> sensitivityLineFormat) {
		// We don't allow changing the filter config, because of the static fields.
		// At some point it should be dealt with if really needed
		if (sensitivityLineHandler != null){
			return ;
		}
		
		sensitivityLineHandler = new HeaderIdentifierLineHandler(sensitivityLineFormat, true);
		
		handlers.add(sensitivityLineHandler);
		
	}

	public List<String> getImportanceLinePrefix() {
		return importanceLineHandler.getStrings();
	}

	public void setImportanceLinePrefix(List<String> importanceLineFormat) {
		// We don't allow changing the filter config, because of the static fields.
		// At some point it should be dealt with if really needed
		if (importanceLineHandler != null){
			return ;
		}
		
		importanceLineHandler = new HeaderIdentifierLineHandler(importanceLineFormat, true);
		
		handlers.add(importanceLineHandler);
		
	}

	public List<String> getReplyToLinePrefix() {
		return replyToLineHandler.getStrings();
	}

	public void setReplyToLinePrefix(List<String> replyToLinePrefix) {
		// We don't allow changing the filter config, because of the static fields.
		// At some point it should be dealt with if really needed
		if (replyToLineHandler != null){
			return ;
		}
		
		replyToLineHandler = new HeaderIdentifierLineHandler(replyToLinePrefix, true);
		
		handlers.add(replyToLineHandler);
		
	}

	
	
	
	
	
}
