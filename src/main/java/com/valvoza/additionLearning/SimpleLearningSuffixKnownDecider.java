/*
 * Decides whether a suffix has become known by raising its score by one and asking
 * AdditionScoringTool whether it is ready to be learned. The message-aware overload also passes
 * the message holding the suffix to the injected SuspectedToKnownSuffixTool to be marked. It then
 * lets that tool update messages, giving it both the status before this check and the status
 * after.
 */
package com.valvoza.additionLearning;

import com.valvoza.additionIdentification.AdditionIdentificationData;
import com.valvoza.additionIdentification.ISuffixKnownDecider;
import com.valvoza.additionIdentification.SimpleAMSuffixIdentifier;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.utils.AdditionScoringTool;

import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Simple implementation of the {@link ISuffixKnownDecider} interface , with learning capabilities.
 * Each check raises the suffix's score by one and tests it with {@link AdditionScoringTool}.
 * Messages containing a suspected suffix are marked, so they can be updated once the suffix becomes known.
 *
 */
public class SimpleLearningSuffixKnownDecider implements ISuffixKnownDecider {

  private static final Logger logger = Logger.getLogger(SimpleLearningSuffixKnownDecider.class);
  private static final Logger userDataLogger = Logger.getLogger("userdata."+logger.getName());

  
  SimpleAMSuffixIdentifier simpleAMSuffixIdentifier;
  SuspectedToKnownSuffixTool suspectedToKnownSuffixTool;
  
  
  /**
   * Every call changes the suffix: a score of 4 becomes 5 before the check, so two calls on the
   * same suffix raise it by 2. The result is whatever AdditionScoringTool reports for the raised
   * score.
   */
  @Override
  public boolean isSuffixKnown(ISuffix suffix) {
    //simplest implementation - raise the score and check.
    int score = suffix.getScore() + 1;
    suffix.setScore(score);
    LogMF.trace(logger, "addition [{0}] have a score of [{1}] (was raised by 1 now).", suffix.getId(), score);
    if (AdditionScoringTool.isSuffixReadyToBeLearned(suffix)) 
      {
        LogMF.debug(logger, "addition [{0}] with score [{1}] (was raised by 1 now) is considered known", suffix.getId(), score);
        LogMF.debug(userDataLogger, "addition [{0}] with score [{1}] (was raised by 1 now) is considered known. Addition text is: [{2}]", suffix, score, suffix.getEpt());
        return true;
      }
    else
      {
        return false;
      }
  }

  @Override
  public boolean isSuffixKnown(IAtomicMessage message,
      List<AdditionIdentificationData> identifiedPossibleAdditions,
      int currentlyIdentifiedAdditionIdx) {
        
    // The index must be within the list, and the addition there must be an ISuffix, or the cast
    // fails.
    ISuffix suffix = (ISuffix) identifiedPossibleAdditions.get(currentlyIdentifiedAdditionIdx).addition;
    
    // This check must come before the call below, which raises the score. Having both results lets
    // the tool tell a suffix that has just become ready from one that was already ready.
    boolean isSuffixInitiallyKnown = AdditionScoringTool.isSuffixReadyToBeLearned(suffix);
    
    boolean isSuffixKnown = isSuffixKnown(suffix);
    
    LogMF.debug(logger, "msg [{0}] contains suffix [{1}]. Checking if the suffix is suspected - if so, we will mark it, so it can be removed when suffix becomes known. isSuffixKnown = [{2}], isSuffixInitiallyKnown = [{3}]", message, suffix.getId(), isSuffixKnown, isSuffixInitiallyKnown);
    suspectedToKnownSuffixTool.markMessageForUpdatingIfNeeded(isSuffixKnown, message, suffix);
    
    suspectedToKnownSuffixTool.updateMessagesIfNeeded(isSuffixKnown, isSuffixInitiallyKnown, suffix);
    
    return isSuffixKnown;
  }

  

  public void setSimpleAMSuffixIdentifier(
      SimpleAMSuffixIdentifier simpleAMSuffixIdentifier) {
    this.simpleAMSuffixIdentifier = simpleAMSuffixIdentifier;
  }
  
  
  public void setSuspectedToKnownSuffixTool(
      SuspectedToKnownSuffixTool suspectedToKnownSuffixTool) {
    this.suspectedToKnownSuffixTool = suspectedToKnownSuffixTool;
  }
  



}
