package com.valvoza.commons.formats.contentData.metaData.ContentMetaDataComparators;

import com.valvoza.commons.formats.contentData.IContentDataMatchingObject;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingContentDataCleantextIterator;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.ParsingDataIndexFactory;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.formats.contentData.metaData.HtmlMetaData;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.Pair;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * A special comparator for images. Compares with other image comparators by SRC or ALT, and with other text by the
 * image's SRC.
 */
public class HtmlImgMetaDataComparator extends ContentMetaData implements IContentMetaDataComparable {

  private static final long  serialVersionUID          = 6750045533921252774L;
  private static final Logger _log                      = Logger.getLogger(HtmlImgMetaDataComparator.class);
  /**
   * Shared by all instances. extractSrcAndAltFromMetadata resets it before each use, so input from
   * an earlier tag is dropped.
   */
  private static Parser      _htmlParser                = new Parser();
  private static final String CID_PREFIX                = "cid:";
  private static final String SRC_NAME_SEPERATOR        = "@";
  private static final String SRC_ATTRIBUTE_NAME        = "SRC";
  private static final String ALT_ATTRIBUTE_NAME        = "ALT";

  private String              _shortenedSrc;
  private String              _src;
  private String              _alt;

  private final HtmlMetaData  _originalMetaData;

  // Note that this is defined after a 'match' found in text. See getIndicesAfterComparison()
  // Don't copy, and mark as not serializable
  private transient ParsingDataIndex _possibleEndIndex;

  /**
   * @return the _src
   */
  public String getImageSrc() {
    return this._src;
  }

  /**
   * @return the _alt
   */
  private String getImageAlt() {
    return this._alt;
  }

  public HtmlMetaData getOriginalMetaData() {
    return this._originalMetaData;
  }

  public HtmlImgMetaDataComparator(final ParsingDataIndex startIndex, final ParsingDataIndex endIndex,
      final ContentMetaData contentMetaData) throws ParserException {
    super(startIndex, endIndex);

    // Checked before any field is set; any other metadata type is rejected with
    // ClassCastException.
    if ((contentMetaData instanceof HtmlMetaData) == false) {
      throw new ClassCastException("Url metadata comparator must receive html metadata.");
    }
    this._originalMetaData = (HtmlMetaData) contentMetaData;
    // The tag text is parsed here, so a ParserException aborts construction.
    extractSrcAndAltFromMetadata();

  }

  /**
   * Extracts the SRC and ALT variables from the html tag
   * 
   * @throws ParserException
   */
  private void extractSrcAndAltFromMetadata() throws ParserException {
    HtmlImgMetaDataComparator._htmlParser.reset();
    HtmlImgMetaDataComparator._htmlParser.setInputHTML(this._originalMetaData.getTagText());
    final NodeList imagesTags = HtmlImgMetaDataComparator._htmlParser
        .parse(new NodeClassFilter(ImageTag.class));

    // Exactly one img tag is required. With none or several, SRC, shortened SRC and ALT all stay
    // null, so matching against other metadata by SRC or ALT never succeeds.
    if (imagesTags.size() != 1) {
      _log.error("failed to extract image from html tag. Not comparing as image.");
      return;
    }
    final ImageTag imageTag = (ImageTag) imagesTags.elementAt(0);
    this._src = imageTag.getAttribute(HtmlImgMetaDataComparator.SRC_ATTRIBUTE_NAME);
    // Example: "cid:part1@host" gives "part1", while "pic.png" stays "pic.png".
    this._shortenedSrc = getShortenedSrc(this._src);
    this._alt = imageTag.getAttribute(HtmlImgMetaDataComparator.ALT_ATTRIBUTE_NAME);
  }

  /**
   * Given a random src, gives the src - with standartized CID prefix removed, and with the address removed if exists.
   * Basically, from a full SRC, return exactly the "shortened src" string of a match.
   */
  private String getShortenedSrc(final String src) {
    if (StringUtils.isEmpty(src)) {
      return null;
    }

    String shortenedSrc = src;
    // The prefix test is case-sensitive, so "CID:" is kept.
    if (shortenedSrc.startsWith(HtmlImgMetaDataComparator.CID_PREFIX)) {
      shortenedSrc = StringUtils.substring(src, HtmlImgMetaDataComparator.CID_PREFIX.length());
    }
    // If there is no "@", the whole remaining string is kept.
    return StringUtils.substringBefore(shortenedSrc, HtmlImgMetaDataComparator.SRC_NAME_SEPERATOR);

  }

