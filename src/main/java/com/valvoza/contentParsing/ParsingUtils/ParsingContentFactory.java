package com.valvoza.contentParsing.ParsingUtils;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.ParsingDataIndexFactory;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.formats.contentData.metaData.MessageEnd;
import com.valvoza.commons.formats.contentData.metaData.MessageStartMetaData;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.htmlUtils.HtmlDataToParsingContentExtractor;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.contentParsing.IContentTransformationHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Returns ParsingData objects fulfilled based on the given {@link IContentTransformationHandler}.
 *
 */
public class ParsingContentFactory
{


  private static final Logger logger = Logger.getLogger(ParsingContentFactory.class);
  /**
   * Message content is logged only through this separate category, and only at trace level.
   */
  private static final Logger userDataLogger = Logger.getLogger("userdata."+logger.getName());
  private List<IContentTransformationHandler> transformationHandlers;
  private HtmlDataToParsingContentExtractor htmlDataExtractor;
  private CurrentTransactionManager currentTransactionManager;

  /**
   * Resets the parsing data member, and the transformation handlers to their default state.
   * @param parsingData - the handled parsing data
   */
  private void resetParsingData(ParsingContentData parsingData)
  {
    parsingData.reset();
    // insert a MessageStart metadata object at the beginning of the message
    ParsingDataIndex messageStartIndex = ParsingDataIndexFactory.getParsingDataIndex(0, null);
    final MessageStartMetaData messageStartMetaData = new MessageStartMetaData(messageStartIndex,null);
    // Keep the index returned by addMetadataAfterExisting, not the one passed in, as the current
    // message's start.
    messageStartIndex = parsingData.addMetadataAfterExisting(messageStartMetaData);
    parsingData.setCurrentMessage(null,messageStartIndex);
    // Handlers are factory fields shared by every call. Each getCleanParsingData call rebinds them
    // to the new data and resets them, so only one parse can be in progress per factory.
    for (IContentTransformationHandler transformator : getTransformationHandlers())
    {
      transformator.setParsingContent(parsingData);
      transformator.reset();
    }
  }

  /**
   * Returns data holding only a MessageStart at index 0, and resets all shared handlers as a side
   * effect.
   */
  public ParsingContentData getCleanParsingData()
  {
    ParsingContentData parsingData = new ParsingContentData();
    resetParsingData(parsingData);
    return parsingData;
  }

  /**
   * Creates the parsing data from a given text, with initialized set of transformation handlers.<br>
   * The given text will be set as the plainText member field, and at the end of the method it will be used for digesting the transformation handlers.
   * @param content - the text to create parsing data from.
   * @return the transformed parsing data
   */
  public ParsingContentData createParsingDataFromPlainText(String content)
  {
    PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("ParsingContentFactory: createParsingDataFromPlainText");
    logger.trace("Going to create parsing data from message plaintext.");
    if(userDataLogger.isTraceEnabled()){
      userDataLogger.trace("Going to create parsing data from message plaintext. Message string is: \n"+content);
    }
    ParsingContentData parsingData = getCleanParsingData();
    appendPlainText(parsingData, content);
    // Added after the text so it sits at location == length, where transformParsingData copies it
    // after its character loop.
    addMessageEnd(parsingData);
    currentTransactionManager.stopIfNeeded();
    // Returns a new object; the data built above only serves as the source.
    parsingData = applyTransformatorsByOrder(parsingData);
    parsingData.setHtmlAvailable(false);
    perfUtil.stop();
    return parsingData;
  }

  /**
   * Appends the plaintext of the message to the parsing content data, unless it is empty
   * @param parsingData - the parsing data
   * @param content - the text to add
   */
  private void appendPlainText(ParsingContentData parsingData, String content)
  {
    // Null or empty content appends nothing. The result then holds only MessageStart and
    // MessageEnd.
    if (StringUtils.isEmpty(content))
    {
      return;
    }
    parsingData.append(content);
  }

