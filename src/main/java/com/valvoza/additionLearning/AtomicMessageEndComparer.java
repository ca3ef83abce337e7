package com.valvoza.additionLearning;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.formats.ept.IEPTElement;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/*
 * This class is used to compare the end of one AtomicMessage content to the end of
 * another content. It keeps track of matching between the end of the two, and the result
 * can be used to extract a suspected suffix.
 */
public class AtomicMessageEndComparer implements IContentConsumer {

  private static final Logger logger = Logger.getLogger(AtomicMessageEndComparer.class);
  private static final Logger userDataLogger = Logger.getLogger("userdata."+logger.getName());
  
  private final IAtomicMessage          message;
  private final EPT                         ept;
  private int                           currentIndex;
  private boolean                         contentStarted;
  private boolean                         finished;
  
  private final IEPTElement emptyElement = null;
  
  private int matchedCount;
  private int pendingCount;

  /**
   * Walks the message's EPT backwards against content chars fed from the content's end. The match
   * only grows in whole lines: pending chars are committed when both sides show a newline at the
   * same step.
   */
  public AtomicMessageEndComparer(IAtomicMessage message) {
   super();
   currentIndex = -1;
   contentStarted = false;
   finished = false;
   this.message = message;
   ept = message.getEpt();
   // reset() moves currentIndex to the message's last non-empty char. A message made only of empty
   // chars starts out finished, with a match of 0.
   reset();
  }
  
  
  
  /**
   * 
   * @param c the next character of the content we process, starting from the last one.
   * @return true if we should keep processing content, false when done.
   */
  @Override
  public boolean digest(ParsingDataIndex dataIndex, char c) {
    if (finished) {
      return false;
    }
    
    LogMF.trace(userDataLogger, "Processing char [{0}] for AM {1}", c, message);
    
    return matchChar(c);
  }


  private boolean matchChar(char c) {
    char currMessageVal;
    if (skipEmptyChar(c))
      {
        LogMF.trace(logger, "Ignoring element {0}, it is irrelevent b4 starting comparison.", c);
        // The content's skipped trailing empty chars still count. matchLength therefore measures
        // from the content's real end, trailing whitespace included.
        pendingCount++;
        return true;
      }
    
    currMessageVal = ept.charAt(currentIndex);
    if (!EPT.areEquivalent(c, currMessageVal))
      {
        LogMF.debug(logger, "Digested element not equal to element in [{0}], position [{1}]. Digested [{2}] elements until now ", currMessageVal, currentIndex, matchedCount+pendingCount);
        return finish();
      }
    currentIndex--;
    
    if (isNewline(c) && isNewline(currMessageVal))
      {
        // Example: content "Hi\nBob" against a message ending in "\nBob". B, o and b go pending
        // (3), and the shared newline commits them (matched 3). The newline then becomes pending
        // itself, so a later mismatch leaves matchLength 3, which is "Bob".
        matchedCount+=pendingCount;
        pendingCount=0;
      }
    
    pendingCount++;
    if (currentIndex == -1)
      {
        logger.trace("Reached the beginning of the content, did an AM accidentaly get compared to itself? This will not be considered a suffix.");
        // The whole message matched the content end. It is reported as 0, so it never becomes a
        // suffix.
        matchedCount = 0;
        pendingCount= 0;
        return finish();
      }
    return true;
  }
  
  private boolean isNewline(char val) {
    return (val == '\n');
  }

  @Override
  public void reset() {
    finished = false;
    matchedCount = 0;
    pendingCount = 0;
    skipTrailingEmpty();
    // Must be cleared after skipTrailingEmpty, because skipping the message's own trailing empties
    // sets it. Otherwise the content's trailing empties would be compared instead of skipped.
    contentStarted = false;
    //Don't reset the parsing data - expect a reset explicitly (see IContentConsumer)
  }

  
  /**
   * Get the size of the match. The size of the match will be the length of the content which matches the
   * content from 0 to this local size inside the 'message' content.
   * @return the length of the match
   */
  public int matchLength() {
    if (! finished) {
      throw new IllegalStateException("can't get size of match while not finished...");
    }
    return matchedCount;
  }



  private void skipTrailingEmpty() {
    currentIndex = ept.length() -1;
    while (currentIndex >= 0 && skipEmptyChar(ept.charAt(currentIndex))) {
      currentIndex--;
    }
    if (currentIndex == -1) {
      finished = true;
    }
  }



  /**
   * Returns true only for empty chars seen before the first non-empty one; after that nothing is
   * skipped.
   */
  private boolean skipEmptyChar(char c) {
    if (contentStarted) {
      return false;
    }
    else if (EPT.isEmptyChar(c))
      {
        return true;
       }
    else {
      contentStarted = true;
      return false;
    }
  }



  private boolean finish() {
    // Must be set before matchLength() is called, since matchLength() throws while not finished.
    finished = true;
    if (this.matchLength() > 0) {
      LogMF.debug(logger, "Matching finished. match length is {0}.", matchLength());
    }
    
    return false;
  }



  /**
   * This digest method does not make sense for this content consumer. 
   */
  @Override
  public boolean digest(ParsingDataIndex dataIndex,
      ContentMetaData content) {
    // Always stops the consumer; only the per-character digest is used.
    return false;
  }



  @Override
  public void setParsingContent(ParsingContentData parsingData) {
    //Doesn't matter for this processor, we work on two messages, not on parsing data of other messages.
  }



  public IAtomicMessage getMessage() {
    return message;
  }

}
