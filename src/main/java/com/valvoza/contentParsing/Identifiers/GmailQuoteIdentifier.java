/*
 * Finds a Gmail-style quote header in the HTML metadata stream. The header is the span from a tag
 * whose text contains the gmail_quote div marker up to the start of the next tag containing the
 * gmail_quote blockquote marker. A state machine moves from GENERAL to IN_A_QUOTE_HEADER on the
 * div marker. It moves to FINISHED on the blockquote marker when text lies between the two, or on
 * MessageEnd while still inside a header. Once FINISHED, every character digest returns false, and
 * getIdentificationData hands back the recorded start and end indices. reset must run before use,
 * since it is what sets the state.
 */
package com.valvoza.contentParsing.Identifiers;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.formats.contentData.metaData.HtmlMetaData;
import com.valvoza.commons.formats.contentData.metaData.MessageEnd;
import com.valvoza.contentParsing.AMIdentificationData;
import com.valvoza.contentParsing.IContentAMIdentifier;
import com.valvoza.contentParsing.NewAMMetaData;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Identify quote headers in gmail html messages.
 *
 */
public class GmailQuoteIdentifier implements IContentAMIdentifier {

	private final static Logger logger;
	private static final Logger userDataLogger;
	static {
		logger = Logger.getLogger(GmailQuoteIdentifier.class);
		userDataLogger = Logger.getLogger("userdata."
				+ logger.getName());
	}

	/**
	 * Matched with contains against the whole tag text, so the attribute must appear exactly as
	 * written, quotes included, but may sit among other attributes.
	 */
	private static String quoteHeaderPrefix = "div class=\"gmail_quote\"";
	private static String quoteBlockPrefix = "blockquote class=\"gmail_quote\"";

	/**
	 * A fresh NewAMMetaData is created on each reset and passed unchanged into the identification
	 * data.
	 */
	private NewAMMetaData amMetaData;
	private ParsingDataIndex headerStartIndex;
	private ParsingDataIndex headerEndIndex;

	private enum State {
		GENERAL, IN_A_QUOTE_HEADER, FINISHED
	};

	private State state;
	private ParsingContentData parsingContent;

	@Override
	public boolean digest(final ParsingDataIndex dataIndex, final char c) {
		return !(state == State.FINISHED);
	}

	@Override
	public boolean digest(final ParsingDataIndex dataIndex,
			final ContentMetaData metaData) {

		if (metaData instanceof HtmlMetaData) {
			final HtmlMetaData htmlMetaData = (HtmlMetaData) metaData;
			return handleHtmlMetaData(dataIndex, htmlMetaData);
		}

		//If message ends while looking for a block end, report an unfound header. 
		else if (metaData instanceof MessageEnd) {
			if (state == State.IN_A_QUOTE_HEADER) {
				logger.debug("Reached end of message while looking for a quote end. Reporting unfound header");
				// in case a blockquote wasn't found,
				// the header ends right after its start
				headerEndIndex = parsingContent.getNextIndex(headerStartIndex);
				state = State.FINISHED;
				return true;
			}
		}

		return true;
	}

	private boolean handleHtmlMetaData(final ParsingDataIndex dataIndex,
			final HtmlMetaData metaData) {
		LogMF.trace(logger,
				"Handling htmlMetaData at index {0}. Metadata is {1}",
				dataIndex, metaData);
		if (state == State.GENERAL) {
			if (metaData.getTagText().contains(quoteHeaderPrefix)) {
				logger.debug("Found gmail header prefix in metadata "
						+ metaData.toString());
				headerStartIndex = metaData.getStartIndex();
				// Provisional end just past the marker tag; it is replaced once a blockquote
				// marker is seen.
				headerEndIndex = parsingContent.getNextIndex(dataIndex);
				state = State.IN_A_QUOTE_HEADER;
			}
		} else if (state == State.IN_A_QUOTE_HEADER) {
			if (metaData.getTagText().contains(quoteHeaderPrefix)) {
				logger.debug("Found gmail header prefix in metadata, while searching for a quoteblock "
						+ metaData.toString());
				// Only logged; in both cases the header restarts at the newer marker tag.
				if (parsingContent.isEmptyBetweenIndices(headerStartIndex,
						metaData.getStartIndex())) {
					logger.debug("No text found in between header start prefixes, ignoring previous mark header");
				} else {
					logger.debug("Found text in between header start prefixes, ignoring previous mark header");
					userDataLogger
							.debug("Found the following text in between header start prefixes: "
									+ parsingContent
											.getCleanPlainText(
													headerStartIndex,
													metaData.getStartIndex())
									+ ", ignoring previous mark header");

				}

				headerStartIndex = metaData.getStartIndex();
			} else if (metaData.getTagText().contains(quoteBlockPrefix)) {
				headerEndIndex = metaData.getStartIndex();
				// For an empty header, reset drops everything and scanning resumes in GENERAL, so
				// a later div marker can still start a header.
				if (parsingContent.isEmptyBetweenIndices(headerStartIndex,
						headerEndIndex)) {
					logger.debug("Found gmail block prefix in metadata, however no data was found in header, ignoring header "
							+ metaData.toString());
					reset();
					// No need to get to next state, since there's nothing here
					return true;
				} else {
					logger.debug("Found gmail block prefix in metadata "
							+ metaData.toString()
							+ ". This means we've found an header.");
					state = State.FINISHED;
					// The metadata digest returns false only here, when a header with text in it
					// has been completed.
					return false;
				}
			}
		}

		return true;

	}

	@Override
	public void reset() {
		amMetaData = new NewAMMetaData();
		headerStartIndex = null;
		headerEndIndex = null;
		state = State.GENERAL;
	}

	@Override
	public AMIdentificationData getIdentificationData() {
		// Any state other than GENERAL returns indices, including IN_A_QUOTE_HEADER, where the end
		// is still the provisional one.
		if (state == State.GENERAL) {
			throw new IllegalStateException(
					"Not finished - there no identification data available!");
		}
		return new AMIdentificationData(
				headerStartIndex, headerEndIndex, amMetaData);
	}

	@Override
	public void setParsingContent(final ParsingContentData parsingData) {
		parsingContent = parsingData;

	}

}