  @Override
  public IContentDataMatchingObject generateMatchWithMetadata(final Integer originalMessageId, final Integer matchingMessageId,
      final ContentMetaData specialComparatorAtOtherContent) {
    // Only another image comparator can be forced into a match; any other type yields null.
    if ((specialComparatorAtOtherContent instanceof HtmlImgMetaDataComparator) == false) {
      return null;
    }
    final HtmlImgMetaDataComparator otherComparator = (HtmlImgMetaDataComparator) specialComparatorAtOtherContent;    
    if (_log.isDebugEnabled()) {
      LogMF.debug(_log, "Force match for HtmlImgMetaData with src tags: {0}  and {1}", this._src, otherComparator.getImageSrc());
    }
    // Define the new possible end index by the available match detection
    // Reminder: this is just a 'possible' end, since that between assigning that and going back
    // to reset the index of the other comparator, this same object may yield a different
    // possible end index (be aligned not with the same other object).
    this._possibleEndIndex = otherComparator.getEndIndex();
    return new ImageComparerContentDataMatchingObject(originalMessageId, this, matchingMessageId, otherComparator);

  }

 

  @Override
  public IContentDataMatchingObject canFindMatchInMetadatas(final Integer originalMessageId, final ParsingContentData originalParsingData,
      final Integer matchingMessageId, final List<ContentMetaData> specialComparatorsAtOtherContent) {
    if (ListUtil.isEmpty(specialComparatorsAtOtherContent) == true) {
      return null;
    }

    
    // Candidates are tried in list order and the first hit is returned. For each candidate SRC is
    // tried before ALT, so an earlier candidate matching by ALT wins over a later one matching by
    // SRC.
    for (final ContentMetaData contentMetaData : specialComparatorsAtOtherContent) {
      if ((contentMetaData instanceof HtmlImgMetaDataComparator) == false) {
        continue;
      }
      final HtmlImgMetaDataComparator otherComparator = (HtmlImgMetaDataComparator) contentMetaData;
      final String otherSrc = otherComparator.getImageSrc();
      final String otherAlt = otherComparator.getImageAlt();
      // An empty SRC never matches, not even another empty one. SRC and ALT are compared
      // case-sensitively.
      if (StringUtils.isEmpty(this._src) == false) {
        if (this._src.equals(otherSrc)) {
          // Define the new possible end index by the available match detection
          // Reminder: this is just a 'possible' end, since that between assigning that and going back
          // to reset the index of the other comparator, this same object may yield a different
          // possible end index (be aligned not with the same other object).
          this._possibleEndIndex = otherComparator.getEndIndex();
          return new ImageComparerContentDataMatchingObject(originalMessageId, this, matchingMessageId, otherComparator);
        }
      }
      if (StringUtils.isEmpty(this._alt) == false) {
        if (this._alt.equals(otherAlt)) {
          // Define the new possible end index by the available match detection
          // Reminder: this is just a 'possible' end, since that between assigning that and going back
          // to reset the index of the other comparator, this same object may yield a different
          // possible end index (be aligned not with the same other object).
          this._possibleEndIndex = otherComparator.getEndIndex();
          return new ImageComparerContentDataMatchingObject(originalMessageId, this, matchingMessageId, otherComparator);
        }
      }
    }
    return null;
  }

