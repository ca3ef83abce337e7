package com.valvoza.commons.formats.contentData;

import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaDataComparators.IContentMetaDataComparable;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * The constructor of this class is package-private, as we want to force users to get an instance from a ParsingContentData.
 * This is since the iterator idea is directly dependent on the dataIndex idea (e.g. use in half open intervals like [startIndex, endIndex)).
 *
 * The end index is optional and does not have to be supplied. The start index is mandatory.
 */
public class ParsingContentDataCleantextIterator implements Iterator<Character> {

  private static final Logger log = Logger.getLogger(ParsingContentDataCleantextIterator.class);
  /**
   * This logger carries content text, so it can be switched separately.
   */
  private static final Logger userDataLog = Logger.getLogger("userdata." + log.getName());
  private static final Logger performanceLog = Logger.getLogger("shortterm." + log.getName());

  private final ParsingContentData parsingData;
  private final ParsingDataIndex startIndex;
  private final ParsingDataIndex endIndex;

  /**
   * The ignored region's end is exclusive. It is never reset.
   */
  private int ignoreUntilLocation;
  private final String plainText;
  private final int startLocation;
  private final int endLocation;
  private int plaintextLocation;
  /**
   * This is the largest location of a returned newline. It starts at start minus one and becomes
   * the content length once exhausted.
   */
  private int lastEndLineIndex;
  private boolean nextComputed;
  /**
   * This is valid only while nextComputed is true.
   */
  private boolean hasCurrentChar;
  private char currentChar;
  private boolean useEntireContent  = false;  //how EPT markers are treated
  private boolean encounteredEndMarker = false;

  ParsingContentDataCleantextIterator(ParsingContentData parsingData, ParsingDataIndex startIndex, ParsingDataIndex endIndex) {
    this.parsingData = parsingData;
    this.startIndex = startIndex;
    this.endIndex = endIndex;

    ignoreUntilLocation = 0;
    plainText = parsingData.getPlainTextContent();

    //Deciding on start and end plaintext locations. We evaluate the end index so we make sure it does not return beyond the plaintext.
    int startLocation = startIndex.getPlaintextIndex();
    int endLocation = plainText.length();

    // The end is clamped to the plaintext. Example: with length 10, an endIndex at 15 or a null
    // endIndex both give 10.
    if (endIndex != null && endIndex.getPlaintextIndex() < endLocation) {
      endLocation = endIndex.getPlaintextIndex();
    }

    this.startLocation = startLocation;
    this.endLocation = endLocation;

    // This is one before the start because hasNext increments before reading.
    plaintextLocation = this.startLocation - 1;
    lastEndLineIndex = plaintextLocation;
    nextComputed = false;
  }

  /**
   * expects a call to hasNext, but will return 0 (not relevant char to be printed, really) if no next char exists
   */
  public char peekAtNext() {
    if (!hasNext()) {
      log.debug("Trying to peek at next char when no next character exists.");
      // This returns 0 instead of throwing, and advanceEmptyChars treats 0 as "nothing left".
      return 0;
    }

    return currentChar;
  }

  /**
   * if hasNext indicates that there are more characters, we verify that and return null if no next exists
   */
  @Override
  public Character next() {
    if (!hasNext()) {
      log.error("Trying to get next char when no next character exists.");
      // This returns null instead of throwing NoSuchElementException.
      return null;
    }
    // next does not move the position. It clears the cache so the next hasNext advances, and it
    // calls hasNext itself, so it works without a preceding hasNext.
    nextComputed = false;
    return currentChar;
  }

