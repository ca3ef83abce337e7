package com.valvoza.commons.utils.htmlUtils;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingContentDataCleantextIterator;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.ParsingDataIndexFactory;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.formats.contentData.metaData.IContentMetaDataHtmlTag;
import com.valvoza.commons.formats.contentData.metaData.IContentMetaDataWithAddition;
import com.valvoza.commons.formats.ept.IEPTElement;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;
import org.htmlparser.util.Translate;

/**
 * This class is used to create a {@link HtmlDataObject} from a given {@link ParsingContentData}
 * 
 * We get the html data from the metadatas if them, in the content data, contains html data (using the
 * {@link IContentMetaDataHtmlTag} interface).
 */
public class ParsingContentToHtmlDataExtractor {
	/**
	 * Must be set through setTransactionManager before any extraction; every loop calls
	 * stopIfNeeded on it.
	 */
	private static CurrentTransactionManager transactionManager;
	private static boolean htmlEncodingDisabled;
	/** Indicates whether we encountered a metadata with additions */
	private static boolean suffixEncountered;
	/** The location at which the suffix started; used to handle the metadatas open at that location */
	private static Integer suffixStartLocation;
	/**
	 * Initial capacity in characters for both builders; they grow as needed.
	 */
	private static final int INITIAL_BUFFER_SIZE = 10 * 1000;
	private static final Logger logger = Logger.getLogger(ParsingContentToHtmlDataExtractor.class);
	/**
	 * User text is logged only through this separate logger so it can be configured apart from the
	 * class logger.
	 */
	private static final Logger userDataLogger = Logger.getLogger("userdata." + logger.getName());
	private static final Logger performanceLogger = Logger.getLogger("performance." + logger.getName());
	/**
	 * The two extractors let one append routine write either a start or an end tag.
	 */
	private static IHtmlDataTagExtractor tagStartExtractor = new IHtmlDataTagExtractor() {
		@Override
		public String getTagText(IContentMetaDataHtmlTag contentMetaData) {
			return contentMetaData.getTagStart();
		}
	};
	private static IHtmlDataTagExtractor tagEndExtractor = new IHtmlDataTagExtractor() {
		@Override
		public String getTagText(IContentMetaDataHtmlTag contentMetaData) {
			return contentMetaData.getTagEnd();
		}
	};

	/**
	 * Creates the html from parsing data.
	 * 
	 * @param cleanHtmlForAM
	 *            - if TRUE, the resulting html strings are cleaned with {@link ViolentHtmlCleaner}
	 */
	public static HtmlDataObject extractHtmlFromParsingData(ParsingContentData parsingData, boolean cleanHtmlForAM) {
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("ParsingContentToHtmlDataExtractor: extractHtmlFromParsingData AllText");
		// Whole message from the current message start; a null end index also enables
		// flushRemainingTags.
		HtmlDataObject res = extractHtmlFromParsingDataBetweenIndices(parsingData, parsingData.getCurrentMessageStartIndex(), null, cleanHtmlForAM);
		LogMF.trace(performanceLogger, "Creating html for display. Handling time was {0} milliseconds.", perfUtil.stop());
		perfUtil.stop();
		return res;
	}

