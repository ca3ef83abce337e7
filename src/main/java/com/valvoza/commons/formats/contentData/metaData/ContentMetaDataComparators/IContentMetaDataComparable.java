package com.valvoza.commons.formats.contentData.metaData.ContentMetaDataComparators;

import com.valvoza.commons.formats.contentData.IContentDataMatchingObject;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.utils.Pair;

import java.util.List;

/**
 * Interface for "Special matching metadata", that is metadata that can handle applying custom matcher logic between
 * them (i.e. a Url matcher in text may try to match itself with other urls, and with HTML urls). Specific
 * comparator metadata must implement this interface.
 */
public interface IContentMetaDataComparable {

  /**
   * The implementations here treat a negative location as the start of the other side's current
   * message and return null when nothing matches. A call may record a possible end index that is
   * read later through getIndicesAfterComparison().
   */
  IContentDataMatchingObject canFindMatchInContent(Integer originalMessageId, ParsingContentData originalParsingData, Integer matchingMessageId,
      ParsingContentData otherParsingData, int locationInPlaintext);

  /**
   * Returns the first candidate that matches, or null. The implementations here skip entries of
   * other comparator types.
   */
  IContentDataMatchingObject canFindMatchInMetadatas(Integer originalMessageId, ParsingContentData originalParsingData, Integer matchingMessageId,
      List<ContentMetaData> specialComparatorsAtOtherContent);
  
  /**
   * Try to generate a match with a given metadata.
   */
  IContentDataMatchingObject generateMatchWithMetadata(Integer originalMessageId, Integer matchingMessageId, ContentMetaData specialComparatorAtOtherContent);

  /**
   * After a search was made and possible match was found, in order to define next start indices for searching.
   * Note - these are "possible" indices and must be re-set to null after each run (where resetMatcher() is called
   * before).
   */
  Pair<ParsingDataIndex, ParsingDataIndex> getIndicesAfterComparison();

  /**
   * Before running on other content, needs to be reset.
   */
  void resetMatcher();
}
