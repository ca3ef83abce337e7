/*
 * Pairs two message ids, each with its own metadata, and answers lookups by message id. It can
 * return either the metadata that belongs to that message or the metadata it was matched with. The
 * URL comparator returns it when a match needs nothing beyond the pairing. In that case the second
 * metadata is null whenever the other side is plain text.
 */
package com.valvoza.commons.formats.contentData.metaData.ContentMetaDataComparators;

import com.valvoza.commons.formats.contentData.IContentDataMatchingObject;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;

import org.apache.log4j.Logger;

/**
 * A matching object that only pairs two metadatas of two messages, without adding anything else. The metadata of
 * the other message may be given as null.
 */
public class ContentDataEmptyMatchingObject implements IContentDataMatchingObject {
  
 
  private static final Logger log = Logger.getLogger(ContentDataEmptyMatchingObject.class);


private final int        messageId1;

  private final ContentMetaData contentMetadata1;

  private final int        messageId2;

  private final ContentMetaData contentMetadata2;

  public ContentDataEmptyMatchingObject(final int messageId1, final ContentMetaData contentMetadata1,
      final int messageId2, final ContentMetaData contentMetadata2) {
    super();
    this.messageId1 = messageId1;
    this.contentMetadata1 = contentMetadata1;
    this.messageId2 = messageId2;
    this.contentMetadata2 = contentMetadata2;

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.valvoza.commons.formats.contentData.IContentDataMatchingObject#getContentMetadataForMessage()
   */
  @Override
  public ContentMetaData getContentMetadataForMessage(final Integer atomicMessageId) {
    // A null id has to be handled here, because the int comparisons below unbox it and would throw
    // a NullPointerException.
    if (atomicMessageId == null) {
      return null;
    }
    // The Integer is unboxed, so the ids are compared by value. If both ids are equal, the first
    // branch wins.
    if (atomicMessageId == this.messageId1) {
      return this.contentMetadata1;
    } else if (atomicMessageId == this.messageId2) {
      return this.contentMetadata2;
    } else {
     
      // An unknown id yields null, so callers can't tell it apart from a null id or a null stored
      // metadata.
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
    if (atomicMessageId == null) {
      return null;
    }
    // Returns the opposite side. With ids 5 and 7, asking for 5 gives contentMetadata2 and asking
    // for 7 gives contentMetadata1.
    if (atomicMessageId == this.messageId1) {
      return this.contentMetadata2;
    } else if (atomicMessageId == this.messageId2) {
      return this.contentMetadata1;
    } else {
     
      return null;
    }

  }

  @Override
  public String toString() {
    return "ContentDataEmptyMatchingObject [_contentMetadata1=" + contentMetadata1
        + ", _contentMetadata2=" + contentMetadata2 + ", _messageId1=" + messageId1
        + ", _messageId2=" + messageId2 + "]";
  }

}
