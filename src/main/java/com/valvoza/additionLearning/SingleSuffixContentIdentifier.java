package com.valvoza.additionLearning;

import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.formats.contentData.metaData.MessageStartMetaData;
import com.valvoza.commons.formats.ept.EPT;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This class digests content text and if the given suffix appears in it in the correct location it reports a match
 */
public class SingleSuffixContentIdentifier implements IContentConsumer{

  private static final Logger LOG = Logger.getLogger(SingleSuffixContentIdentifier.class);
  private static final Logger USER_DATA_LOG = Logger.getLogger("userdata." + LOG.getName());
  /**
   * Counts down through the EPT from its last char; -1 means every suffix char has been matched.
   * Example: for a 3-char EPT it starts at 2 and reaches -1 after three equal chars.
   */
  private int          comparisonIndex     = -1;
  private boolean      matched             = false;
  private boolean      finished            = false;
  private boolean      started             = false;
  private final ISuffix suffix;
  private final EPT    ept;

  public SingleSuffixContentIdentifier(ISuffix suggestedSuffix) {
    this.suffix = suggestedSuffix;
    ept = this.suffix.getEpt();
    // Must run after ept is assigned, since reset reads ept.length().
    reset();
  }


  /**
   * Chars arrive from the end of the text backwards. Returns true while more input is wanted;
   * false means finished, and only isMatch tells whether it matched. Once finished, every call
   * returns false.
   */
  @Override
  public boolean digest(ParsingDataIndex parsingIndexOfChar, char c) {
    if (finished) {
      return false;
    }

    if (USER_DATA_LOG.isTraceEnabled()){
      LogMF.trace(USER_DATA_LOG, "Processing char [{0}] for suffix {1}. Comparison index {2}.",c, suffix.getId(), comparisonIndex);
    }

    // This comes before the leading-empty skip so the char just before a completed suffix is
    // tested as it is, even when it is an empty char.
    if (matched) {
      /*
       * we got the last match, if this character is an endline - report a match, otherwise report no. This is important
       * since we don't match the char value, we match the char type - so if we have Hi how are you today on one text and Hi how are you
       * all on the other, we'll declare the same EPT on both.
       */
      finished = true;
      if (isEndline(c)){
        LogMF.debug(LOG,"Character before the suffix {0} was matched was an endline. Match is reported as found.",suffix.getId());
        return markFinishedMatched();
      }
      LogMF.debug(LOG,"Character before the suffix {0} was matched was not an endline. Match is reported as not found.",suffix.getId());
      return markFinishedNotMatched();
    }
    
    // if we are at the start of the text and find empty characters, we just need to continue
    // until we find a real character for the match to still be possible.
      if (consumeLeadingEmptyChar(c)) {
        return true;
      }

    // an empty suffix can never be matched against text
    if (EPT.isEmpty(ept)){
      LogMF.warn(LOG,"Trying to compare an EMPTY suffix to text. Match failing. Suffix id {0}. ept length {1}." +
          "Compared char {2}. Compared index {3}. See private log for actual EPT",
                 suffix.getId(),
                 ept.length(),
                 c,
                 comparisonIndex);
      LogMF.warn(USER_DATA_LOG,"Trying to compare an EMPTY suffix to text. Match failing. Suffix is <{0}>. ept: <{1}>." +
          "Compared char {2}. Compared index {3}.",
          suffix,
          ept,
          c,
          comparisonIndex);
      return markFinishedNotMatched();

    }

    // guard against comparing beyond the end of the ept
    if (comparisonIndex > ept.length()) {
      LogMF.warn(LOG,"Trying to compare suffix to text beyond its ept length. Match failing. Suffix id {0}. ept length {1}." +
          "Compared char {2}. Compared index {3}. See private log for actual EPT",
                 suffix.getId(),
                 ept.length(),
                 c,
                 comparisonIndex);
      LogMF.warn(USER_DATA_LOG,"Trying to compare suffix to text beyond its ept length. Match failing. Suffix is <{0}>. ept: <{1}>." +
          "Compared char {2}. Compared index {3}. See private log for actual EPT",
          suffix,
          ept,
          c,
          comparisonIndex);
      return markFinishedNotMatched();
    }

    char currSuffixVal = ept.charAt(comparisonIndex);
    if (c != currSuffixVal) {
      LogMF.trace(LOG,"Element not equal to suffix element in [{0}], position [{1}]. Match fails.",
                 currSuffixVal,
                 comparisonIndex);
      return markFinishedNotMatched();
    }

    comparisonIndex--;

    // Both branches continue. A full suffix counts only once the char before it is an endline, or
    // the message start arrives through the metadata digest.
    if (comparisonIndex == -1) {
      
      LogMF.debug(LOG,"Match of suffix {0} is complete! Making sure next character is endline.",suffix.getId());
      // whole suffix passed - we still need to make sure the next char is an
      // end
      matched = true;
      return true;
    }

    return true;
  }

