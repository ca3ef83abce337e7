/*
 * Splits the character stream into lines and appends one CompleteLineMetaData per line to the
 * shared parsing content. A line ends at each '\n', and also at MessageEnd when the message does
 * not end with a newline. lineStartIndex carries the start of the next line between calls.
 * setParsingContent must be called before reset, and reset before the first character, because
 * reset reads the message start index from the parsing content.
 */
package com.valvoza.contentParsing.Handlers;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.metaData.CompleteLineMetaData;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.formats.contentData.metaData.MessageEnd;
import com.valvoza.contentParsing.IContentTransformationHandler;

import org.apache.log4j.Logger;

public class CompleteLineHandler implements
		IContentTransformationHandler {
	
private final static Logger logger = Logger.getLogger(CompleteLineHandler.class);
	
	private boolean previousCharWasCarriageReturn; // previous char was carriageReturn, meaning we might need to consider that as a new line
	
	private boolean lastCharWasNewLine;
	private ParsingContentData parsingContent;
	
	/**
	 * Start of the line being collected; reset sets it to the message start, and each emitted line
	 * moves it to that line's outer end.
	 */
	private ParsingDataIndex lineStartIndex; 
	
	/**
	 * Index of the last character seen; after a '\r' it stays on the '\r', so a "\r\n" line's
	 * inner end points at the '\r' rather than the '\n'.
	 */
	private ParsingDataIndex previousIndex;
	
	private int charCount;
	private boolean lineHandled;
	
	@Override
	public boolean digest(final ParsingDataIndex index, final char c) {
		charCount++;
		lineHandled = false;
		if (c == '\n')
		{
			logger.trace("Found new message line.");
			
			if (!previousCharWasCarriageReturn){
				previousIndex = index;
			}
			
			// The outer end is the index after the '\n', which also becomes the next line's start.
			final CompleteLineMetaData completeLineMetaData = createLineMetaData(parsingContent.getNextIndex(index));
		
			parsingContent.addMetadataAfterExisting(completeLineMetaData);

			lastCharWasNewLine = true;	
		}
		else
		{
			lastCharWasNewLine = false;
		}
		previousCharWasCarriageReturn = (c == '\r');
		
		previousIndex = index;
		
		return true;
	}

	private CompleteLineMetaData createLineMetaData(final ParsingDataIndex index) {
		
		// Both ranges start at lineStartIndex: the first ends at the given index, and the second
		// ends at previousIndex, the terminator's first character or the MessageEnd index.
		final CompleteLineMetaData completeLineEvent = new CompleteLineMetaData(lineStartIndex, index, 
				                                                                lineStartIndex, previousIndex, 
				                                                                parsingContent);
		
		if (logger.isTraceEnabled()){
			logger.trace(String.format("Creating the following complete line: %s", completeLineEvent.toString() ));
		}
		
		lineStartIndex = index;
		
		return completeLineEvent;
	}


	@Override
	public boolean digest(final ParsingDataIndex index, final ContentMetaData metaData) {

		if (metaData instanceof MessageEnd) {
			// A message ending in '\n' already emitted its last line; reset sets this flag true,
			// so an empty message emits no line.
			if (lastCharWasNewLine) {
				return true;
			}
			
			logger.trace("Last line in message is not empty. Passing on as a full line.");
			
			if (!previousCharWasCarriageReturn){
				previousIndex = index;
			}
			
			final CompleteLineMetaData completeLineMetaData = createLineMetaData(index);
			
			parsingContent.addMetadataAfterExisting(completeLineMetaData);

		}
		return true;
	}

	@Override
	public void reset() {
		this.lastCharWasNewLine = true;
		this.previousCharWasCarriageReturn = false;
		this.lineHandled = false;
		lineStartIndex = parsingContent.getCurrentMessageStartIndex();
		charCount = 0;
	}


	@Override
	public void setParsingContent(final ParsingContentData parsingData) {
		this.parsingContent = parsingData;
		
	}
}
