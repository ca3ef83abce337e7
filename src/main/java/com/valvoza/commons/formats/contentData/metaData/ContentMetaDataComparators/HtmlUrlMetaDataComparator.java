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

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * A special comparator for URLs. Compares with other URL comparators by address or link text, and with other text by
 * the link text.
 */
public class HtmlUrlMetaDataComparator extends ContentMetaData implements IContentMetaDataComparable, Serializable {

  private static final long  serialVersionUID   = 6750045533921252774L;
  private static final Logger _log               = Logger.getLogger(HtmlUrlMetaDataComparator.class);
  private static Parser      _htmlParser         = new Parser();

  private String              _url;
  private String              _linkText;

  private final HtmlMetaData  _originalMetaData;

  // Note that this is defined after a 'match' found in text. See getIndicesAfterComparison()
  // Don't copy, and mark as not serializable
  private transient ParsingDataIndex _possibleEndIndex;

  /**
   * @return the _url
   */
  private String getUrl() {
    return this._url;
  }
  
  /**
   * @return the _linkText
   */
  private String getLinkText() {
    return this._linkText;
  }

  public HtmlMetaData getOriginalMetaData() {
    return this._originalMetaData;
  }

  public HtmlUrlMetaDataComparator(final ParsingDataIndex startIndex, final ParsingDataIndex endIndex,
      final ContentMetaData contentMetaData) throws ParserException {
    // Without link text, it is read from the original parsing data on the first match attempt.
    this(startIndex, endIndex, contentMetaData, null);
  }
 /**
  * Constructor with initial link text
  * @param startIndex
  * @param endIndex
  * @param contentMetaData
  * @param linkText
  * @throws ParserException
  */
  public HtmlUrlMetaDataComparator(final ParsingDataIndex startIndex, final ParsingDataIndex endIndex,
      final ContentMetaData contentMetaData, final String linkText) throws ParserException {
    super(startIndex, endIndex);

    // Checked before any field is set; any other metadata type is rejected with
    // ClassCastException.
    if ((contentMetaData instanceof HtmlMetaData) == false) {
      throw new ClassCastException("Url metadata comparator must receive html metadata.");
    }
    this._originalMetaData = (HtmlMetaData) contentMetaData;
    // The tag text is parsed here, so a ParserException aborts construction.
    extractAddressFromNode();
    this._linkText = linkText;

  }

  /**
   * Extracts the link address from the html tag
   * 
   * @throws ParserException
   */
  private void extractAddressFromNode() throws ParserException {
    HtmlUrlMetaDataComparator._htmlParser.reset();
    HtmlUrlMetaDataComparator._htmlParser.setInputHTML(this._originalMetaData.getTagText());
    final NodeList linkTags = HtmlUrlMetaDataComparator._htmlParser
        .parse(new NodeClassFilter(LinkTag.class));

    // Exactly one link tag is required. Otherwise the address stays null and only the link text
    // can match.
    if (linkTags.size() != 1) {
      _log.error("failed to extract link from html tag. Not comparing as link.");
      return;
    }
    final LinkTag linkNode = (LinkTag) linkTags.elementAt(0);
    this._url = linkNode.getLink();

  }


  @Override
  public IContentDataMatchingObject canFindMatchInMetadatas(final Integer origMessageId, final ParsingContentData originalParsingData,
      final Integer otherMessageId, final List<ContentMetaData> specialComparatorsAtOtherContent) {
    if (ListUtil.isEmpty(specialComparatorsAtOtherContent) == true) {
      return null;
    }
    
    // Cache the link text if not yet cached
    if(_linkText==null){
      _linkText = getLinkTextFromData(originalParsingData);
    }

    // Candidates are tried in list order and the first hit is returned. For each candidate the
    // address is tried before the link text.
    for (final ContentMetaData contentMetaData : specialComparatorsAtOtherContent) {
      if ((contentMetaData instanceof HtmlUrlMetaDataComparator) == false) {
        continue;
      }
      final HtmlUrlMetaDataComparator otherComparator = (HtmlUrlMetaDataComparator) contentMetaData;
      final String otherUrl = otherComparator.getUrl();
      final String otherText = otherComparator.getLinkText();
      if (StringUtils.isEmpty(this._url) == false) {
        // Addresses are compared ignoring case.
        if (StringUtils.lowerCase(this._url).equals(StringUtils.lowerCase(otherUrl))) {
          // Define the new possible end index by the available match detection
          // Reminder: this is just a 'possible' end, since that between assigning that and going back
          // to reset the index of the other comparator, this same object may yield a different
          // possible end index (be aligned not with the same other object).
          this._possibleEndIndex = otherComparator.getEndIndex();
          // Unlike images, a URL match carries nothing beyond the paired metadata.
          return new ContentDataEmptyMatchingObject(origMessageId, this, otherMessageId, otherComparator);
        }
      }
      
      // In addition to the case above, also compare the link texts (ignoring case). If they're equal - match them.
      if (StringUtils.isEmpty(this._linkText) == false) {

        if (StringUtils.lowerCase(this._linkText).equals(StringUtils.lowerCase(otherText))) {
          // Define the new possible end index by the available match detection
          // Reminder: this is just a 'possible' end, since that between assigning that and going back
          // to reset the index of the other comparator, this same object may yield a different
          // possible end index (be aligned not with the same other object).
          this._possibleEndIndex = otherComparator.getEndIndex();
          return new ContentDataEmptyMatchingObject(origMessageId, this, otherMessageId, otherComparator);
        }
      }
      
    }
    return null;
  }
  