	/**
	 * Returns null for null parsingData. A null endIndex means up to the end of the content.
	 */
	public static HtmlDataObject extractHtmlFromParsingDataBetweenIndices(ParsingContentData parsingData, ParsingDataIndex startIndex, ParsingDataIndex endIndex, boolean cleanHtmlForAM) {
		if (parsingData == null) {
			return null;
		}
		ParsingContentDataCleantextIterator parsingIterator = parsingData.getCleanTextIterator();
		parsingIterator.advanceToIndex(startIndex);
		Integer plaintextIndexEndLocation = null;
		if (endIndex != null) {
			// Example: an end index at plaintext 41 gives 42.
			plaintextIndexEndLocation = endIndex.getPlaintextIndex() + 1; // We want the location of the first character that
			// should not be handled
		}
		LogMF.trace(logger, "Creating html from parsing data between indices {0}, {1}", startIndex, endIndex);

		StringBuilder htmlStringBuilder = new StringBuilder(INITIAL_BUFFER_SIZE);
		StringBuilder htmlSuffixStringBuilder = new StringBuilder(INITIAL_BUFFER_SIZE);
		Map<Integer, IEPTElement> elementsMap = new HashMap<Integer, IEPTElement>();

		// The flag is static and set only by handleAddition, so it is reset per call to keep an
		// earlier call from routing text to the suffix.
		suffixEncountered = false;
		// We handle the beginning of the message, since it is the default ignore text until point
		int metadataHanldedLocation = -1;
		// Characters before the current message start are skipped by the check below.
		ParsingDataIndex ignoreTextUntil = parsingData.getCurrentMessageStartIndex();
		char parsingCharacter;
		while (parsingIterator.hasNext()) {
			transactionManager.stopIfNeeded();
			if (plaintextIndexEndLocation != null && plaintextIndexEndLocation < parsingIterator.getPlaintextLocation()) {
				break;
			}
			parsingCharacter = parsingIterator.next();
			int currentLocation = parsingIterator.getPlaintextLocation();
			if (logger.isTraceEnabled()) {
				LogMF.trace(logger, "handling character at location {0}", currentLocation);
			}

			// Handling open and closing tags that should be printed at the beginning of this character
			ParsingDataIndex newIgnoreTextUntil = handleMetadatasBetween(parsingData, metadataHanldedLocation + 1, currentLocation, htmlStringBuilder, htmlSuffixStringBuilder, elementsMap,
					ignoreTextUntil);
			metadataHanldedLocation = currentLocation;
			// The ignore point only moves forward.
			if (isBefore(ignoreTextUntil, newIgnoreTextUntil)) {
				if (logger.isTraceEnabled()) {
					LogMF.trace(logger, "handling ignore character until location from {0} to {1}", ignoreTextUntil, newIgnoreTextUntil);
				}
				ignoreTextUntil = newIgnoreTextUntil;
			}
			// Characters strictly before the ignore point are dropped; their tags have already
			// been handled above.
			if (isBefore(ParsingDataIndexFactory.getParsingDataIndex(Integer.valueOf(currentLocation), null), ignoreTextUntil)) {
				continue;
			}

			if (userDataLogger.isTraceEnabled()) {
				LogMF.trace(userDataLogger, "adding the character [{0}] to the html", parsingCharacter);
			}

			// Once the suffix has begun, every later character goes to the suffix builder.
			if (!suffixEncountered) {
				appendCharacter(htmlStringBuilder, parsingCharacter);
			} else {
				appendCharacter(htmlSuffixStringBuilder, parsingCharacter);
			}
		}
		// Handles metadatas keyed at locations after the last character, such as tags ending past
		// the final character.
		if (plaintextIndexEndLocation == null || plaintextIndexEndLocation.intValue() >= parsingIterator.getPlaintextLocation()) {
			// Handle the metadatas located after the last handled character
			Set<Integer> startKeys = parsingData.getMetadatasByStartLocation().keySet();
			Set<Integer> endKeys = parsingData.getMetadatasByEndLocation().keySet();
			if (startKeys.size() > 0 || endKeys.size() > 0) {
				// Starts at 0 and skips null keys; if no key is beyond the handled location
				// nothing more is done.
				Integer maxLocation = 0;
				maxLocation = findMaxLocation(startKeys, maxLocation);
				maxLocation = findMaxLocation(endKeys, maxLocation);
				if (metadataHanldedLocation < maxLocation) {
					handleMetadatasBetween(parsingData, metadataHanldedLocation + 1, maxLocation, htmlStringBuilder, htmlSuffixStringBuilder, elementsMap, ignoreTextUntil);
				}
			}
		}

		transactionManager.stopIfNeeded();
		flushRemainingTags(parsingData, plaintextIndexEndLocation, htmlStringBuilder, htmlSuffixStringBuilder, elementsMap, ignoreTextUntil);

		// Only runs when a suffix began. The main html stops at the suffix start, so the end tags
		// of metadatas open there, or starting there, are written to the main builder
		// (encounteredSuffixStart is false).
		appendOpenTagsAtCurrentLocation(parsingData, htmlStringBuilder, htmlSuffixStringBuilder, ignoreTextUntil);

		LogMF.trace(userDataLogger, "Result (before making it a valid html) html string is : \n{0}", htmlStringBuilder);
		LogMF.trace(userDataLogger, "Result (before making it a valid html) html suffix string is : \n{0}", htmlSuffixStringBuilder);
		String htmlString = htmlStringBuilder.toString();
		String htmlSuffixString = htmlSuffixStringBuilder.toString();
		if (cleanHtmlForAM) {
			htmlString = cleanHtml(htmlString);
			htmlSuffixString = cleanHtml(htmlSuffixString);
		}
		LogMF.trace(userDataLogger, "Result html string is : \n{0}", htmlString);
		return new HtmlDataObject(htmlString, htmlSuffixString, elementsMap);
	}

