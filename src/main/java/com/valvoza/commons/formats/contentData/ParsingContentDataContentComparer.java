/*
 * Compares the clean text of two parsed contents and records in a result object whether they
 * match, where each one diverges, which should be cropped and, when possible, which is the
 * original. compareParsingContents first advances both clean-text iterators together. Where each
 * iterator stops decides whether the contents are comparable, and only a comparable pair goes on
 * to the originality check. The two suffix flags say for which content leftover text is
 * acceptable. The originality check walks each content again over its whole clean text and matches
 * it against the other content's current-message text. All outcome state is written into the
 * single result instance passed through the private methods.
 */
package com.valvoza.commons.formats.contentData;

import com.valvoza.commons.formats.ept.EPT;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public class ParsingContentDataContentComparer implements Serializable {
	private static final long serialVersionUID = -115705672524581506L;
	private static final Logger _log = Logger.getLogger(ParsingContentDataContentComparer.class);
	private static final Logger _userDataLog = Logger.getLogger("userdata." + _log.getName());

	private ParsingContentDataContentComparer() {}

	/**
	 * A new result starts with every flag false and both indices null, so a pair that is not
	 * comparable comes back with areComparable and the originality flag both false.
	 */
	public static ParsingContentDataContentComparerResult compareParsingContents(ParsingContentData content1, ParsingContentData content2, boolean checkForSuffixOnContent1, boolean checkForSuffixOnContent2)
	{
		ParsingContentDataContentComparerResult result = new ParsingContentDataContentComparerResult();
		boolean isComparable = compareActualContentOfParsingContentData(content1, content2, checkForSuffixOnContent1, checkForSuffixOnContent2, result);
		// The originality decision is skipped for incomparable pairs, because the result's getters
		// would refuse to expose it anyway.
		if(!isComparable) {
			return result;
		}
		// This also runs for equal contents, so the false originality flag set in the equal branch
		// can be overwritten here.
		decideOnOriginal(content1, content2, checkForSuffixOnContent1, checkForSuffixOnContent2, result);
		return result;
	}

	/**
	 * Fills the comparison fields of result and returns whether the pair is comparable. The
	 * branches are tried in order: equal, a leftover tail that is not allowed, first is a prefix
	 * of second, second is a prefix of first, both stopped at content-end markers, and finally not
	 * comparable.
	 */
	private static boolean compareActualContentOfParsingContentData(ParsingContentData content1, ParsingContentData content2, boolean checkForSuffixOnContent1, boolean checkForSuffixOnContent2, ParsingContentDataContentComparerResult result) {
		if(content1 == null || content2 == null) {
			_log.warn("Comparing messages when message content is null");
			markAsNotComparable(result);
			return false;
		}
		ParsingContentDataCleantextIterator content1Iterator = content1.getCleanTextIterator();
		ParsingContentDataCleantextIterator content2Iterator = content2.getCleanTextIterator();
		// Both iterators are left where the clean texts stop matching. Their hasNext state and
		// last end-line position are what every later branch reads.
		final List<IContentDataMatchingObject> matchesFoundForIterators = ParsingContentDataCleantextIterator.advanceIteratorsTogether(content1Iterator, content2Iterator);

		if(!content1Iterator.hasNext() && !content2Iterator.hasNext()) { //This means messages are equal, but they might have different metadata
			result.areComparable = true;
			result.areEqual = true;
			result.canTheOriginalBeDetermined = false; 
			result.shouldFirstContentBeCropped = false;
			result.shouldSecondContentBeCropped = false;
			result.divergenceIndexAtFirstContentEpt = null;
			result.divergenceIndexAtSecondContentEpt = null;
			result.foundMatches = matchesFoundForIterators;
			_log.trace("Parsing content data compared seems equivalent.");
			return true;
		}
		// A leftover tail on the first content is accepted only when suffix checking was requested
		// for it. With flags (false, true) and text left in content1, the pair is not comparable.
		if(!checkForSuffixOnContent1 && content1Iterator.hasNext()) {
			markAsNotComparable(result);
			return false;
		}
		if(!checkForSuffixOnContent2 && content2Iterator.hasNext()) {
			markAsNotComparable(result);
			return false;
		}
		// Only the second content is cropped here, so divergenceIndexAtFirstContentEpt keeps its
		// default null.
		if(!content1Iterator.hasNext() && content2Iterator.hasNext()) {
			_log.trace("First message is prefix of the second. Marking divergance index.");
			result.areComparable = true;
			result.areEqual = false;
			result.shouldFirstContentBeCropped = false;
			result.shouldSecondContentBeCropped = true;
			
			final ParsingDataIndex divergenceIndex = calculateDiverganceIndex(content2, content2Iterator);
			result.divergenceIndexAtSecondContentEpt = divergenceIndex;
			result.foundMatches = matchesFoundForIterators;
			LogMF.trace(_log, "Cleantext shows divergence index is {0} on the second message.", result.divergenceIndexAtSecondContentEpt);
			return true;
		}
		if(!content2Iterator.hasNext() && content1Iterator.hasNext()) {
			// The second message is finished and the first is not, so the rest of the first is its own content.
			// The suffix check for the first content was already verified above.
			_log.trace("Second message is prefix of this first. Marking divergance index.");
			result.areComparable = true;
			result.areEqual = false;
			result.shouldFirstContentBeCropped = true;
			result.shouldSecondContentBeCropped = false;
			ParsingDataIndex divergenceIndex = calculateDiverganceIndex(content1,content1Iterator);
			result.divergenceIndexAtFirstContentEpt = divergenceIndex;
			result.foundMatches = matchesFoundForIterators;
			LogMF.trace(_log, "Cleantext shows divergence index is {0} on the first message.", result.divergenceIndexAtFirstContentEpt);
			return true;
		}
		// Reached only with text left in both contents, which the checks above allow only when
		// both suffix flags are true. The pair then counts as comparable only if each iterator hit
		// a content-end marker.
		if (content1Iterator.encounteredContentEndMarker() && content2Iterator.encounteredContentEndMarker()) {
			result.areComparable = true;
			result.areEqual = false;
			result.shouldFirstContentBeCropped = true;
			result.shouldSecondContentBeCropped = true;
			ParsingDataIndex divergenceIndex = calculateDiverganceIndex(content1,content1Iterator);
			result.divergenceIndexAtFirstContentEpt = divergenceIndex;
			divergenceIndex = calculateDiverganceIndex(content2,content2Iterator);
			result.divergenceIndexAtSecondContentEpt = divergenceIndex;
			result.foundMatches = matchesFoundForIterators;
			LogMF.trace(_log, "Cleantext shows divergence index is {0} on the first message.", result.divergenceIndexAtFirstContentEpt);
			return true;
		}
		_log.trace("Messages diverge, but habe no content-end marker on at least one of them.");
		markAsNotComparable(result);
		return false;
	}

	/**
	 * Turns the iterator's last end-line position into a crop point that is never earlier than the
	 * content's current message start. With a message starting at plaintext 120, a last end line
	 * of 80 yields the start index, while 150 yields the index (150, 0). Metadata 0 makes that a
	 * metadata index, whose location identifier 150000 sorts before the plaintext index at 150.
	 */
	private static ParsingDataIndex calculateDiverganceIndex(
			ParsingContentData content, 
			ParsingContentDataCleantextIterator 	contentIterator) {
		
		ParsingDataIndex divergenceIndex;
		final int lastEndLineIndex = contentIterator.getLastEndLineIndex();
		if(lastEndLineIndex < content.getCurrentMessageStartIndex().getPlaintextIndex()) //Divergence index is before the start of the message, we should not cut any message content
		{
			divergenceIndex = content.getCurrentMessageStartIndex();
		}
		else
		{
			divergenceIndex = ParsingDataIndexFactory.getParsingDataIndex(lastEndLineIndex,0);
		}
		return divergenceIndex;
	}

	/**
	 * The first content is said to have a suffix when the second content's current-message text is
	 * consumed from the first content's iterator and text still remains after it. The second
	 * content is tested the same way against the first. Exactly one content having a suffix
	 * decides the relation, and the other content is the original. For example, if only the first
	 * content has a suffix, isFirstContentTheOriginal is false.
	 */
	private static void decideOnOriginal(ParsingContentData content1, ParsingContentData content2, boolean checkForSuffixOnContent1, boolean checkForSuffixOnContent2, ParsingContentDataContentComparerResult result) {
		if(!checkForSuffixOnContent1 && !checkForSuffixOnContent2) {
			//No originality decision can be made
			markAsNoOriginalityData(result);
			return;
		}
		
		boolean firstContentHasSuffix = false;
		boolean secondContentHasSuffix = false;
		// The argument order is reversed relative to the flag: content2 is the suspected original,
		// and content1 is the content checked for a suffix.
		if(checkForSuffixOnContent1 && checkForOriginalityByContent(content2, content1)) {
			firstContentHasSuffix = true;
		}
		if(checkForSuffixOnContent2 && checkForOriginalityByContent(content1, content2)) {
			secondContentHasSuffix = true;
		}
		
		if(firstContentHasSuffix && !secondContentHasSuffix) {
			result.canTheOriginalBeDetermined = true;
			result.isFirstContentTheOriginal=false;
			return;
		}
		
		if(secondContentHasSuffix && !firstContentHasSuffix) {
			result.canTheOriginalBeDetermined = true;
			result.isFirstContentTheOriginal=true;
			return;
		}
		
		// neither or both include final message of other, can't decide on originality.
		markAsNoOriginalityData(result);
	}

	/**
	 * Returns true only when the original's text, from its current message start with a null
	 * second argument, is matched in the duplicate and the duplicate still has text left after the
	 * match.
	 */
	private static boolean checkForOriginalityByContent(ParsingContentData suspectedOriginal, ParsingContentData suspectedDuplicate) {
		EPT eptOfOriginalContent = suspectedOriginal.getCleanPlainTextWithoutEPTChanges(suspectedOriginal.getCurrentMessageStartIndex(),null);
		ParsingContentDataCleantextIterator contentIteratorOfDuplicate = suspectedDuplicate.getCleanTextIterator();
		// This must be set before any advance, so that the match covers the duplicate's whole
		// content.
		contentIteratorOfDuplicate.setUseEntireContent(true);
		if(checkIteratorAgainstEPT(contentIteratorOfDuplicate, eptOfOriginalContent))
		{
			// The duplicate is iterated over its entire content, disregarding content end markers.
			if(! contentIteratorOfDuplicate.hasNext()) //All original was found in duplicate and nothing is left in the duplicate message.
			{
				return false;
			} 
			return true;
		}
		return false;
	}

	private static void markAsNoOriginalityData(ParsingContentDataContentComparerResult result) {
		result.canTheOriginalBeDetermined = false;
	}

	/**
	 * Returns false when the original's text cannot be consumed. On success it skips the empty
	 * characters that follow, before the caller tests hasNext.
	 */
	private static boolean checkIteratorAgainstEPT(ParsingContentDataCleantextIterator contentIterator, EPT ept) {
		// contentIterator is passing on the suspected duplicate, ept is the trimmed original

		if(!contentIterator.advanceByString(ept.getContent())) {
			return false;
		} 
		
		if(contentIterator.hasNext()) {
			contentIterator.advanceEmptyChars();
		}
		return true;
	}

	/**
	 * The result getters check areComparable first, so the other fields are not read through them
	 * once this flag is cleared.
	 */
	private static void markAsNotComparable(ParsingContentDataContentComparerResult result) {
		result.areComparable = false;
		result.divergenceIndexAtFirstContentEpt = null;
		_log.trace("Parsing content data compared seemed incompatible.");
		
	}
}