  /**
   * Adds a message end metadata object to the end of the message and updates the transformation handlers with it.
   * @param parsingData - the parsing data
   */
  private void addMessageEnd(ParsingContentData parsingData)
  {
    final ParsingDataIndex endOfMessageIndex = parsingData.getEndOfPlaintextIndex();
    // MessageEnd is zero-width: it starts and ends at the end of the plaintext.
    MessageEnd messageEnd = new MessageEnd(endOfMessageIndex, endOfMessageIndex);
    parsingData.addMetadataAfterExisting(messageEnd);
    for (IContentTransformationHandler transformator : getTransformationHandlers())
    {
      transformator.digest(endOfMessageIndex, messageEnd);
    }
  }

  /**
   * Create the parsing data from the html text.<br>
   * The data is extracted by the html data extractor, and then the transformation handlers are applied on it.
   * @param htmlString - the original html to parse
   * @return the parsing data
   */
  public ParsingContentData createParsingDataFromHtml(String htmlString)
  {
    PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("ParsingContentFactory: createParsingDataFromHtml");
    logger.trace("Goind to parse HTML for message.");
    if(userDataLogger.isTraceEnabled()){
      userDataLogger.trace("Goind to parse HTML for message. Message html is: \n"+htmlString);
    }
    ParsingContentData parsingData = getCleanParsingData();
    boolean htmlExtracted = htmlDataExtractor.extractDataFromHTML(parsingData, htmlString);
    // Read these before the data is replaced. transformParsingData builds a fresh object and does
    // not carry them over, so they are set again afterwards.
    boolean hasTableTag = parsingData.hasTableTag();
    boolean hasImageTag = parsingData.hasImageTag();
    addMessageEnd(parsingData);
    currentTransactionManager.stopIfNeeded();
    parsingData = applyTransformatorsByOrder(parsingData);
    // Set after the transformation for the same reason: flags set on the earlier object would be
    // lost.
    parsingData.setHtmlAvailable(htmlExtracted);
    parsingData.setHasTableTag(hasTableTag);
    parsingData.setHasImageTag(hasImageTag);
    currentTransactionManager.stopIfNeeded();
    perfUtil.stop();
    return parsingData;
  }

  private ParsingContentData applyTransformatorsByOrder(ParsingContentData origParsingData)
  {
    PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("ParsingContentFactory: applyTransformatorsByOrderToParsingData");
    ParsingContentData result = transformParsingData(origParsingData);
    perfUtil.stop();
    return result;
  }

  /**
   * This is the core of the markup engine.<br>
   * It goes character by character and calls each one of the transformators handler's digest method on it, in the order that they appear
   * at the transformationHandlers.<br>
   * At the same time it "knows" when a metadata starts and when it ends and calls it's digest method.
   *
   * @param origParsingData - the original non-markuped parsing data
   * @return the new transformed (markup) parsing data.
   */
  private ParsingContentData transformParsingData(ParsingContentData origParsingData)
  {
    //init:
    ParsingContentData newParsingData = getCleanParsingData();
    ParsingDataIndex newDataIndex = ParsingDataIndexFactory.getParsingDataIndex(0, null);
    String plaintextContent = origParsingData.getPlainTextContent();

    for (IContentTransformationHandler transformator : transformationHandlers)
    {
      // getCleanParsingData above has already reset every handler, so any state left from
      // digesting the original's MessageEnd is discarded before this pass.
      transformator.setParsingContent(newParsingData);
    }

    int location;
    for (location = 0; location < origParsingData.getPlainTextContentLength(); location++)
    {
      char character = plaintextContent.charAt(location);

      //Copy the metadata that starts at this location to the new parsing data
      copyMetadataAtLocation(origParsingData, newParsingData, newDataIndex, location);

      //Not only adds the character to the parsing data but also digests it, starting with the first pending (=not digested) character
      newDataIndex = appendCharacterAndTransform(newParsingData, newDataIndex,character);

      // Called once per character so that stopIfNeeded can act during long messages, not only
      // between stages.
      currentTransactionManager.stopIfNeeded();
    }
    //Now should digest the end of message metadata
    newDataIndex = newParsingData.getEndOfPlaintextIndex();
    // location equals the original length here. For empty content the loop never ran, and this
    // also picks up the MessageStart and MessageEnd at index 0.
    copyMetadataAtLocation(origParsingData, newParsingData, newDataIndex, location);
    digestMetaDatasAtLocation(newParsingData, newDataIndex);
    return newParsingData;
  }

