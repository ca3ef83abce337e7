package com.valvoza.additionLearning;

import com.valvoza.additionIdentification.AdditionIdentificationData;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.formats.contentData.metaData.MessageStartMetaData;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.utils.ListUtil;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 *
 * Finds the suffixes of each message.
 * ===============SUFFIX IDENTIFICATION====================
 * This involves reading the content from the end and stopping as soon as a suffix is identified (or until we reached the beginning of the text).
 * If we did identify a suffix, we continue reading until we can't match any additional suffix
 */
public class SuffixesContentIdentifier{
  
  private static final Logger LOG = Logger.getLogger(SuffixesContentIdentifier.class);
  private static final Logger USER_DATA_LOG = Logger.getLogger("userdata." + LOG.getName());

  /**
   * Finds all suffixes that appear as required in the end of content
   * @param content a list of chars
   * @return list of match result for all found suffixes
   */
  public List<AdditionIdentificationData> matchSuffixesOnContentEnd (EPT content, List<ISuffix> suffixCandidates){
    
    LinkedList<SingleSuffixContentIdentifier> possibleIdentifiers = new LinkedList<SingleSuffixContentIdentifier>();
    for  (ISuffix suffixCandidate : suffixCandidates){
      possibleIdentifiers.add (new SingleSuffixContentIdentifier(suffixCandidate));
    }

    // Scanning begins at the last char. Empty content gives -1, so no char is read and only the
    // message-start step runs.
    return identifySuffixes (content, possibleIdentifiers, content.length()-1, false);
  }
  
  
  /**
   * Finds all suffixes that appear as required in the end of content
   * @param content a list of chars
   * @param suffixIdentifiers suffixes to identify
   * @param startIndex the location in the ept to start from
   * @param identifyMultipleSuffixes true if the same suffix can be identified multiple times, false if it should not
   * @return list of match result for all found suffixes
   */
  private LinkedList<AdditionIdentificationData> identifySuffixes (EPT content,
                                                                   LinkedList<SingleSuffixContentIdentifier> suffixIdentifiers, 
                                                                   int startIndex, 
                                                                   boolean identifyMultipleSuffixes){

    LinkedList<AdditionIdentificationData> foundSuffixIdentificationData = new LinkedList<AdditionIdentificationData>();

    if (ListUtil.isEmpty (suffixIdentifiers)){
      return foundSuffixIdentificationData;
    }

    if (LOG.isDebugEnabled()){
      LogMF.debug
      (
        LOG,
        "Matching {0} identifiers on content starting at start index {1}. Suffix can appear multiple times: {2}",
        suffixIdentifiers.size(),
        startIndex,
        identifyMultipleSuffixes
      );
    }

    // Work on a copy so dropping failed identifiers does not shrink suffixIdentifiers, which
    // resetIdentifiers rebuilds the active list from.
    LinkedList<SingleSuffixContentIdentifier> activeSuffixIdentifiers = new LinkedList<SingleSuffixContentIdentifier>(suffixIdentifiers);


      for (int currIndex = startIndex; currIndex>=0; currIndex--){
        char currCh = content.charAt(currIndex);
        for (int i=0; i<activeSuffixIdentifiers.size(); i++){
          SingleSuffixContentIdentifier currIdentifier = activeSuffixIdentifiers.get(i);
          if (currIdentifier.digest(null,currCh)){
            continue;
          }

          if (LOG.isTraceEnabled()){
            LogMF.trace(LOG,"Identifier {0} (index: {1}) finished at index {2} and char {3}.",currIdentifier,i,currIndex,currCh);
          }

          // currIndex holds the endline that completed the match, so the suffix starts one past
          // it. Example: endline at 40, so 41 is recorded.
          int indexWhereAdditionMayEnd = currIndex + 1;
          if (!currIdentifier.isMatch()){
            LOG.trace ("Identifier is not a match - removing from list and continuing.");
            // i-- keeps the next identifier from being skipped after the removal shifts the list.
            activeSuffixIdentifiers.remove(i);
            i--;
            continue;
          }

          ISuffix suffix = currIdentifier.getSuffix();
          if (LOG.isDebugEnabled()){
            LogMF.debug(LOG,"Identifier {0} (index: {1}) found a match at index {2} and char {3}.",currIdentifier,i,currIndex,currCh);
          }
          if (USER_DATA_LOG.isDebugEnabled()){
            LogMF.debug(USER_DATA_LOG, "Suffix identified is {0}.", suffix);
          }
          foundSuffixIdentificationData.add(new AdditionIdentificationData(suffix, indexWhereAdditionMayEnd));

          // reset identifiers to make sure not finding the same match in different permutations (e.g. '!' and "w!")
          // and to make sure that we continue searching for other possible ones
          activeSuffixIdentifiers = resetIdentifiers(suffixIdentifiers, currIdentifier, identifyMultipleSuffixes);
          // The fresh identifiers are not fed the endline at currIndex. Scanning resumes at
          // currIndex-1 with all of them reset.
          break;
        }
       if (activeSuffixIdentifiers.isEmpty()) {
          break;
        }
      }

      // if we get here with more identifiers, it means that those are match only if we are actually in the beginning of the entire text
      if (!activeSuffixIdentifiers.isEmpty()) {
        // Identifiers still waiting for an endline after a full match complete here. The rest
        // return true from digest and stay in the list with no effect.
        MessageStartMetaData messageStartMetaData = new MessageStartMetaData(null,null);
        for (int i = 0; i < activeSuffixIdentifiers.size(); i++) {
          SingleSuffixContentIdentifier currIdentifier = activeSuffixIdentifiers.get(i);
          if (!currIdentifier.digest(null,messageStartMetaData)){
            if (LOG.isTraceEnabled()){
              LogMF.trace(LOG,"Identifier {0} (index: {1}) finished at start of message.",currIdentifier,i);
            }
            if (currIdentifier.isMatch()) {
              ISuffix suffix = currIdentifier.getSuffix();
              if (LOG.isDebugEnabled()){
                LogMF.debug(LOG,"Identifier {0} (index: {1}) found a match at beginning of text.",currIdentifier,i);
              }
              if (USER_DATA_LOG.isDebugEnabled()){
                LogMF.debug(USER_DATA_LOG, "Suffix identified is {0}.", suffix);
              }
              foundSuffixIdentificationData.add(new AdditionIdentificationData(suffix, 0));// zero is as far as you can get back in the text
              // reset identifiers to make sure not finding the same match in different permutations (e.g. '!' and "w!")
              // and to make sure that we continue searching for other possible ones
              activeSuffixIdentifiers = resetIdentifiers(suffixIdentifiers,currIdentifier, identifyMultipleSuffixes);
              // Only one match at the text start is taken. The reset list is not scanned again,
              // since no text is left.
              break;
            }
            else{
              LOG.trace ("Identifier is not a match - removing from list and continuing.");
              activeSuffixIdentifiers.remove(i);
              i--;
              continue;
            }
          }
      }
    }//if

      logFoundSuffixes (foundSuffixIdentificationData);

    return foundSuffixIdentificationData;

  }

