package com.valvoza.commons.formats.contentData.metaData.ContentMetaDataComparators;

import com.valvoza.commons.formats.contentData.IContentDataMatchingObject;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;

import org.apache.log4j.Logger;

/**
 * An Image comparer matching object. Basically handles the match between two identical image references,
 * by adding metadata on both sides. Note that the two comparators may just be a representation of one image
 * (e.g. in a case one is <image> and the other its src in plain text, or a case these are images from two different
 * appearances in text). One of the images may also be given as null in case of a representation in text.
 */
public class ImageComparerContentDataMatchingObject implements IContentDataMatchingObject {
  
 
  private static final Logger log = Logger.getLogger(ImageComparerContentDataMatchingObject.class);


private final int        messageId1;

  private final ContentMetaData htmlImgComparator;

  private final int        messageId2;

  private final ContentMetaData otherComparator;

  private final String     representationInText;

  /**
   * A constructor for a case in which both images have metadata.
   */
  public ImageComparerContentDataMatchingObject(final int messageId1, final ContentMetaData htmlImgComparator,
      final int messageId2, final ContentMetaData otherComparator) {
    super();
    this.messageId1 = messageId1;
    this.htmlImgComparator = htmlImgComparator;
    this.messageId2 = messageId2;
    this.otherComparator = otherComparator;
    this.representationInText = null;
  }

  /**
   * Constructor for a case of image which is only represented in text, and has no actual metadata.
   */
  public ImageComparerContentDataMatchingObject(final int messageId1, final ContentMetaData htmlImgComparator,
      final int messageId2, final String representationInText) {
    super();
    this.messageId1 = messageId1;
    this.htmlImgComparator = htmlImgComparator;
    // In this form the counterpart has no metadata, so lookups for messageId2 return null and the
    // text is kept instead.
    this.otherComparator = null;
    this.messageId2 = messageId2;
    this.representationInText = representationInText;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.valvoza.commons.formats.contentData.IContentDataMatchingObject#getContentMetadataForMessage()
   */
  @Override
  public ContentMetaData getContentMetadataForMessage(final Integer atomicMessageId) {
    // Unlike the empty matching object, a null or zero id is rejected with an exception. The null
    // test must come first, since intValue() on null would throw NullPointerException.
    if (atomicMessageId == null || atomicMessageId.intValue() == 0) {
      throw new IllegalArgumentException("getContentMetadataForMessage for invalid message ID:"+((atomicMessageId == null) ? "Null" : "0"));
    }
    // If both ids are equal this branch always wins.
    if (atomicMessageId == this.messageId1) {
      return this.htmlImgComparator;
    } else if (atomicMessageId == this.messageId2) {
      return this.otherComparator;
    } else {
      return null;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.valvoza.commons.formats.contentData.IContentDataMatchingObject#getContentMetadataForMatchForMessage()
   */
  @Override
  public ContentMetaData getContentMetadataForMatchForMessage(final Integer atomicMessageId) {
    if (atomicMessageId == null || atomicMessageId.intValue() == 0) {
      throw new IllegalArgumentException("getContentMetadataForMatchForMessage for invalid message ID:"+((atomicMessageId == null) ? "Null" : "0"));
    }
    if (atomicMessageId == this.messageId1) {
      // Returns the counterpart, which is null when the other side is only text.
      return this.otherComparator;
    } else if (atomicMessageId == this.messageId2) {
      return this.htmlImgComparator;
    } else {
      return null;
    }

  }

  /**
   * @return The matching text - only if the other image object is represented as text.
   */
  public String getMatchingText() {
    // Null when built with the metadata constructor.
    return this.representationInText;
  }

}