	/**
	 * Handles open tags that where not closed by some metadata. For example - open tag in ignore text
	 */
	private static void flushRemainingTags(ParsingContentData parsingData, Integer plaintextIndexEndLocation, StringBuilder htmlStringBuilder, StringBuilder htmlSuffixStringBuilder,
			Map<Integer, IEPTElement> elementsMap, ParsingDataIndex ignoreTextUntil) {
		// Only a run over the whole content writes the tags keyed at a null location.
		if (plaintextIndexEndLocation != null) {
			// We are not handling the entire content data. This means that this functionality may misuse when matching
			// only on part of the content.
			return;
		}
		// Location null picks the metadatas keyed by null.
		handleMetadatasAtLocation(parsingData, null, htmlStringBuilder, htmlSuffixStringBuilder, elementsMap, ignoreTextUntil);
	}

	private static void appendOpenTagsAtCurrentLocation(ParsingContentData parsingData, StringBuilder htmlStringBuilder, StringBuilder htmlSuffixStringBuilder, ParsingDataIndex ignoreTextUntil) {
		if (!suffixEncountered) {
			return;
		}
		// Copied because the tags starting exactly at the suffix location are appended after the
		// open ones.
		SortedSet<ContentMetaData> originalMetaDatasOpenAtStartLocation = parsingData.getMetaDatasOpenAtPlaintextLocation(suffixStartLocation);
		List<ContentMetaData> metaDatasOpenAtStartLocation;
		if (!ListUtil.isEmpty(originalMetaDatasOpenAtStartLocation)) {
			metaDatasOpenAtStartLocation = new ArrayList<ContentMetaData>(originalMetaDatasOpenAtStartLocation);
		} else {
			metaDatasOpenAtStartLocation = new ArrayList<ContentMetaData>();
		}
		metaDatasOpenAtStartLocation.addAll(parsingData.getMetaDatasThatStartsAtLocation(suffixStartLocation));

		// Handle metadatas that are open at this location and are not closed
		handleUnhandledOpenTags(htmlStringBuilder, htmlSuffixStringBuilder, false, metaDatasOpenAtStartLocation, parsingData, ignoreTextUntil);
	}

	private static void appendCharacter(StringBuilder htmlStringBuilder, char parsingCharacter) {
		String addedText = String.valueOf(parsingCharacter);
		// Encoding is on by default; Translate.encode writes characters such as '<' as html
		// entities.
		if (!htmlEncodingDisabled) {
			addedText = Translate.encode(addedText);
		}
		htmlStringBuilder.append(addedText);
	}

	/**
	 * Returns maxLocation unchanged for an empty set. Example: keys {3, 17, null} with 0 gives 17.
	 */
	private static Integer findMaxLocation(Set<Integer> startKeys, Integer maxLocation) {
		for (Integer key : startKeys) {
			if (key == null) {
				continue;
			}
			if (key > maxLocation) {
				maxLocation = key;
			}
		}
		return maxLocation;
	}

	private static String cleanHtml(String htmlString) {
		// Null or empty input gives "" without calling the cleaner.
		if (StringUtils.isEmpty(htmlString)) {
			return "";
		}
		return ViolentHtmlCleaner.clean(htmlString);
	}

	/**
	 * Handles metadatas that start\end between the given startLocation and endLocation (inclusive)
	 * 
	 * @param startLocation
	 *            - inclusive
	 * @param endLocation
	 *            - inclusive
	 * @param ignoreDataUntil
	 *            - the ParsingDataIndex below which we should not handle data in the parsingData
	 */
	private static ParsingDataIndex handleMetadatasBetween(ParsingContentData parsingData, int startLocation, int endLocation, StringBuilder htmlStringBuilder, StringBuilder htmlSuffixStringBuilder,
			Map<Integer, IEPTElement> elementsMap, ParsingDataIndex ignoreDataUntil) {
		LogMF.trace(logger, "Handling metadatas between {0} and {1} (inclusive)", startLocation, endLocation);
		// Both bounds inclusive; if startLocation is past endLocation nothing runs and the given
		// ignore point is returned.
		for (int metadataLocation = startLocation; metadataLocation <= endLocation; metadataLocation++) {
			transactionManager.stopIfNeeded();
			ParsingDataIndex newIgnoreDataUntil = handleMetadatasAtLocation(parsingData, metadataLocation, htmlStringBuilder, htmlSuffixStringBuilder, elementsMap, ignoreDataUntil);
			if (isBefore(ignoreDataUntil, newIgnoreDataUntil)) {
				ignoreDataUntil = newIgnoreDataUntil;
			}
		}
		return ignoreDataUntil;
	}