  @Override
  public boolean hasNext() {
    // Needed in case we're calling hasNext twice or more in a row.
    if (nextComputed) {
      return hasCurrentChar;
    }

    plaintextLocation++;
    if (performanceLog.isTraceEnabled()) {
      LogMF.trace(performanceLog, "Looking for next character in plaintext at location {0}", plaintextLocation);
    }
    nextComputed = true;

    while (plaintextLocation < endLocation) {
      char ch = plainText.charAt(plaintextLocation);
      List<ContentMetaData> metaDatas = parsingData.getMetaDatasThatStartsAtLocation(plaintextLocation);

      if (!ListUtil.isEmpty(metaDatas)) {
        for (ContentMetaData metaData : metaDatas) {
          // Metadata starting at or after endIndex is skipped. At the first location, metadata
          // that starts at this plaintext position but orders before startIndex is skipped too.
          if (metaData.getStartIndex().compareTo(endIndex) < 0 &&
                  !(plaintextLocation == startLocation && metaData.getStartIndex().compareTo(startIndex) < 0)) {
            if (metaData.shouldIgnoreDataInside(parsingData, useEntireContent)) {
              int sequenceEndIndex = metaData.getEndIndex().getPlaintextIndex();
              // The ignored region only ever grows, so overlapping regions merge. Example: with
              // ignoreUntilLocation at 8, a metadata ending at 6 leaves it at 8.
              if (sequenceEndIndex > ignoreUntilLocation) {
                if (performanceLog.isTraceEnabled()) {
                  LogMF.trace(performanceLog, "Decided to ignore data between {0} and {1}, due to the following metadata {2}", plaintextLocation, sequenceEndIndex, metaData);
                }
                ignoreUntilLocation = sequenceEndIndex;
              }
            }

            if (metaData.isEndContentMarker()) {
              // The flag is sticky and is set even when the marker's data is being ignored.
              this.encounteredEndMarker = true;
            }
          }
        }
      }

      // The end of an ignoring metadata is exclusive. Example: metadata spanning 3 to 7 skips
      // characters 3 to 6, and character 7 is returned unless another metadata covers it.
      if (ignoreUntilLocation > plaintextLocation) {
        if (performanceLog.isTraceEnabled()) {
          LogMF.trace(performanceLog, "Character at location {0} is ignored. advancing to next location.", plaintextLocation);
        }
        plaintextLocation++;
      } else {
        if (performanceLog.isTraceEnabled()) {
          LogMF.trace(performanceLog, "Returning character at location {0} as part of cleantext.", plaintextLocation);
        }

        currentChar = ch;
        hasCurrentChar = true;

        if (ch == '\n') {
          // Math.max keeps this from decreasing after a backward advanceToIndex.
          lastEndLineIndex = Math.max(lastEndLineIndex, plaintextLocation);
        }

        return hasCurrentChar;
      }
    }

    hasCurrentChar = false;

    // This reports the full content length, not endLocation, even when an end index bounds the
    // iterator.
    plaintextLocation = parsingData.getPlainTextContentLength();
    lastEndLineIndex = plaintextLocation;

    return hasCurrentChar;
  }

  /**
   * Go over a string and verify if it fits the underlying parsing contentdata. Consider empty chars are equivalent.
   *
   * @return true if advanced matches the string
   */
  public boolean advanceByString(String string) {
    // A null or blank string trims to empty and is handled as empty.
    String cleanstring = StringUtils.trim(string);

    if (StringUtils.isEmpty(cleanstring)) {
      advanceEmptyChars();
      return true;  //Nothing to do here, the plaintext location does not update anyway
    }

    if (!hasNext()) {
      return false;
    }

    log.trace("Going over the string, trying to match iterator to it.");
    for (int index = 0; index < cleanstring.length(); index++) {
      char stringChar = cleanstring.charAt(index);
      // A run of empty chars in the string acts as one skip, because advanceEmptyChars consumes
      // the whole content run.
      if (EPT.isEmptyChar(stringChar)) {
        if (userDataLog.isTraceEnabled()) {
          LogMF.trace(userDataLog, "Encountered space in string at string location {0}. Advancing empty chars at parsing content location {1}.", index, plaintextLocation);
        }
        advanceEmptyChars();
      } else {
        if (!hasNext()) {
          LogMF.debug(performanceLog, "Content and string are mismatching at string location {0} and plaintext location {1} - Content ended while string still continues.",
                  index, plaintextLocation);
          if (userDataLog.isTraceEnabled()) {
            LogMF.trace(userDataLog, "Complete mismatching string is: {0}", string);
          }
          if (userDataLog.isTraceEnabled()) {
            LogMF.trace(userDataLog, "Complete mismatching content is: {0}", this.plainText);
          }

          return false;
        }

        Character contentChar = this.next();
        // Only the empty run before this content character is skipped. After advanceEmptyChars the
        // next character is non-empty.
        if (EPT.isEmptyChar(contentChar)) {
          advanceEmptyChars();
          if (!hasNext()) {
            return false;
          }

          contentChar = this.next();
        }

        // On mismatch the consumed characters are not restored. The iterator stays past the
        // mismatching character.
        if (!EPT.areEquivalent(contentChar, stringChar)) {
          if (userDataLog.isTraceEnabled()) {
            LogMF.trace(userDataLog, "Found a mismatch between string and content data. String location {0}, Char {1}. Content location {2}, char {3}.",
                    index, stringChar, plaintextLocation, contentChar);
          }

          if (userDataLog.isTraceEnabled()) {
            LogMF.trace(userDataLog, "Complete mismatching string is: {0}", string);
          }
          if (userDataLog.isTraceEnabled()) {
            LogMF.trace(userDataLog, "Complete mismatching content is: {0}", this.plainText);
          }

          LogMF.debug(performanceLog, "Content and string are mismatching at string location {0} and plaintext location {1}.",
                  index, plaintextLocation);
          return false;
        }

        if (userDataLog.isTraceEnabled()) {
          LogMF.trace(userDataLog, "Content and character at string location {0}, content location {1} are matching.", index, plaintextLocation);
        }
      }
    }

    // This prepares the next character so getPlaintextLocation points at it.
    hasNext();  //Prepare the next character.

    //If we reached here, content and string are matching so far.
    return true;
  }

