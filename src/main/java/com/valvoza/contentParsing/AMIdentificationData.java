package com.valvoza.contentParsing;

import com.valvoza.commons.formats.contentData.ParsingDataIndex;

/**
 * A header found in a message's content: where it starts and ends, and what it says about the new
 * message that follows it. All three may be null (the remaining message, with no header).
 */
public class AMIdentificationData {

  /**
   * The header start, which is the end of the current message.
   */
  public final ParsingDataIndex headerStart;

  /**
   * The metadata of the new message, or null.
   */
  public final NewAMMetaData metaData;

  /**
   * The header end, which is the start of the new message. Null means the end of the content.
   */
  public final ParsingDataIndex headerEnd;

  public AMIdentificationData(ParsingDataIndex headerStart, ParsingDataIndex headerEnd, NewAMMetaData metaData) {
    this.headerStart = headerStart;
    this.metaData = metaData;
    this.headerEnd = headerEnd;
  }

  /**
   * True when the candidate is a better header than the best so far: there is no best yet, or the
   * candidate is longer (it starts earlier, or starts at the same place and ends later).
   */
  public static boolean compareByLocation(AMIdentificationData candidate, AMIdentificationData best) {
    if (best == null) {
      return true;
    }
    int startComparison = ParsingDataIndex.compare(candidate.headerStart, best.headerStart);
    if (startComparison != 0) {
      return startComparison < 0;
    }
    return ParsingDataIndex.compare(candidate.headerEnd, best.headerEnd) > 0;
  }

  @Override
  public String toString() {
    return "AMIdentificationData [headerStart=" + headerStart + ", headerEnd=" + headerEnd + ", metaData=" + metaData + "]";
  }
}