	/**
	 * Handles metadatas that start\end at the given location. The metadata's starts and ends would be resolved back to
	 * back (that is, each start tag would be printed with its corresponding end tag)
	 * 
	 * @param ignoreDataUntil
	 *            - the ParsingDataIndex below which we should not handle data in the parsingData
	 */
	private static ParsingDataIndex handleMetadatasAtLocation(ParsingContentData parsingData, Integer location, StringBuilder htmlStringBuilder, StringBuilder htmlSuffixStringBuilder,
			Map<Integer, IEPTElement> elementsMap, ParsingDataIndex ignoreDataUntil) {
		// Both lists are copies, so removals and insertions below change only these local lists.
		Set<ContentMetaData> originalMetaDatasThatEndsAtLocation = parsingData.getMetaDatasThatEndsAtLocation(location);
		List<ContentMetaData> metaDatasEndAtLocation = null;
		if (!ListUtil.isEmpty(originalMetaDatasThatEndsAtLocation)) {
			metaDatasEndAtLocation = new ArrayList<ContentMetaData>(originalMetaDatasThatEndsAtLocation);
		}
		List<ContentMetaData> originalMetaDatasThatStartsAtLocation = parsingData.getMetaDatasThatStartsAtLocation(location);
		List<ContentMetaData> metaDatasStartAtLocation = null;
		if (!ListUtil.isEmpty(originalMetaDatasThatStartsAtLocation)) {
			metaDatasStartAtLocation = new ArrayList<ContentMetaData>(originalMetaDatasThatStartsAtLocation);
		}
		// Captured before any tag at this location is handled, so every tag emitted here goes to
		// the same builder even if an addition at this location sets suffixEncountered; the switch
		// to the suffix builder shows from the next location on.
		boolean encounteredSuffixStartBefureHandlingLocation = suffixEncountered;

		// Ends are handled before starts so tags that began earlier close before new ones open
		// here, keeping nesting. This call also removes those tags from metaDatasEndAtLocation,
		// leaving only metadatas that both start and end at this location.
		ParsingDataIndex newIgnoreDataUntil = closeEndingTagsAtLocation(htmlStringBuilder, htmlSuffixStringBuilder, encounteredSuffixStartBefureHandlingLocation, metaDatasEndAtLocation, location,
				parsingData, ignoreDataUntil);
		if (isBefore(ignoreDataUntil, newIgnoreDataUntil)) {
			ignoreDataUntil = newIgnoreDataUntil;
		}

		// Handle metadatas that start and end at this location
		newIgnoreDataUntil = handleStartAndEndTags(htmlStringBuilder, htmlSuffixStringBuilder, encounteredSuffixStartBefureHandlingLocation, metaDatasStartAtLocation, metaDatasEndAtLocation,
				elementsMap, parsingData, ignoreDataUntil);
		if (isBefore(ignoreDataUntil, newIgnoreDataUntil)) {
			ignoreDataUntil = newIgnoreDataUntil;
		}

		// True only at the first location where the suffix begins. The location is recorded and
		// the metadatas still open there are started again so the suffix html has its enclosing
		// tags.
		if (suffixEncountered && !encounteredSuffixStartBefureHandlingLocation) {
			// We handle the metadata that would be inside the suffix
			suffixStartLocation = location;
			ignoreDataUntil = handleOpenTagsAtLocation(parsingData, htmlStringBuilder, htmlSuffixStringBuilder, elementsMap, ignoreDataUntil, metaDatasEndAtLocation, metaDatasStartAtLocation);
		}
		return ignoreDataUntil;
	}