  /**
   * Returns the index just past the added character, which the caller passes back in for the next
   * character.
   */
  private ParsingDataIndex appendCharacterAndTransform(ParsingContentData newParsingData, ParsingDataIndex newDataIndex,
                                            char addedCharacter)
  {
    PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("ParsingContentFactory: appendCharacterAndApplyTransformators");
    //the first metaData (end, change) that occurs at this location, will be digested first
    ParsingDataIndex currentIndex = newDataIndex;
    // Metadata copied for this location is digested before its first character is appended, so
    // handlers see it open before they see its text.
    digestMetaDatasAtLocation(newParsingData, currentIndex);
    //digest chars after the last metadata until now
    digestPendingCharacters(newParsingData, currentIndex);

    //Now, the to-be-added character is the only pending character
    ParsingDataIndex addedCharIndex = newParsingData.append(addedCharacter);

    //digest the added char immediately
    addedCharIndex = digestPendingCharacters(newParsingData, addedCharIndex);
    perfUtil.stop();
    return addedCharIndex;
  }

  private ParsingDataIndex digestPendingCharacters(ParsingContentData newParsingData, ParsingDataIndex newDataIndex)
  {
    ParsingDataIndex currentIndex = newDataIndex;
    while(currentIndex.getPlaintextIndex() < newParsingData.getPlainTextContentLength())
    {
      char character = newParsingData.getPlainTextContentCharAt(currentIndex.getPlaintextIndex());
      for (IContentTransformationHandler transformator : transformationHandlers)
      {
        transformator.digest(currentIndex, character);
      }
      currentIndex = newParsingData.getNextPlaintextIndex(currentIndex);
      // The loop digests at most one character per call. If more text follows it stops at once;
      // only when the index reaches the end of the text does it also digest the metadata starting
      // there, and then the loop condition ends it.
      if (currentIndex.getPlaintextIndex() < newParsingData.getPlainTextContentLength())
      {
        //more text follows - stop after a single digested character
        break;
      }
      //wrap up with a digest of metadata that happen exactly at the end of text
      digestMetaDatasAtLocation(newParsingData, currentIndex);
    }
    return currentIndex;
  }

  private void digestMetaDatasAtLocation(ParsingContentData newParsingData, ParsingDataIndex newDataIndex)
  {
    List<ContentMetaData> metaDatasAtLocation = newParsingData.getMetaDatasThatStartsAtLocation(newDataIndex
        .getPlaintextIndex());
    if(ListUtil.isEmpty(metaDatasAtLocation))
    {
      return;
    }
    // Handlers receive each metadata in list order, and within one metadata in handler order.
    for (int metaDataIndex = 0; metaDataIndex < metaDatasAtLocation.size(); metaDataIndex++)
    {
      ContentMetaData metaData = metaDatasAtLocation.get(metaDataIndex);
        for (IContentTransformationHandler transformator : transformationHandlers)
        {
          transformator.digest(metaData.getStartIndex(), metaData);
        }
    }
  }

