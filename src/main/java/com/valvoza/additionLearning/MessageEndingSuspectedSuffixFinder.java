package com.valvoza.additionLearning;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IDBProxyWrapper;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This class finds suspected suffixes from the end of an atomic message. It will find suspected suffixes by comparing
 * ends of atomic messages from the same contact.
 *
 */
public class MessageEndingSuspectedSuffixFinder {

  
  private static final Logger logger = Logger.getLogger(MessageEndingSuspectedSuffixFinder.class);
  private static final Logger userDataLogger = Logger.getLogger("userdata."+logger.getName());

  
  IDBProxyWrapper dbProxyWrapper;
  SuspectedToKnownSuffixTool suspectedToKnownSuffixTool;
  
  /**
   * Returns one suspected suffix per distinct match length found among the sender's other
   * messages. A new suffix starts at score 1, and each further message with the same length adds
   * 1. Returns an empty list when the content is empty or only empty chars.
   */
  public List<ISuffix> findSuspectedSuffixes(IAtomicMessage message) {
    ISuffix suspectedSuffix;
    int score ;
    int lastMatchedLen = -1;
    IAtomicMessage matchedMsg;
    
    List<AtomicMessageEndComparer> finishedComparers = collectEndComparers(message);
    LinkedList<ISuffix> ret = new LinkedList<ISuffix>();
    EPT content = message.getEpt();
    int endIdx = trimmedLength(content);
    
    if (endIdx <=0 ) {
      return ret;
    }
    IContact contact = message.getFrom();
    for (AtomicMessageEndComparer comparer : finishedComparers) {
      // Only neighbours are compared. finishedComparers is in the order the comparers stopped
      // during the backward scan. lastMatchedLen starts at -1 and every listed match is above 0,
      // so the first comparer always creates a suffix and getLast() has an element.
      if (comparer.matchLength() == lastMatchedLen) {
        //more than one message had the same suffix (i.e. the longest possible suffix), increase the score of the found
        //suffix instead of creating a new one.
        suspectedSuffix = ret.getLast(); 
        score = suspectedSuffix.getScore();
        suspectedSuffix.setScore(score +1);
        LogMF.debug(logger, "Increasing score of suffix {0} on message {1} for contact {2}. Old score is {3}", suspectedSuffix.getId(), message.getId(), contact.getId(), score);
        if (userDataLogger.isDebugEnabled()) {
          LogMF.debug(userDataLogger, "Increasing score of suffix [{0}] on message {1}. Old score is {2}", suspectedSuffix.getEpt(), message.getId(), score);
        }
        
        matchedMsg = comparer.getMessage();
        LogMF.debug(logger, "msg [{0}] contains the suspected suffix [{1}]. Marking it, so it can be removed when suffix becomes known.", matchedMsg, suspectedSuffix);
        suspectedToKnownSuffixTool.markMessageForUpdatingIfNeeded(false, matchedMsg, suspectedSuffix);
      }
      else {
       //create the new suffix.
        EPT suffixText = content.subSequence(Math.min(content.length() - comparer.matchLength(), endIdx), endIdx);
        // Empty when the committed match covers only trailing empty chars.
        if (EPT.isEmpty(suffixText)) {
          LogMF.warn(logger, "Trying to create empty suffix for message {0} on contact {1}.", message.getId(), contact.getId());
          continue;
        }
        suspectedSuffix = dbProxyWrapper.getDBProxy().newSuffix(contact);
        suspectedSuffix.setScore(1);
        suspectedSuffix.setEpt(suffixText);
        LogMF.debug(logger, "Creating new suffix from end of message {0}. Suffix id is {1}. Contact id is {2}", message.getId(), suspectedSuffix.getId(), contact.getId());
        if (userDataLogger.isDebugEnabled()) {
          LogMF.debug(userDataLogger, "Creating new suffix from end of message {0}. Suffix info: {1}. suffix text is [{2}]", message.getId(), suspectedSuffix, suffixText);
        }

        ret.add(suspectedSuffix);
        
        matchedMsg = comparer.getMessage();
        LogMF.debug(logger, "msg [{0}] contains the newly-created suspected suffix [{1}]. Marking it, so it can be removed when suffix becomes known.", matchedMsg, suspectedSuffix);
        suspectedToKnownSuffixTool.markMessageForUpdatingIfNeeded(false, matchedMsg, suspectedSuffix);
      }
      lastMatchedLen = comparer.matchLength();
    }
    
    return ret;
  }

  /**
   * A utility to find the endIndex if the empty whitespaces in a given ept will be removed from its end
   * @param ept
   * @return the length of the ept without the empty characters at its end
   */
  private static int trimmedLength(EPT ept) {
    // Example: "ab  " gives 2; an all-empty EPT gives 0.
    int endIdx = ept.length()-1;
    while (endIdx >=  0 && EPT.isEmptyChar(ept.charAt(endIdx)) ) {
        endIdx--;
    }
    return endIdx+1;
  }
  
  /**
   * collects all comparers from the end of all messages of the contact of the message
   * @param message
   * @return all comparers which found a suffix
   */
  private List<AtomicMessageEndComparer> collectEndComparers(IAtomicMessage message) {
    EPT content = message.getEpt();
    if (EPT.isEmpty(content)) {
      return new LinkedList<AtomicMessageEndComparer>();
    }
    
    IContact contact = message.getFrom();
    
    // Candidates are limited to the same sender contact and the same end hash value.
    List<IAtomicMessage> messagesFromContact = dbProxyWrapper.getDBProxy().getAtomicMessagesBySenderContactAndEndHashValue(contact, message.getEptEndHash());
    
    List<AtomicMessageEndComparer> activeComparers = new LinkedList<AtomicMessageEndComparer>();
    LinkedList<AtomicMessageEndComparer> finishedComparers = new LinkedList<AtomicMessageEndComparer>();
    
    for (IAtomicMessage curr : messagesFromContact) {
      if (curr.isValidForSuffixLearning()) {
        activeComparers.add(new AtomicMessageEndComparer(curr));
      }
    }
    
    char c;
    
    // Every active comparer digests the same char in lockstep, from the last char backwards.
    for (int contentIdx = content.length() - 1; contentIdx >=0; contentIdx--) {
      
      c = content.charAt(contentIdx);
      for (int i=0;i< activeComparers.size();i++) {
        AtomicMessageEndComparer comparer = activeComparers.get(i);
        if (!comparer.digest(null, c)) {
          //No need to check same comparer again for the next character
          activeComparers.remove(i);
          // Removing by index shifts the list, so i steps back to avoid skipping the next
          // comparer.
          i--;
          // Zero-length matches are dropped, including a message that matched the whole way to its
          // start.
          if (comparer.matchLength()>0) {
            //matched at least partially
            finishedComparers.add(comparer);
          }
        }
      }
      //no need to process anymore - nothing to match against.
      if (activeComparers.size() == 0) {
        break;
      }
    }
    // Comparers still active when the content runs out are not returned. They are unfinished, and
    // matchLength() would throw on them.
    return finishedComparers;
  }

  
  public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
    this.dbProxyWrapper = dbProxyWrapper;
  }
  
  public void setSuspectedToKnownSuffixTool(
      SuspectedToKnownSuffixTool suspectedToKnownSuffixTool) {
    this.suspectedToKnownSuffixTool = suspectedToKnownSuffixTool;
  }
}