	private static ParsingDataIndex handleOpenTagsAtLocation(ParsingContentData parsingData, StringBuilder htmlStringBuilder, StringBuilder htmlSuffixStringBuilder,
			Map<Integer, IEPTElement> elementsMap, ParsingDataIndex ignoreDataUntil, List<ContentMetaData> metaDatasEndAtLocation, List<ContentMetaData> metaDatasStartAtLocation) {
		SortedSet<ContentMetaData> originalMetaDatasOpenAtStartLocation = parsingData.getMetaDatasOpenAtPlaintextLocation(suffixStartLocation);
		List<ContentMetaData> metaDatasOpenAtStartLocation;
		if (!ListUtil.isEmpty(originalMetaDatasOpenAtStartLocation)) {
			metaDatasOpenAtStartLocation = new ArrayList<ContentMetaData>(originalMetaDatasOpenAtStartLocation);
		} else {
			metaDatasOpenAtStartLocation = new ArrayList<ContentMetaData>();
		}

		if (metaDatasStartAtLocation == null) {
			metaDatasStartAtLocation = metaDatasOpenAtStartLocation;
		} else {
			// The open metadatas are put first so their start tags precede the tags starting at
			// this location.
			metaDatasStartAtLocation.addAll(0, originalMetaDatasOpenAtStartLocation);
		}
		// Handle metadatas that are open at this location and are not closed
		ParsingDataIndex newIgnoreDataUntil = handleStartAndEndTags(htmlStringBuilder, htmlSuffixStringBuilder, suffixEncountered, metaDatasStartAtLocation, metaDatasEndAtLocation, elementsMap,
				parsingData, parsingData.getCurrentMessageStartIndex());
		// Returns the later of the two ignore points.
		return isBefore(ignoreDataUntil, newIgnoreDataUntil) ? newIgnoreDataUntil : ignoreDataUntil;
	}

	/**
	 * Handles open tags that where not closed by some metadata. For example - open tag in ignore text
	 * 
	 * @param unhandledOpenTags
	 *            - the tags whose end tags should be printed
	 * @return ignoreDataUntil
	 */
	private static ParsingDataIndex handleUnhandledOpenTags(StringBuilder htmlStringBuilder, StringBuilder htmlSuffixStringBuilder, boolean encounteredSuffixStart,
			List<ContentMetaData> unhandledOpenTags, ParsingContentData parsingData, ParsingDataIndex ignoreDataUntil) {
		return handleEndTags(unhandledOpenTags, htmlStringBuilder, htmlSuffixStringBuilder, encounteredSuffixStart, parsingData, ignoreDataUntil);
	}

	private static ParsingDataIndex closeEndingTagsAtLocation(StringBuilder htmlStringBuilder, StringBuilder htmlSuffixStringBuilder, boolean encounteredSuffixStart,
			List<ContentMetaData> metaDatasEndAtLocation, Integer location, ParsingContentData parsingData, ParsingDataIndex ignoreDataUntil) {
		if (ListUtil.isEmpty(metaDatasEndAtLocation)) {
			// Nothing to close; the message start index is returned, and callers adopt it only if
			// it is later than their own value, so this changes nothing.
			return parsingData.getCurrentMessageStartIndex();
		}
		// Handle metadatas that end at this location and started before this location
		List<ContentMetaData> openTagsToClose = new ArrayList<ContentMetaData>();
		for (ContentMetaData contentMetaData : metaDatasEndAtLocation) {
			transactionManager.stopIfNeeded();
			// A metadata that also starts here stays in the end list for handleStartAndEndTags.
			if (java.util.Objects.equals(contentMetaData.getStartIndex().getPlaintextIndex(), location)) {
				// Should be handled as a start+end tag at same location, and not with tags that started before this
				// location
				continue;
			}
			openTagsToClose.add(contentMetaData);
		}
		metaDatasEndAtLocation.removeAll(openTagsToClose);
		return handleEndTags(openTagsToClose, htmlStringBuilder, htmlSuffixStringBuilder, encounteredSuffixStart, parsingData, ignoreDataUntil);
	}