  /**
   * Resets the identifiers so the search can continue, removing the matched one unless it may match again.
   * @param suffixIdentifiers all possible identifiers
   * @param currIdentifier the identifier that was just matched
   * @param allowAdditionsAfterMatch true if the matched identifier stays in the list
   * @return a new list of reset active identifiers
   */
  private LinkedList<SingleSuffixContentIdentifier> resetIdentifiers(LinkedList<SingleSuffixContentIdentifier> suffixIdentifiers,
      SingleSuffixContentIdentifier currIdentifier, boolean allowAdditionsAfterMatch) {
    // Every identifier in the rebuilt list is reset, including ones dropped earlier as failed, so
    // all can try again from the next position.
    if (!allowAdditionsAfterMatch) {
      // if we don't allow additions after a match for this suffix, remove it from the list of the possible ones so we
      // search for the rest
      LOG.trace("Removing identifier from list");
      suffixIdentifiers.remove(currIdentifier);
    }
    LOG.trace("Reseting identifiers list.");
    LinkedList<SingleSuffixContentIdentifier> activeSuffixIdentifiers = new LinkedList<SingleSuffixContentIdentifier>(suffixIdentifiers);
    for (SingleSuffixContentIdentifier identifierIter : activeSuffixIdentifiers){
      identifierIter.reset();
    }
    return activeSuffixIdentifiers;
  }


  private void logFoundSuffixes(
      LinkedList<AdditionIdentificationData> foundSuffixes) {
    if (!LOG.isDebugEnabled()){
      return;
    }

    int nFoundSuffixes = foundSuffixes.size();
    if (nFoundSuffixes == 0){
      LOG.debug ("No suffixes found on message.");
      return;
    }

    StringBuilder logMsg = new StringBuilder ("Found total of [" + nFoundSuffixes + "] suffixes on message. Suffixes ids:[");
    for (AdditionIdentificationData identificationData : foundSuffixes){
      logMsg.append (identificationData.addition.getId()).append(", ");
    }
    // cut the last ", "
    logMsg.setLength(logMsg.length() - 2);
    logMsg.append("]");

    LOG.debug (logMsg.toString());

  }

  /**
   * Find all suffixes from the list that appear anywhere in the message and return as many as found
   * Works by applying "sliding window", activating the "endOfMessage" detection (that is used to
   * detect suffixes that requires addition locations only at the end of text) on all location in text.
   * @param txt
   * @param suffixCandidates list of suffixes to try and match
   * @return
   */
  public List<AdditionIdentificationData> matchSuffixesOnEntireContent (EPT txt, List<ISuffix> suffixCandidates){

    LinkedList<AdditionIdentificationData> foundSuffixes = new LinkedList<AdditionIdentificationData> ();
    LogMF.trace(LOG, "Matching suffixes on entire content. Content length : {0}. Number of possible suffixes : {1}",txt.length(), suffixCandidates.size());

    LinkedList<SingleSuffixContentIdentifier> possibleIdentifiers = new LinkedList<SingleSuffixContentIdentifier>();
    for  (ISuffix suffixCandidate : suffixCandidates){
      possibleIdentifiers.add (new SingleSuffixContentIdentifier(suffixCandidate));
    }

    // Each round lowers i by at least one. A match needs a suffix char plus the endline before it,
    // so the earliest index minus one lies below i. A match at the text start gives index 0 and
    // ends the loop at -1.
    for (int i = txt.length() - 1; i >= 0; ){
      for (SingleSuffixContentIdentifier identifier : possibleIdentifiers){
        // The identifiers are shared across rounds and still hold state from the previous one.
        identifier.reset();
      }
        // Passing true keeps matched identifiers, so the same suffix can be found again further
        // back.
        LinkedList<AdditionIdentificationData> res = identifySuffixes (txt, possibleIdentifiers, i, true);
        if (res.isEmpty()){
          LOG.trace ("Didn't find any suffixes starting at end location. Stopping");
          break;
        }
        foundSuffixes.addAll (res);
       // start from the location before the last suffix identified for the next iteration
        i = res.getLast().index - 1;
    }

    return foundSuffixes;
  }

}