  /**
   * Copies ParsingMetaData objects that start at origParsingData's nextCharIndex from origParsingData to newParsingData
   * The start index of these objects is set to a copy of newDataIndex
   * @param origParsingData - the old parsingData
   * @param newParsingData - the new parsing data
   * @param newDataIndex
   * @param nextCharIndex
   */
  private void copyMetadataAtLocation(ParsingContentData origParsingData, ParsingContentData newParsingData, ParsingDataIndex newDataIndex,
                                      int nextCharIndex)
  {
    PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("ParsingContentFactory: copyMetadataAtLocation");
    try
    {
      List<ContentMetaData> metaDatasAtLocation = origParsingData.getMetaDatasThatStartsAtLocation(nextCharIndex);
      if(ListUtil.isEmpty(metaDatasAtLocation))
      {
        return;
      }
      for (ContentMetaData metaData : metaDatasAtLocation)
      {
        // Skipped because getCleanParsingData already put its own MessageStart at index 0 of the
        // new data. Copying this one would give two.
        if (metaData instanceof MessageStartMetaData)
        { //Ignore MessageStart metadata on the original parsing content
          continue;
        }
        // Each moved metadata gets its own index built from newDataIndex instead of sharing one
        // object.
        final ParsingDataIndex dataIndex = ParsingDataIndexFactory.getParsingDataIndex(newDataIndex);
        // The same metadata object is moved, not copied. After this call it points into
        // newParsingData, so origParsingData's metadata no longer describes its own text.
        metaData.setStartIndex( dataIndex );
        newParsingData.addMetadataAfterExisting(metaData);
      }
    }
    finally
    {
      perfUtil.stop();
    }
  }

  private void copyMetaDatasWithOffset(Collection<ContentMetaData> metaDatasToCopy, ParsingContentData newParsingData,
                                       int offset)
  {
    if(ListUtil.isEmpty(metaDatasToCopy))
    {
      return;
    }
    for (ContentMetaData metaData : metaDatasToCopy)
    {
      // Metadata that declines to be copied is left out of the cut.
      if(!metaData.shouldBeCopied())
      {
        continue;
      }
      // Positions shift back by the cut start. For example, with a start of 40, metadata at
      // location 45 lands at 5.
      newParsingData.addMetadataAfterExisting(metaData.getCopyWithOffset(offset,newParsingData));
    }
  }

  /**
   * Cuts the parsingData according to the given startIndex and endIndex to create a new parsing data object.
   * The offset of the cut will be the the startIndex char, all metadata that is not in the range will be ignored unless
   * it is located on startIndex char, in this case, it will be moved to the new parsing data and its start index shall be set as index 0 <p>
   * Note here that if the endIndex would be on the middle of a metadata range, this metadata would also be moved to the new parsing data<p>
   * @param parsingData - original parsingData object to take substring from
   * @param startIndex - offset of the cut
   * @param endIndex - end index of the cut
   */
  public ParsingContentData createParsingDataFromParsingData(ParsingContentData parsingData, ParsingDataIndex startIndex,
                                                       ParsingDataIndex endIndex)
  {
    PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("ParsingContentFactory: createParsingDataFromParsingData");
    ParsingContentData newParsingData = getCleanParsingData();
    copyMessageState(parsingData, newParsingData);
    int plaintextStartIndex = startIndex.getPlaintextIndex();
    // Length + 1 lets the loop below also visit location == length, where metadata such as
    // MessageEnd sits. For example, with length 10 the end is 11, the loop runs up to 10, and
    // Math.min keeps the substring end at 10.
    Integer plaintextEndIndex = parsingData.getPlainTextContentLength() +1; //will get all characteres up to the end of text
    if(endIndex != null)
    {
      plaintextEndIndex = endIndex.getPlaintextIndex();
    }
    //Copy metadatas of the header - no offset
    List<ContentMetaData> metaDatasOfHeader = parsingData.getMetaDatasOfHeader();
    // Header metadata lies before the text, so it is not shifted.
    copyMetaDatasWithOffset(metaDatasOfHeader, newParsingData, 0);
    //First, get the metadatas open at the start location
    SortedSet<ContentMetaData> metaDatasOpenAtStartLocation = parsingData.getMetaDatasOpenAtPlaintextLocation(plaintextStartIndex);
    //copy them to the new parsing data with offset - they will start exactly on location 0
    copyMetaDatasWithOffset(metaDatasOpenAtStartLocation, newParsingData, plaintextStartIndex);
    //add the plain text characteres
    final String content = parsingData.getPlainTextContent();
    newParsingData.append(content.substring(plaintextStartIndex, Math.min(plaintextEndIndex.intValue(), content.length())));
    //then, copy metadata for each location
    for (int location = plaintextStartIndex; location < plaintextEndIndex.intValue(); location++)
    {
      List<ContentMetaData> mataDatasAtLocation = parsingData.getMetaDatasThatStartsAtLocation(location);

      copyMetaDatasWithOffset(mataDatasAtLocation, newParsingData, plaintextStartIndex);
    }
    // The loop above excludes plaintextEndIndex, so zero-width metadata that both start and end
    // there would be lost without this step.
    copyMetaDatasStartingAndEndingAt(parsingData, newParsingData, plaintextStartIndex, plaintextEndIndex);
    perfUtil.stop();
    return newParsingData;
  }

