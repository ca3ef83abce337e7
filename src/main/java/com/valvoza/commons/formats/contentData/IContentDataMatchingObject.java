/*
 * Looks up, by message id, the content metadata stored for a message or for its match.
 */
package com.valvoza.commons.formats.contentData;

import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;

public interface IContentDataMatchingObject {

    public ContentMetaData getContentMetadataForMessage(Integer messageId);

    public ContentMetaData getContentMetadataForMatchForMessage(Integer messageId);

}
