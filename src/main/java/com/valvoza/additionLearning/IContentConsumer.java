package com.valvoza.additionLearning;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;

/**
 * Interface for digesting content.
 *
 */
public interface IContentConsumer {


  /**
   * Called when a content source is ready to be digested.
   * @param dataIndex the index in the parsing data
   * @param content the meta data object we process for all its characters, starting from the last one.
   * @return true if we should keep processing content, false when done.
   */
  public abstract boolean digest(ParsingDataIndex dataIndex, ContentMetaData content);

  /**
   * Called when a content source is ready to be digested.
   * @param dataIndex the index in the parsing data
   * @param c the next character in the content we process.
   * @return true if we should keep processing content, false when done.
   */
  public abstract boolean digest(ParsingDataIndex dataIndex, char c);

  /**
   * resets to the initial state (as if not even processed a single character)
   */
  public abstract void reset();

  /**
   * Set the parsingData we work with. 
   * It is *strongly* advised to called reset if the parsingData is not the same as the current parsingData.
   * @param parsingData
   */
  public abstract void setParsingContent(
      ParsingContentData parsingData);

}