	private static ParsingDataIndex handleStartAndEndTags(StringBuilder htmlStringBuilder, StringBuilder htmlSuffixStringBuilder, boolean encounteredSuffixStart,
			List<ContentMetaData> metaDatasStartAtLocation, List<ContentMetaData> metaDatasEndAtLocation, Map<Integer, IEPTElement> elementsMap, ParsingContentData parsingData,
			ParsingDataIndex ignoreDataUntil) {
		if (ListUtil.isEmpty(metaDatasStartAtLocation)) {
			// No starting tags, so nothing to handle
			return ignoreDataUntil;
		}
		if (ListUtil.isEmpty(metaDatasEndAtLocation)) {
			// No ending tags, so just handle all start tags and exit
			return handleStartTags(metaDatasStartAtLocation, htmlStringBuilder, htmlSuffixStringBuilder, encounteredSuffixStart, elementsMap, parsingData, ignoreDataUntil);
		}

		Integer currentStartTagsIndex = 0;
		Integer currentEndTagsIndex = 0;
		// Merge walk over the two lists. Example: starts [A] and ends [A], A zero-length: A's
		// position in ends is 0, equal to the current end index, so A's start and end are written
		// back to back and both indices advance.
		while (currentStartTagsIndex < metaDatasStartAtLocation.size() && currentEndTagsIndex < metaDatasEndAtLocation.size()) {
			transactionManager.stopIfNeeded();
			ContentMetaData startingMetaData = metaDatasStartAtLocation.get(currentStartTagsIndex);
			ParsingDataIndex startingMetaDataEndIndex = startingMetaData.getEndIndex();
			// An end at or before the start means the metadata both starts and ends at this
			// location.
			if (startingMetaDataEndIndex != null && startingMetaDataEndIndex.getPlaintextIndex() <= startingMetaData.getStartIndex().getPlaintextIndex()) {
				// The starting metadata is one that both starts and ends at this location
				int newEndTagsIndex = metaDatasEndAtLocation.indexOf(startingMetaData);
				// indexOf gives -1 when the metadata is not in the end list, so such a metadata is
				// also dropped here with a warning.
				if (newEndTagsIndex < currentEndTagsIndex) {
					// End tag of content meta data was printed before start tag was handled. Ignoring start tag.
					LogMF.warn(logger, "End tag of content meta data {0} was printed before start tag was handled. Ignoring start tag", startingMetaData);
					currentStartTagsIndex++;
					continue;
				} else if (newEndTagsIndex == currentEndTagsIndex) {
					// Handle the start tag and then the end tag
					if (!isBefore(startingMetaData.getStartIndex(), ignoreDataUntil)) {
						ignoreDataUntil = appendTag(htmlStringBuilder, htmlSuffixStringBuilder, encounteredSuffixStart, parsingData, tagStartExtractor, ignoreDataUntil, startingMetaData);
						ignoreDataUntil = appendTag(htmlStringBuilder, htmlSuffixStringBuilder, encounteredSuffixStart, parsingData, tagEndExtractor, ignoreDataUntil, startingMetaData);
					}
					currentStartTagsIndex++;
					currentEndTagsIndex++;
				} else {
					// End tags ahead of this metadata's own end must be written first, so
					// everything up to and including its end is handled as a nested group.
					List<ContentMetaData> unhandledEndTags = metaDatasEndAtLocation.subList(currentEndTagsIndex, newEndTagsIndex + 1);
					// Returns 0 when no end tag is found in the start list or all are found at
					// position 0.
					Integer newStartTagsIndex = findMaxIndexIn(unhandledEndTags, metaDatasStartAtLocation);
					// We should handle all tags from start to start tag
					List<ContentMetaData> unhandledStartTags = metaDatasStartAtLocation.subList(currentStartTagsIndex, newStartTagsIndex + 1);
					ParsingDataIndex newIgnoreDataUntil = handleStartAndEndTags(htmlStringBuilder, htmlSuffixStringBuilder, encounteredSuffixStart, unhandledStartTags, unhandledEndTags, elementsMap,
							parsingData, ignoreDataUntil);
					if (isBefore(ignoreDataUntil, newIgnoreDataUntil)) {
						ignoreDataUntil = newIgnoreDataUntil;
					}
					currentEndTagsIndex = newEndTagsIndex + 1;
					currentStartTagsIndex = newStartTagsIndex + 1;
				}
			} else {
				// The starting metadata is one that ends after this location, and therefore will be handled separately
				if (!isBefore(startingMetaData.getStartIndex(), ignoreDataUntil)) {
					ignoreDataUntil = appendTag(htmlStringBuilder, htmlSuffixStringBuilder, encounteredSuffixStart, parsingData, tagStartExtractor, ignoreDataUntil, startingMetaData);
				}
				currentStartTagsIndex++;
			}
		}
		if (currentStartTagsIndex < metaDatasStartAtLocation.size()) {
			// We still have start tags that should be handled
			ParsingDataIndex newIgnoreDataUntil = handleStartTags(metaDatasStartAtLocation.subList(currentStartTagsIndex, metaDatasStartAtLocation.size()), htmlStringBuilder, htmlSuffixStringBuilder,
					encounteredSuffixStart, elementsMap, parsingData, ignoreDataUntil);
			if (isBefore(ignoreDataUntil, newIgnoreDataUntil)) {
				return newIgnoreDataUntil;
			} else {
				return ignoreDataUntil;
			}
		} else if (currentEndTagsIndex < metaDatasEndAtLocation.size()) {
			// We still have end tags that should be handled
			ParsingDataIndex newIgnoreDataUntil = handleEndTags(metaDatasEndAtLocation.subList(currentEndTagsIndex, metaDatasEndAtLocation.size()), htmlStringBuilder, htmlSuffixStringBuilder,
					encounteredSuffixStart, parsingData, ignoreDataUntil);
			if (isBefore(newIgnoreDataUntil, ignoreDataUntil)) {
				return newIgnoreDataUntil;
			} else {
				return ignoreDataUntil;
			}
		}
		return ignoreDataUntil;
	}

