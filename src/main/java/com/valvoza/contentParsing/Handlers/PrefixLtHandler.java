package com.valvoza.contentParsing.Handlers;

import com.valvoza.additionLearning.IContentConsumer;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.formats.contentData.metaData.LtContext;
import com.valvoza.commons.formats.contentData.metaData.LtContextChange;
import com.valvoza.commons.formats.contentData.metaData.MessageEnd;
import com.valvoza.contentParsing.IContentTransformationHandler;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Generating LtContext according to quotation lines (lines starting with '>'):
 * 
 * <pre>
 * at the start of a line:
 * 		whitespace is skipped
 * 		each '>' is counted as part of the quotation sequence
 * 		any other character, or a blank line, closes the sequence and generates metadata
 * </pre>
 * If a line has no '>', no LtContext is created for it.
 *
 * When a quotation sequence is terminated, it is compared to previous sequence. If the sequence was longer - an INCREASE
 * LtContextChange is generated, and if shorter - a DECREASE LtContextChange is generated. The meta data is spawned on
 * the first character of the sequence.
 */
public class PrefixLtHandler implements IContentTransformationHandler {

	private static final Logger logger = Logger.getLogger(PrefixLtHandler.class);
	
	private int previousGtCount; // previous result
	private int currentGtCount; // current sequence

	private ParsingDataIndex sequenceStartIndex; // start of the current quotation sequence

	/**
	 * NEW_LINE means we are inside a line's prefix, where '>' and whitespace may still appear.
	 */
	private enum State { GENERAL, NEW_LINE; };
	private State state;
	
	private IContentConsumer contentConsumer;
	private ParsingContentData parsingContent;

	public PrefixLtHandler() {
		// Starting in NEW_LINE lets the first line of content open a quotation sequence.
		reset();
	}
	
	@Override
	public boolean digest(final ParsingDataIndex index, final char c) {

		switch (state) {
		case GENERAL:

			if (c == '\n') {
				state = State.NEW_LINE;
				// a quotation sequence may start on the next line
				sequenceStartIndex = parsingContent.getNextPlaintextIndex(index);
			}
			break;

		case NEW_LINE:

			// Tested before the whitespace branch because '\n' is also whitespace. A '\r' before
			// it is skipped as whitespace, so "\r\n" still counts as a blank line.
			if (c == '\n') { // a blank line closes the sequence
				final boolean onSequenceEnd = closeSequence(index);

				// closeSequence set GENERAL, but the next char begins a new line, so go back to
				// NEW_LINE.
				state = State.NEW_LINE;
				this.sequenceStartIndex = parsingContent.getNextIndex(index);
				return onSequenceEnd;
			} else if (Character.isWhitespace(c)) { // allow spaces between > characters (may have whitespace in original line)
				break;
			} else if (c == '>') {
				return incrementGtCount(index);
			} else { // not a whitespace and not a > - close the sequence and go to a general state
				if (!closeSequence(index)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean incrementGtCount(final ParsingDataIndex index) {

		if (sequenceStartIndex == null) {
			sequenceStartIndex = index;
		}
		currentGtCount++;

		return true;

	}

	private boolean closeSequence(final ParsingDataIndex index) {

		// no LtContext for a line without '>'
		final ParsingDataIndex sequenceEnd = index;
		// A count of zero adds no LtContext, but it can still add a DECREASE below. Example: "> >
		// a" then "b" gives INCREASE +2, then DECREASE -2.
		if (currentGtCount != 0) {
			final LtContext ltContext = new LtContext(sequenceStartIndex, sequenceEnd, currentGtCount);
			parsingContent.addMetadataAfterExisting( ltContext);
		}

		if (currentGtCount != previousGtCount) {
			LogMF.trace(logger, "number of '>' changed from {0} to {1}", previousGtCount, currentGtCount);

			LtContextChange.ChangeType changeType = LtContextChange.ChangeType.INCREASE;
			if (currentGtCount < previousGtCount) {
				changeType = LtContextChange.ChangeType.DECREASE;
			}

			// The amount is signed: negative for DECREASE.
			final LtContextChange ltContextChange = new LtContextChange(sequenceStartIndex, sequenceEnd, changeType,
					currentGtCount - previousGtCount);
			
			parsingContent.addMetadataAfterExisting(ltContextChange);
			
			previousGtCount = currentGtCount;
		}

		state = State.GENERAL;
		sequenceStartIndex = null;
		currentGtCount = 0;
		return true;
	}

	@Override
	public boolean digest(final ParsingDataIndex index, final ContentMetaData metaData) {
		
		if (metaData instanceof MessageEnd) {
			
			// In GENERAL the line's sequence was already closed, so only an unfinished prefix is
			// closed here.
			if (state == State.NEW_LINE) {
				return closeSequence(index);
			}
		}
		return true;
	}
	
	@Override
	public void reset() {
		previousGtCount = 0;
		currentGtCount = 0;
		sequenceStartIndex = null;
		state = State.NEW_LINE;
	}

	@Override
	public void setParsingContent(final ParsingContentData parsingData) {
		this.parsingContent = parsingData;		
	}

}