  /**
   * Advance the iterator location to the next non-empty char location.
   */
  public void advanceEmptyChars() {
    performanceLog.trace("Advancing the iterator to the next non-empty char location.");
    if (!hasNext()) {
      return;
    }

    char ch = peekAtNext();
    // A content character of value 0 cannot be told apart from "no character" and stops the
    // skipping.
    if (ch != 0) {
      while (EPT.isEmptyChar(ch)) {
        this.next();
        if (!hasNext()) {
          return;
        }

        ch = peekAtNext();
      }
    }
  }

  /**
   * Moves the iterator so that its next character is at the given index (or the first one after it that is not ignored).
   * If index is not given, we move to the end of the parsingData.
   */
  public boolean advanceToIndex(ParsingDataIndex newIndex) {
    nextComputed = false;
    if (newIndex == null) {
      // This is set to endLocation so the following hasNext reports nothing left.
      plaintextLocation = endLocation;
    } else {
      // This is one before the target because hasNext increments first. ignoreUntilLocation is
      // kept, so moving back inside an already ignored region still skips it.
      plaintextLocation = newIndex.getPlaintextIndex() - 1;
    }

    // The clamp to -1 makes the first hasNext read location 0.
    if (plaintextLocation < -1) {
      LogMF.warn(log, "Trying to set index to location {0}", newIndex);
      plaintextLocation = -1;
    }

    return hasNext();
  }

  /* Get the current position of the iterator inside the plaintext. */
  public int getPlaintextLocation() {
    return plaintextLocation;
  }

  /**
   * We don't support removal in this iterator, because it isn't clear what does this mean, really.
   */
  @Override
  public void remove() {
  }

  /**
   * Change the way iterator treats EPT markers - should we ignore them, or treat them as normal's data.
   */
  public void setUseEntireContent(boolean useEPTMarkers) {
    this.useEntireContent = useEPTMarkers;
  }

  /**
   * Walks both contents in step, skipping empty chars and comparing equivalent characters.
   * Comparable metadata is allowed to match whole spans. It stops at the first mismatch or when
   * either content ends, and returns the matches collected.
   */
  public static List<IContentDataMatchingObject> advanceIteratorsTogether(ParsingContentDataCleantextIterator content1Iterator, ParsingContentDataCleantextIterator content2Iterator) {

    // Starting at -1 makes the first scan include metadata from location 0, before any skipped
    // leading empty chars.
    int oldPlaintextIndexContent1 = -1;
    int oldPlaintextIndexContent2 = -1;
    content1Iterator.advanceEmptyChars();
    content2Iterator.advanceEmptyChars();

    // The baseline (0, 0) is replaced by updateLastIndices on the first match. It is only read
    // when a match was found.
    ParsingDataIndex startIndex = ParsingDataIndexFactory.getParsingDataIndex(0, 0);
    List<IContentDataMatchingObject> contentDataMatchingObjects = new ArrayList<IContentDataMatchingObject>();
    while (content1Iterator.hasNext() && content2Iterator.hasNext()) {
      char charAtContent1 = content1Iterator.peekAtNext();
      char charAtContent2 = content2Iterator.peekAtNext();

      int newPlaintextIndexContent1 = content1Iterator.getPlaintextLocation();
      int newPlaintextIndexContent2 = content2Iterator.getPlaintextLocation();

      /*
       * Collect the special comparators found on each content since the last locations, and ask each of them
       * whether it can match the other content.
       */
      List<IContentDataMatchingObject> foundMatches = findMatchesAtIterators(content1Iterator, content2Iterator, oldPlaintextIndexContent1, oldPlaintextIndexContent2, startIndex, contentDataMatchingObjects, newPlaintextIndexContent1, newPlaintextIndexContent2);
      if (!ListUtil.isEmpty(foundMatches)) {
        //Handled in findMatchesAtIterators - no need to handle it here too.
      } else {  //No special matches - compare the characters themselves.
        if (EPT.areEquivalent(charAtContent1, charAtContent2)) {    //Characters match, advance both iterators.
          content1Iterator.next();
          content2Iterator.next();

          content1Iterator.advanceEmptyChars();
          content2Iterator.advanceEmptyChars();
        } else {
          LogMF.debug(performanceLog, "Content of compared messages is mismatching at locations {0}, {1}, with characters {2}, {3}", newPlaintextIndexContent1, newPlaintextIndexContent2, charAtContent1, charAtContent2);
          // The matches found so far are returned, and both iterators are left at the mismatching
          // characters.
          return contentDataMatchingObjects;
        }
      }

      oldPlaintextIndexContent1 = newPlaintextIndexContent1;
      oldPlaintextIndexContent2 = newPlaintextIndexContent2;
    }

    //At least one of the iterators has exhausted its content; look for special matches at the remaining locations.
    content1Iterator.peekAtNext();
    content2Iterator.peekAtNext();

    int newPlaintextIndexContent1 = content1Iterator.getPlaintextLocation();
    int newPlaintextIndexContent2 = content2Iterator.getPlaintextLocation();

    findMatchesAtIterators(content1Iterator, content2Iterator, oldPlaintextIndexContent1, oldPlaintextIndexContent2, startIndex, contentDataMatchingObjects, newPlaintextIndexContent1, newPlaintextIndexContent2);
    return contentDataMatchingObjects;
  }