	/**
	 * Strict: equal indices are not before each other.
	 */
	private static boolean isBefore(ParsingDataIndex index1, ParsingDataIndex index2) {
		int compare = ParsingDataIndex.compare(index1, index2);
		return compare < 0;
	}

	private static Integer findMaxIndexIn(List<ContentMetaData> tagsListToSearch, List<ContentMetaData> completeTagsList) {
		int maxIndex = 0;
		for (ContentMetaData contentMetaData : tagsListToSearch) {
			int foundIndex = completeTagsList.indexOf(contentMetaData);
			if (foundIndex > maxIndex) {
				maxIndex = foundIndex;
			}
		}
		return maxIndex;
	}

	/**
	 * Handles start tags that are at the given Location
	 * 
	 * @return ignoreDataUntil
	 */
	private static ParsingDataIndex handleStartTags(List<ContentMetaData> metaDatasAtLocation, StringBuilder htmlStringBuilder, StringBuilder htmlSuffixStringBuilder,
			boolean encounteredSuffixStart, Map<Integer, IEPTElement> elementsMap, ParsingContentData parsingData, ParsingDataIndex ignoreDataUntil) {
		if (ListUtil.isEmpty(metaDatasAtLocation)) {
			return ignoreDataUntil;
		}
		for (int i = 0; i < metaDatasAtLocation.size(); i++) {
			transactionManager.stopIfNeeded();
			ContentMetaData contentMetaData = metaDatasAtLocation.get(i);
			if (!isBefore(contentMetaData.getStartIndex(), ignoreDataUntil)) {
				ignoreDataUntil = appendTag(htmlStringBuilder, htmlSuffixStringBuilder, encounteredSuffixStart, parsingData, tagStartExtractor, ignoreDataUntil, contentMetaData);
				ignoreDataUntil = handleAddition(htmlStringBuilder, encounteredSuffixStart, elementsMap, ignoreDataUntil, contentMetaData);
			}
		}
		return ignoreDataUntil;
	}

	/**
	 * Handles end tags that are at the given location
	 * 
	 * @param ignoreDataUntil
	 *            - the ParsingDataIndex below which we should not handle data in the parsingData
	 */
	private static ParsingDataIndex handleEndTags(List<ContentMetaData> metaDatasAtLocation, StringBuilder htmlStringBuilder, StringBuilder htmlSuffixStringBuilder, boolean encounteredSuffixStart,
			ParsingContentData parsingData, ParsingDataIndex ignoreDataUntil) {
		if (ListUtil.isEmpty(metaDatasAtLocation)) {
			return ignoreDataUntil;
		}
		ContentMetaData contentMetaData;
		// Handling the end tags in reverse order, since we handle in open order
		for (int i = metaDatasAtLocation.size() - 1; i >= 0; i--) {
			transactionManager.stopIfNeeded();
			contentMetaData = metaDatasAtLocation.get(i);
			ParsingDataIndex endIndex = contentMetaData.getEndIndex();
			boolean shouldHandleEndTag = true;
			// With no ignore point, only metadatas without an end index get an end tag. Otherwise
			// an end tag lying before the ignore point is not written.
			if (ignoreDataUntil == null) {
				if (endIndex != null) {
					shouldHandleEndTag = false;
				}
			} else {
				int ignoreTextUntil = ignoreDataUntil.getPlaintextIndex();
				if (endIndex != null && endIndex.getPlaintextIndex() < ignoreTextUntil) {
					shouldHandleEndTag = false;
				}
			}
			if (shouldHandleEndTag) {
				ignoreDataUntil = appendTag(htmlStringBuilder, htmlSuffixStringBuilder, encounteredSuffixStart, parsingData, tagEndExtractor, ignoreDataUntil, contentMetaData);
			}
		}
		return ignoreDataUntil;
	}