  @Override
  public IContentDataMatchingObject canFindMatchInContent(final Integer originalMessageId, final ParsingContentData originalParsingData,
      final Integer matchingMessageId, final ParsingContentData otherParsingData, final int locationInPlaintext) {
    // Looks for the image's SRC in the other text, starting at the given location.
    ParsingDataIndex startIndex;
    // A negative location means the search starts at the beginning of the other side's current
    // message.
    if (locationInPlaintext < 0) {
      startIndex = otherParsingData.getCurrentMessageStartIndex();
    } else {
      startIndex = ParsingDataIndexFactory.getParsingDataIndex(locationInPlaintext, 0);
    }

    final ParsingContentDataCleantextIterator otherText = otherParsingData.getCleanTextIterator();
    otherText.advanceToIndex(startIndex);
    // Leading whitespace is skipped. If nothing remains, there is nothing to match.
    otherText.advanceEmptyChars();
    if (otherText.hasNext() == false) {
      return null;
    }

    // First, try to find the shortened SRC between '<' and '>'.
    final Boolean patternChecked = checkForPattern(otherText, '<', this._shortenedSrc, '>');
    if (patternChecked != null) {
      if (patternChecked) {
        return new ImageComparerContentDataMatchingObject(originalMessageId, this, matchingMessageId, this._shortenedSrc);
      }
      return null;
    }

    // If still here, try to search the full SRC in between [ and ]
    if (Boolean.TRUE.equals(checkForPattern(otherText, '[', this._src, ']'))) {
      return new ImageComparerContentDataMatchingObject(originalMessageId, this, matchingMessageId, this._src);
    }
    // Note - nothing else was tried.
    return null;

  }

  /**
   * Will check for the given pattern: seperator, whiteSpaces, content, whiteSpaces, endSeperator.
   * If found, will move the iterator past endSeperator, and return true.
   * 
   * @param otherText
   * @param seperator
   * @param content
   * @param endSeperator
   * @return Returns true if the pattern has been captured; false if the pattern has not been captured; null if the
   *         pattern or its beginning has not been captured (meaning - no need to try to search that content).
   */
  private Boolean checkForPattern(final ParsingContentDataCleantextIterator otherText, final char seperator, final String content,
      final char endSeperator) {

    // Peeking does not consume, so a null result leaves the iterator unmoved. Once the separator
    // is taken, a false result leaves it part-way through the pattern.
    if (otherText.peekAtNext() != seperator) {
      return null;
    }
    otherText.next();
    // Whitespace is allowed after the opening separator and again before the closing one.
    otherText.advanceEmptyChars();
    if (otherText.advanceByString(content) == false) {
      return false;
    }
    otherText.advanceEmptyChars();
    if (otherText.hasNext() == false) {
      return false;
    }
    if (otherText.next() != endSeperator) {
      return false;
    }

    _log.trace("Found shortened src in other text (by content).");

    otherText.hasNext(); // Called before reading the current plain-text location.
    // The possible end for the other side is the plain-text position just after the closing
    // separator.
    this._possibleEndIndex = ParsingDataIndexFactory.getParsingDataIndex(otherText.getPlaintextLocation(), null);

    return true;
  }

  @Override
  public Pair<ParsingDataIndex, ParsingDataIndex> getIndicesAfterComparison() {
    // The current side ends where the original HTML tag ends, not at this comparator's own end
    // index.
    final ParsingDataIndex endIndexForCurrent = this._originalMetaData.getEndIndex();
    // See note about defining the possible end index as member of this class. this may have been changed
    // more than once before the comparator of this object chooses to be aligned by that index.
    final ParsingDataIndex endIndexForOther = this._possibleEndIndex;
    return new Pair<ParsingDataIndex, ParsingDataIndex>(endIndexForCurrent,
        endIndexForOther);
  }

  @Override
  public void resetMatcher() {
    this._possibleEndIndex = null;
  }

  @Override
  public boolean shouldIgnoreDataInside(final ParsingContentData parsingData, final boolean useEntireContent) {
    return false;
  }

  @Override
  public boolean shouldBeCopied() {
    return true;
  }

  @Override
  public boolean keepDirectReference() {
    return true;
  }

  @Override
  public String getDirectReferenceKey() {
    // Class.toString() yields "class " plus the full class name, so every image comparator shares
    // one key.
    return HtmlImgMetaDataComparator.class.toString();
  }

  @Override
  public ContentMetaData getCopyWithOffset(final int offset, final ParsingContentData containerOfCopy) {

    try {
      // New start and end indices, with offset:
      return new HtmlImgMetaDataComparator(ParsingDataIndex.getCopyWithOffset(this._startIndex, offset),
          ParsingDataIndex.getCopyWithOffset(this._endIndex, offset), this._originalMetaData.getCopyWithOffset(offset, containerOfCopy));
    } catch (final ParserException exception) {
      _log.error("caught exception: ", exception);
      return null;
    }
  }

  @Override
  public String toString() {
    return "HtmlImgMetaDataComparator [_originalMetaData=" + this._originalMetaData + "]";
  }

}