  /**
   * Collects comparable metadata starting in (old, new] on each side and tries to match them. On
   * success it appends the matches and moves both iterators past them.
   */
  private static List<IContentDataMatchingObject> findMatchesAtIterators(ParsingContentDataCleantextIterator content1Iterator, ParsingContentDataCleantextIterator content2Iterator, int oldPlaintextIndexContent1, int oldPlaintextIndexContent2, ParsingDataIndex startIndex, List<IContentDataMatchingObject> contentDataMatchingObjects, int newPlaintextIndexContent1, int newPlaintextIndexContent2) {
    List<ContentMetaData> specialComparatorsAtContent1 = collectSpecialComparators(content1Iterator, oldPlaintextIndexContent1, newPlaintextIndexContent1);
    List<ContentMetaData> specialComparatorsAtContent2 = collectSpecialComparators(content2Iterator, oldPlaintextIndexContent2, newPlaintextIndexContent2);

    Pair<ParsingDataIndex, ParsingDataIndex> indicesAfterComparisonForContent = new Pair<ParsingDataIndex, ParsingDataIndex>(startIndex, startIndex);  //This would be modified, if any match is successfully made.
    List<IContentDataMatchingObject> foundMatches = findMatches(specialComparatorsAtContent1, specialComparatorsAtContent2, content1Iterator.parsingData, content2Iterator.parsingData, newPlaintextIndexContent1, newPlaintextIndexContent2, indicesAfterComparisonForContent);
    if (!ListUtil.isEmpty(foundMatches)) {
      contentDataMatchingObjects.addAll(foundMatches);

      LogMF.debug(performanceLog, "Found a special comparison object at indices {0}, {1}. New indices after comparison are {2}, {3}", newPlaintextIndexContent1, newPlaintextIndexContent2,
              indicesAfterComparisonForContent.first, indicesAfterComparisonForContent.second);
      // Both iterators jump past the furthest span covered by any match, which is why
      // updateLastIndices keeps the maximum.
      content1Iterator.advanceToIndex(indicesAfterComparisonForContent.first);
      content2Iterator.advanceToIndex(indicesAfterComparisonForContent.second);

      content1Iterator.advanceEmptyChars();
      content2Iterator.advanceEmptyChars();
    }
    return foundMatches;
  }