  private boolean isEndline(char val) {
    // only a new line character counts as an endline
    return val == '\n';
  }


  /**
   * Stays false after the whole suffix matched, until an endline or the message start confirms it.
   */
  public boolean isMatch() {
    if (!finished) {
      return false;
    }

    return matched;

  }


  /**
   * Restart the moution of searching.
   */
  @Override
  public void reset() {
    // An empty EPT gives -1 here.
    comparisonIndex = ept.length() - 1;
    finished = false;
    started = false;
    matched = false;
  }

  /**
   * 
   * @return false - that's always the return value from calling this method to save typing
   */
  private boolean markFinishedNotMatched() {
    finished = true;
    matched = false;
    return false;
  }

  /**
   * 
   * @return false - that's always the return value from calling this method to save typing
   */
  private boolean markFinishedMatched() {
    finished = true;
    matched = true;
    return false;
  }
  
  /**
   * 
   * @return suffix that is being matched
   */
  public ISuffix getSuffix(){
    return suffix;
  }

  /**
   * Applies only before the first non-empty char, so the trailing empty chars of the text (read
   * backwards) are skipped. After that, empty chars are compared like any other.
   */
  private boolean consumeLeadingEmptyChar(char c){
    if (started){
      return false;
    }
    if (EPT.isEmptyChar(c)){
      return true;
    }
    started = true;
    return false;
  }

  /**
   * Only MessageStartMetaData after a full match finishes the identifier. Every other case returns
   * true and leaves the state unchanged, so an unmatched identifier stays unfinished.
   */
  @Override
  public boolean digest(ParsingDataIndex parsingIndexOfMetaData, ContentMetaData metaData) {
    if (!matched){
      //if we are not in matching state, the suffix doesn't appear at beginning of content, so ignore.
      return true;
    }
    if (metaData instanceof MessageStartMetaData){
      /*
       * we got the last match and we are at the "start", this means this is also the end of the ept and an endline
       * is missing but we are at the start of text so it should treat as having one. 
       * this is important
       * since we don't match the char value, we match the char type - so if we have Hi how are you today on one text and Hi how are you
       * all on the other, we'll declare the same EPT on both.
       */
      LogMF.debug(LOG,"Matcher for suffix {0} was matched at beginning of text. Match is reported as found.",suffix.getId());
      return markFinishedMatched();
    }
    // if it's other meta data, ignore.
    return true;
  }


  @Override
  public void setParsingContent(ParsingContentData parsingData) {
    //not used

  }
  
  
  @Override
  public String toString(){
    return new StringBuilder("SingleSuffixContentIdentifier [_suffix id=").append(suffix.getId()).append(", _nextComparisonIdx=").append(
        comparisonIndex).append(", _isMatch=").append(matched).append(", _isFinished=").append(finished).append(", _isStarted=").append(
        started).append("]").toString(); 
  }

}
