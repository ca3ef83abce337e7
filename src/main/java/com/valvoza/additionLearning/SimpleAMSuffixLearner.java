package com.valvoza.additionLearning;

import com.valvoza.additionIdentification.AdditionIdentificationData;
import com.valvoza.additionIdentification.ContentAdditionRemover;
import com.valvoza.additionIdentification.SimpleAMSuffixIdentifier;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.utils.ListUtil;

import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This class implements finding additions in atomic messages by saving potential suffixes and finding possible matches.
 * The flow goes as follows:
 * 1. Using the {@link SimpleAMSuffixIdentifier}, we try to match known suffixes on the message. If all matched suffixes are
 * handled as known, we will try to create new suspected suffixes using the {@link MessageEndingSuspectedSuffixFinder},
 * and match such suspected suffixes using the {@link SimpleAMSuffixIdentifier}.
 *
 */
public class SimpleAMSuffixLearner implements IAMAdditionLearner {

  private static final Logger logger = Logger.getLogger(SimpleAMSuffixLearner.class);
  
  ContentAdditionRemover additionRemover;
  MessageEndingSuspectedSuffixFinder suspectedSuffixFinder;
  SimpleAMSuffixIdentifier suffixIdentifier;

  /**
   * Known suffixes are matched and handled first. New suspected suffixes are searched only when
   * every matched suffix was handled as known, and are then matched and handled on this same
   * message.
   */
  @Override
  public void learnAdditions(IAtomicMessage message) {
    IContact fromContact = message.getFrom();
    // Suffixes are kept per sender contact, so without a sender there is nothing to learn against.
    if (fromContact == null) {
      //no contact, no suffix.
      LogMF.debug(logger, "Suffixes shouldn't be learned on empty from contact, in message [{0}].", message.getId());
      return;
    }
    if (! fromContact.shouldHaveSuffixes()) {
      LogMF.debug(logger, "Suffixes shouldn't be learned on contact [{0}], in message [{1}].", fromContact.getId(), message.getId());
      return;
    } 
    LogMF.debug(logger, "Matching all suffixes on message [{0}].", message.getId());
    List<AdditionIdentificationData> foundSuffixes = suffixIdentifier.matchAllSuffixes(message);
   int identifiedCount = additionRemover.handleSuffixes(message, foundSuffixes);
   
   // A shortfall means at least one matched suffix is still only suspected and covers the message
   // end, so the end is not compared against other messages.
   if (identifiedCount != foundSuffixes.size())
     {
       logger.debug("The end of the content is a suspected suffix that we're not sure about. There is no need to compare the end of this message to other messages");
       return;
     }
   
   LogMF.debug(logger, "All suffixes on message [{0}] are known. Searching for new possible suffixes on message.", message.getId());
   
   List<ISuffix> newSuspectedSuffixes = suspectedSuffixFinder.findSuspectedSuffixes(message);
   if (! ListUtil.isEmpty(newSuspectedSuffixes)) {
     LogMF.debug(logger, "Found [{0}] suspected suffixes on message. Matching.", newSuspectedSuffixes.size());
   }
   // Runs even when no suspected suffixes were found. The count returned by this second handling
   // is not used.
   List<AdditionIdentificationData> newFound = suffixIdentifier.matchSuffixes(message, newSuspectedSuffixes);
   if (! ListUtil.isEmpty(newFound)) {
     LogMF.debug(logger, "Found [{0}] new suffixes on message. Handling.", newFound.size());
   }
   additionRemover.handleSuffixes(message, newFound);
  }

  
  public void setAdditionRemover(ContentAdditionRemover additionRemover) {
    this.additionRemover = additionRemover;
  }
  
  public void setSuspectedSuffixFinder(
      MessageEndingSuspectedSuffixFinder suspectedSuffixFinder) {
    this.suspectedSuffixFinder = suspectedSuffixFinder;
  }
  
  public void setSimpleAMSuffixIdentifier(SimpleAMSuffixIdentifier simpleAMSuffixIdentifier) {
    this.suffixIdentifier = simpleAMSuffixIdentifier;
  }

}