	/**
	 * Always returns ignoreDataUntil unchanged.
	 */
	private static ParsingDataIndex appendTag(StringBuilder htmlStringBuilder, StringBuilder htmlSuffixStringBuilder, boolean encounteredSuffixStart, ParsingContentData parsingData,
			IHtmlDataTagExtractor tagTextExtractor, ParsingDataIndex ignoreDataUntil, ContentMetaData contentMetaData) {
		if (!encounteredSuffixStart) {
			appendTagText(tagTextExtractor, htmlStringBuilder, parsingData, contentMetaData);
		} else {
			appendTagText(tagTextExtractor, htmlSuffixStringBuilder, parsingData, contentMetaData);
		}
		return ignoreDataUntil;
	}

	private static ParsingDataIndex handleAddition(StringBuilder htmlStringBuilder, boolean encounteredSuffixStart, Map<Integer, IEPTElement> elementsMap, ParsingDataIndex newIgnoreTextUntil,
			ContentMetaData contentMetaData) {
		// Any metadata with additions starts the suffix, even when it passes no addition; from
		// then on characters and tags go to the suffix builder.
		if (contentMetaData instanceof IContentMetaDataWithAddition) {
			IContentMetaDataWithAddition contentMetaDataWithAddition = (IContentMetaDataWithAddition) contentMetaData;
			if (contentMetaDataWithAddition.shouldPassAddition()) {
				Integer id = contentMetaDataWithAddition.getAdditionId();
				// Each addition id is stored once; the first element seen for an id is kept.
				if (!elementsMap.containsKey(id)) {
					IEPTElement element = contentMetaDataWithAddition.getElement();
					elementsMap.put(id, element);
					if (logger.isTraceEnabled()) {
						LogMF.trace(logger, "Adding addition at html string location {0}. ContentMetadata is {1}. Addition id {2}", htmlStringBuilder.length(), contentMetaData, id);
					}
					if (userDataLogger.isTraceEnabled()) {
						LogMF.trace(userDataLogger, "Added addition at html string location {0} originated in metadata: {1}, element {2}", htmlStringBuilder.length(), contentMetaData, element);
					}
				}
				// The addition html is only appended once the suffix had already begun before this
				// location.
				if (encounteredSuffixStart) {
					String additionElementHtml = contentMetaDataWithAddition.getAdditionElementHtml();
					if (!StringUtils.isEmpty(additionElementHtml)) {
						htmlStringBuilder.append(additionElementHtml);
					}
				}
			}
			// Moves the ignore point to this metadata's end so its inner text is skipped, but
			// never moves it backwards.
			if (contentMetaDataWithAddition.shouldIgnoreInsideContent()) {
				ParsingDataIndex endIndex = contentMetaData.getEndIndex();
				if (ParsingDataIndex.compare(newIgnoreTextUntil, endIndex) < 0) {
					newIgnoreTextUntil = endIndex;
				}
			}
			suffixEncountered = true;
		}
		return newIgnoreTextUntil;
	}

	/**
	 * Appends the tag html to the {@link HtmlDataObject} being built
	 * 
	 * @param tagExtractor
	 *            - extracts the tag text (start or end) from the metadata
	 */
	private static void appendTagText(IHtmlDataTagExtractor tagExtractor, StringBuilder htmlStringBuilder, ParsingContentData parsingData, ContentMetaData contentMetaData) {
		// Metadata that is not an html tag writes nothing; shouldPrintHtmlTag may also suppress a
		// tag for this content data.
		if (contentMetaData instanceof IContentMetaDataHtmlTag) {
			IContentMetaDataHtmlTag contentMetaDataWithHtmlTag = (IContentMetaDataHtmlTag) contentMetaData;
			if (contentMetaDataWithHtmlTag.shouldPrintHtmlTag(parsingData)) {
				String tagText = tagExtractor.getTagText(contentMetaDataWithHtmlTag);
				if (logger.isTraceEnabled()) {
					LogMF.trace(logger, "Adding tag text at html string location {0}. ContentMetadata is {1}", htmlStringBuilder.length(), contentMetaData);
				}
				if (userDataLogger.isTraceEnabled()) {
					LogMF.trace(userDataLogger, "Added tag at html string location {0} originated in metadata: {1}, tag {2}", htmlStringBuilder.length(), contentMetaData, tagText);
				}
				htmlStringBuilder.append(tagText);
			}
		}
	}

	/**
	 * Static, so one manager is shared by all calls.
	 */
	public static void setTransactionManager(CurrentTransactionManager currentTransactionManager) {
		transactionManager = currentTransactionManager;
	}
}