  /**
   * Copies all metadatas that starts and ends at locationToCopy <br>
   * @param parsingData - the old parsing data
   * @param newParsingData - the new parsing data
   * @param offset - offset to start copying from
   * @param locationToCopy - current location to copy
   */
  private void copyMetaDatasStartingAndEndingAt(ParsingContentData parsingData, ParsingContentData newParsingData, int offset,
                                                Integer locationToCopy)
  {
    List<ContentMetaData> mataDatasStartAtLocation = parsingData.getMetaDatasThatStartsAtLocation(locationToCopy);
    Set<ContentMetaData> mataDatasEndsAtLocation = parsingData.getMetaDatasThatEndsAtLocation(locationToCopy);
    // An intersection is needed only when both sides have entries.
    if (ListUtil.isEmpty(mataDatasStartAtLocation) || ListUtil.isEmpty(mataDatasEndsAtLocation))
    {
      return; //nothing to copy
    }
    //find intersection between both of the lists
    List<ContentMetaData> metaDatasStartAndEndAtLocation = new ArrayList<ContentMetaData>();
    for (ContentMetaData contentMetaData : mataDatasStartAtLocation)
    {
      if (mataDatasEndsAtLocation.contains(contentMetaData))
      {
        metaDatasStartAndEndAtLocation.add(contentMetaData);
      }
    }
    //Now, copy all the matadatas found to the new parsing data
    copyMetaDatasWithOffset(metaDatasStartAndEndAtLocation, newParsingData, offset);
  }

  private void copyMessageState(ParsingContentData parsingData, ParsingContentData newParsingData)
  {
    newParsingData.setHtmlAvailable(parsingData.isHtmlAvailable());
    // Keeps a message id already present on the new data instead of overwriting it.
    if (newParsingData.getCurrentMessageId() == null)
    {
      newParsingData.setCurrentMessage(parsingData.getCurrentMessageId(),null);
    }
  }


  public List<IContentTransformationHandler> getTransformationHandlers()
  {
    return transformationHandlers;
  }

  public void setTransformationHandlers(List<IContentTransformationHandler> transformationHandlers)
  {
    this.transformationHandlers = transformationHandlers;
  }

  public CurrentTransactionManager getCurrentTransactionManager()
  {
    return currentTransactionManager;
  }

  public void setCurrentTransactionManager(CurrentTransactionManager currentTransactionManager)
  {
    this.currentTransactionManager = currentTransactionManager;
  }

  public HtmlDataToParsingContentExtractor getHtmlDataToParsingContentExtractor()
  {
    return htmlDataExtractor;
  }

  public void setHtmlDataToParsingContentExtractor(HtmlDataToParsingContentExtractor htmlDataToParsingContentExtractor)
  {
    this.htmlDataExtractor = htmlDataToParsingContentExtractor;
  }
}