  /**
   * Round one tries each left comparator against right metadata, then against right content. Round
   * two does the same for the remaining right ones against the unmatched left ones. Round three
   * pairs by order.
   */
  private static List<IContentDataMatchingObject> findMatches(List<ContentMetaData> comparatorsToCompare, List<ContentMetaData> comperatorsToCompareAgainst, ParsingContentData originalParsingContentData, ParsingContentData parsingContentDataToCompareTo, int plaintextIndexOnOriginalParsingContentData, int plaintextIndexOnMatchingParsingContentData, Pair<ParsingDataIndex, ParsingDataIndex> resultLastIndicesOfMatchFound) {
    if (ListUtil.isEmpty(comparatorsToCompare) && ListUtil.isEmpty(comperatorsToCompareAgainst)) {
      return Collections.emptyList();
    }

    List<ContentMetaData> contentMetadatasWithoutMatches = new ArrayList<ContentMetaData>();
    List<IContentDataMatchingObject> foundMatches = new ArrayList<IContentDataMatchingObject>();

    //First round - compare between pairs of content metadata. Compare each one on the _left hand side_ vs. each one on the _right hand side_
    log.trace("Found comparators to compare");
    if (comparatorsToCompare != null) {
      for (ContentMetaData contentMetaData : comparatorsToCompare) {
        IContentMetaDataComparable contentMetaDataComparable = (IContentMetaDataComparable) contentMetaData;
        contentMetaDataComparable.resetMatcher();

        IContentDataMatchingObject match = contentMetaDataComparable.canFindMatchInMetadatas(originalParsingContentData.getCurrentMessageId(), originalParsingContentData,
                parsingContentDataToCompareTo.getCurrentMessageId(), comperatorsToCompareAgainst);

        if (match != null) {
          performanceLog.debug("Found a match when comparing comparers.");
          updateLastIndices(resultLastIndicesOfMatchFound, contentMetaDataComparable, false);
          foundMatches.add(match);

          // A right-hand metadata can be used by at most one left-hand comparator. This removal
          // also keeps matched ones out of the second round. It modifies the list from
          // collectSpecialComparators.
          comperatorsToCompareAgainst.remove(match.getContentMetadataForMessage(parsingContentDataToCompareTo.getCurrentMessageId()));  //No need for anymore, already used.
        } else {
          //No match among the metadatas - try the content itself.
          match = contentMetaDataComparable.canFindMatchInContent(originalParsingContentData.getCurrentMessageId(), originalParsingContentData,
                  parsingContentDataToCompareTo.getCurrentMessageId(), parsingContentDataToCompareTo, plaintextIndexOnMatchingParsingContentData);
          if (match != null) {
            LogMF.debug(performanceLog, "Found a match when comparing comparer to text at index {0} in matching PCD", plaintextIndexOnMatchingParsingContentData);
            updateLastIndices(resultLastIndicesOfMatchFound, contentMetaDataComparable, false);
            foundMatches.add(match);
          } else {  //No match at all - keep it for the second round.
            contentMetadatasWithoutMatches.add(contentMetaData);
          }
        }
      }
    }

    if (ListUtil.isEmpty(comperatorsToCompareAgainst) && ListUtil.isEmpty(contentMetadatasWithoutMatches)) {   //Nothing is left unmatched. No reason to continue.
      return foundMatches;
    }

    if (comperatorsToCompareAgainst != null) {
      for (ContentMetaData contentMetaData : comperatorsToCompareAgainst) {
        IContentMetaDataComparable contentMetaDataComparable = (IContentMetaDataComparable) contentMetaData;
        contentMetaDataComparable.resetMatcher(); //Enforce resets, even when restarts will be done later.

        IContentDataMatchingObject match = contentMetaDataComparable.canFindMatchInMetadatas(parsingContentDataToCompareTo.getCurrentMessageId(), parsingContentDataToCompareTo,
                originalParsingContentData.getCurrentMessageId(), contentMetadatasWithoutMatches);
        if (match != null) {
          performanceLog.debug("Found a match when comparing comparers.");
          // The comparator belongs to the second content, so its pair is reversed to keep first
          // meaning the original content.
          updateLastIndices(resultLastIndicesOfMatchFound, contentMetaDataComparable, true);
          foundMatches.add(match);
          contentMetadatasWithoutMatches.remove(match.getContentMetadataForMessage(originalParsingContentData.getCurrentMessageId()));  //No need for anymore, already used.
        } else {  //If we didn't find a match at metadatas to compare, try to find one with the content.
          match = contentMetaDataComparable.canFindMatchInContent(parsingContentDataToCompareTo.getCurrentMessageId(), parsingContentDataToCompareTo,
                  originalParsingContentData.getCurrentMessageId(), originalParsingContentData, plaintextIndexOnOriginalParsingContentData);

          if (match != null) {
            LogMF.debug(performanceLog, "Found a match when comparing comparer to text at index {0}", plaintextIndexOnOriginalParsingContentData);
            updateLastIndices(resultLastIndicesOfMatchFound, contentMetaDataComparable, true);
            foundMatches.add(match);
          }
        }
      }
    }

    if (!ListUtil.isEmpty(contentMetadatasWithoutMatches)) {  //Some comparators were left without a match.
      // Ordered pairing is only tried when nothing matched at all. In that case no removals
      // happened, so both sizes are still the original ones. Example: two unmatched comparators on
      // each side pair 0 with 0 and 1 with 1.
      if (foundMatches.isEmpty() && comparatorsToCompare != null && comperatorsToCompareAgainst != null &&
              comparatorsToCompare.size() == comperatorsToCompareAgainst.size()) {  //If some matches were found, this is really a wrong scenario already.
        //If we have the same number of special character elements, pair them up by their order.
        for (int i = 0; i < comparatorsToCompare.size(); i++) {
          IContentMetaDataComparable comparator = (IContentMetaDataComparable) comparatorsToCompare.get(i);
          ContentMetaData comperatorToCompareAgainst = comperatorsToCompareAgainst.get(i);

          IContentDataMatchingObject match = comparator.generateMatchWithMetadata(originalParsingContentData.getCurrentMessageId(), parsingContentDataToCompareTo.getCurrentMessageId(), comperatorToCompareAgainst);
          if (match != null) {
            updateLastIndices(resultLastIndicesOfMatchFound, comparator, false);
            foundMatches.add(match);
          }
        }
      } else {
        // Any unmatched left-hand comparator that cannot be paired by order discards every match
        // from this call, including those found in the earlier rounds. The caller then falls back
        // to comparing characters and leaves the iterators where they are.
        return Collections.emptyList(); //revert
      }
    }

    return foundMatches;
  }