  /**
   * Get the link text from this piece of data given the original parsing content data
   * @param parsingData
   * @return
   */
  private String getLinkTextFromData(ParsingContentData parsingData) {
    // The link text is the clean plain text that this comparator spans in its own message.
    return parsingData.getCleanPlainText(this._startIndex, this._endIndex).toString();
  }

  @Override
  public IContentDataMatchingObject canFindMatchInContent(final Integer origMessageId, final ParsingContentData originalParsingData,
      final Integer otherMessageId, final ParsingContentData otherParsingData, final int locationInPlaintext) {
    // Matches by the link text in the other text, then tries to advance past the address given between '<' and '>'.
    
    if (_linkText==null){
      _linkText = getLinkTextFromData(originalParsingData);
    }
    // Without link text no content match is tried; the address alone is never searched.
    if(StringUtils.isEmpty(_linkText)){
      return null;
    }
    
    ParsingDataIndex startIndex;
    if (locationInPlaintext < 0) {
      startIndex = otherParsingData.getCurrentMessageStartIndex();
    } else {
      startIndex = ParsingDataIndexFactory.getParsingDataIndex(locationInPlaintext, 0);
    }
    final ParsingContentDataCleantextIterator otherText = otherParsingData.getCleanTextIterator();
    otherText.advanceToIndex(startIndex);
    otherText.advanceEmptyChars();
    if (otherText.hasNext() == false) {
      return null;
    }
    
    // A single leading '>' is skipped, together with any whitespace after it.
    if(otherText.peekAtNext() == '>'){
      otherText.next();
      otherText.advanceEmptyChars();
    }
    // Link text test
    if (   ! otherText.advanceByString(this._linkText)) {
      return null;
    }
    
    _log.trace("Found url in other text (by content).");

    // Set right after the link text, so every return below is a match ending at least there. The
    // other side of these matches never has metadata.
    this._possibleEndIndex = ParsingDataIndexFactory.getParsingDataIndex(otherText.getPlaintextLocation(), null);
    
    otherText.advanceEmptyChars();
    if (otherText.hasNext() == false) {
      return new ContentDataEmptyMatchingObject(origMessageId, this, otherMessageId, null);
    }
    
    // Unlike the image pattern, no whitespace is allowed between '<', the address and '>'.
    if(otherText.next() !='<'){
      return new ContentDataEmptyMatchingObject(origMessageId, this, otherMessageId, (ContentMetaData)null);
    }
    // Check for the address following the link text
    if(otherText.advanceByString(this._url) == false ){
      return new ContentDataEmptyMatchingObject(origMessageId, this, otherMessageId, (ContentMetaData)null);
    }
    if(otherText.hasNext() == false){
      return new ContentDataEmptyMatchingObject(origMessageId, this, otherMessageId, (ContentMetaData)null);
    }  
    if(otherText.next() !='>'){
      return new ContentDataEmptyMatchingObject(origMessageId, this, otherMessageId, (ContentMetaData)null);
    }
    otherText.hasNext(); // Called before reading the plain-text location at the end of the link.
    // Only a complete "<address>" after the link text moves the possible end past '>'.
    this._possibleEndIndex = ParsingDataIndexFactory.getParsingDataIndex(otherText.getPlaintextLocation(), null);

    return new ContentDataEmptyMatchingObject(origMessageId, this, otherMessageId, (ContentMetaData)null);


  }

  @Override
  public Pair<ParsingDataIndex, ParsingDataIndex> getIndicesAfterComparison() {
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

  /*
   *  (non-Javadoc)
   * @see com.valvoza.commons.formats.contentData.metaData.ContentMetaData#getCopyWithOffset(int, com.valvoza.commons.formats.contentData.ParsingContentData)
   */
  @Override
  public ContentMetaData getCopyWithOffset(final int offset, final ParsingContentData containerOfCopy) {

    try {
      // New start and end indices, with offset:
      return new HtmlUrlMetaDataComparator(ParsingDataIndex.getCopyWithOffset(this._startIndex, offset),
          ParsingDataIndex.getCopyWithOffset(this._endIndex, offset), this._originalMetaData.getCopyWithOffset(offset, containerOfCopy), this.getLinkText());
    } catch (final ParserException exception) {
      _log.error("caught exception: ", exception);
      return null;
    }
  }

  @Override
  public String toString() {
    return "HtmlUrlMetaDataComparator [_originalMetaData=" + this._originalMetaData + "]";
  }

  /* (non-Javadoc)
   * @see com.valvoza.commons.formats.contentData.metaData.ContentMetaDataComparators.IContentMetaDataComparable#generateMatchWithMetadata(java.lang.Integer, java.lang.Integer, com.valvoza.commons.formats.contentData.metaData.ContentMetaData)
   */
  @Override
  public IContentDataMatchingObject generateMatchWithMetadata(Integer originalMessageId, Integer matchingMessageId, ContentMetaData specialComparatorAtOtherContent) {
    // URL comparators never produce a forced match.
    return null;
  }

}