  /**
   * Stores in the pair the larger of itself and the comparator's post-comparison indices.
   */
  private static void updateLastIndices(Pair<ParsingDataIndex, ParsingDataIndex> indicesAfterComparisonForContent, IContentMetaDataComparable contentMetaDataComparable, boolean isReversePair) {
    Pair<ParsingDataIndex, ParsingDataIndex> newIndicesAfterComparison = contentMetaDataComparable.getIndicesAfterComparison();
    if (isReversePair) {
      newIndicesAfterComparison = newIndicesAfterComparison.reversePair();
    }

    // The pair is ordered by first, then second, and only a larger pair replaces the stored one.
    // Example: with (5, 7) stored, (5, 9) replaces it but (4, 20) does not.
    int compareResult = ParsingDataIndex.compare(newIndicesAfterComparison.first, indicesAfterComparisonForContent.first);
    if (compareResult < 0) {
      return;
    }

    if (compareResult == 0) {
      compareResult = ParsingDataIndex.compare(newIndicesAfterComparison.second, indicesAfterComparisonForContent.second);
    }

    if (compareResult > 0) {    //If its 0 in both cases, the new match is a complete copy of the previous one.
      indicesAfterComparisonForContent.first = newIndicesAfterComparison.first;
      indicesAfterComparisonForContent.second = newIndicesAfterComparison.second;
    }
  }

  private static List<ContentMetaData> collectSpecialComparators(ParsingContentDataCleantextIterator content1Iterator, int oldPlaintextIndexContent1, int newPlaintextIndexContent1) {
    List<ContentMetaData> specialComparatorsAtContent = null;
    // This scans the half-open range (old, new], so each location is visited once across rounds.
    for (int index1 = oldPlaintextIndexContent1 + 1; index1 <= newPlaintextIndexContent1; index1++) {
      List<ContentMetaData> contentMetaDatasAtLocation= content1Iterator.parsingData.getMetaDatasThatStartsAtLocation(index1);
      if (!ListUtil.isEmpty(contentMetaDatasAtLocation)) {
        for (ContentMetaData contentMetaData : contentMetaDatasAtLocation) {
          // The casts in findMatches rely on this filter.
          if (contentMetaData instanceof IContentMetaDataComparable) {  //Only comparable metadata counts as a special comparator
            if (specialComparatorsAtContent == null) {
              specialComparatorsAtContent = new ArrayList<ContentMetaData>();
            }
            specialComparatorsAtContent.add(contentMetaData);
          }
        }
      }
    }

    // This returns null, not an empty list, when nothing is found. findMatches accepts null.
    return specialComparatorsAtContent;
  }

  public boolean encounteredContentEndMarker ()
  {
    return this.encounteredEndMarker;
  }

  public int getLastEndLineIndex() {
    return lastEndLineIndex;
  }
}
