/*
 * Scores the email suffixes found at the end of the last message of an email that has more than
 * one message. learnAdditions gathers candidate suffixes from the global email suffix contact and
 * from the last message's sender. It reads that message's clean plain text from its parsing data
 * and passes both to the injected SuffixesContentIdentifier. The matches go to
 * handleFoundSuffixes, which asks the injected ISuffixKnownDecider whether each suffix is known
 * and raises its score when it is not. The three collaborators are set through setters and are
 * used without null checks.
 */
package com.valvoza.additionLearning;

import com.valvoza.additionIdentification.AdditionIdentificationData;
import com.valvoza.additionIdentification.ISuffixKnownDecider;
import com.valvoza.commons.dataModel.IAddition;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This class implements finding suffixes in emails using {@link SuffixesContentIdentifier}. 
 * The class will search for matching suffixes in the last message only.
 *
 */
public class SimpleEmailSuffixLearner implements IEmailSuffixLearner{

  private static final Logger logger = Logger.getLogger(SimpleEmailSuffixLearner.class);
  /**
   * Separate logger under a "userdata." prefix, so that log lines carrying message text and suffix
   * contents can be enabled apart from the ordinary log.
   */
  private static final Logger userDataLogger = Logger.getLogger("userdata."+logger.getName());

  
  SuffixesContentIdentifier suffixesIdentifier;
  IDBProxyWrapper dbProxyWrapper;
  private ISuffixKnownDecider suffixKnownDecider;  

  @SuppressWarnings("boxing")
  @Override
  public void learnAdditions(IEmail email) {
    // The timer is stopped in the finally block, so it also stops on the early returns and when an
    // exception is caught.
    PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName(
        "SimpleEmailSuffixLearner: learnAdditions");
       
    try {

      if (logger.isDebugEnabled()) {
        LogMF.debug(logger, "Trying to find suffixes for Email [{0}].", email.getId());
      }

      // An email with a single message is skipped before any database access.
      if (email.getMessageCount() == 1) {
        LogMF.debug(logger, "Email [{0}] has only 1 message. Not learning email suffixes.", email.getId());
        return;
      }

      List<IAtomicMessage> emailMsgs = email.getMessages();

      // collect the global email suffixes and the suffixes of the last message's sender
      List<ISuffix> suffixes = loadGlobalEmailSuffixes();
      // Only the last message is examined, and only its sender's suffixes join the global ones as
      // candidates.
      IAtomicMessage lastMsg = emailMsgs.get(emailMsgs.size() - 1);
      List<ISuffix> senderSuffixes = getSenderSuffixes(lastMsg.getFrom());
      suffixes.addAll(senderSuffixes);

      // get the clean ept of the last message
      ParsingContentData lastMsgParsingData = lastMsg.getParsingData();
      // Without parsing data there is no clean text to match, so the email is left unscored and a
      // warning is logged.
      if (lastMsgParsingData == null) {
        LogMF.warn(logger, "Primary message {0} have no parsingData. Not identifying suffixes on email.", lastMsg.getId());
        return;
      }
      EPT lastMsgContent = lastMsgParsingData.getCleanPlainText(lastMsgParsingData.getCurrentMessageStartIndex(), null);

      // Every candidate, global or sender-specific, is matched against the whole clean text of the
      // last message.
      List<AdditionIdentificationData> foundSuffixes = suffixesIdentifier.matchSuffixesOnEntireContent(
          lastMsgContent, suffixes);
      
      // The log string, which holds the full message text, is built only when trace is enabled on
      // the user-data logger.
      if (userDataLogger.isTraceEnabled()) {
        StringBuilder log = new StringBuilder("When learning suffixes on email ");
        log.append(email).append(", msg ept \n[\n").append(lastMsgContent).append("\n].");
        log.append("Possible suffixes are ").append(suffixes);
        log.append(". Found ").append(foundSuffixes.size()).append(" suffixes: ").append(foundSuffixes);
        userDataLogger.trace(log);
      }
      
      handleFoundSuffixes(foundSuffixes);
    }

    catch (Exception exception) {
      // Any exception, including one from a collaborator, is logged with the email id and
      // swallowed, so learning failures never reach the caller.
      logger.error("Failed learning suffixes on email " + email.getId() + ": ", exception);
    }
    finally {
      perfUtil.stop();
    }
  }

  /**
   * Walks the matches in order and stops at the first one that is not an email suffix, or that
   * stays unknown after one extra score point. Matches with a null addition are skipped, and
   * matches after the stopping point are left unscored.
   */
  private void handleFoundSuffixes(List<AdditionIdentificationData> foundSuffixes) {
    for (AdditionIdentificationData additionIdentificationData : foundSuffixes) 
    {
      IAddition addition = additionIdentificationData.addition;
      
      if (addition == null){
        continue;
      }
      
      if (!(addition instanceof ISuffix))
      {
        // we expect only suffixes here
        break;
      }
      
      ISuffix suffix = (ISuffix)addition;
      
      if (!suffix.isEmailSuffix()) {
        // we expect only email suffixes here
        break;
      }
      
      //Update suffix score:
     if (suffixKnownDecider.isSuffixKnown(suffix))
       {
         //KNOWN - GO ON
         continue;
       }
     //else - the score was not enough, update and try again
     int score = suffix.getScore();
     // With SimpleLearningSuffixKnownDecider, which raises the score on each check, a suffix at
     // score 2 goes to 3 on the first check, to 4 here and to 5 on the second check.
     suffix.setScore(score+1);

     if (suffixKnownDecider.isSuffixKnown(suffix))
       {
         //KNOWN - GO ON
         continue;
       }
     else {
      // A suffix still unknown ends the loop, so later matches are not scored in this pass.
      break;
       }
    }
  }


  /**
   * loads the suffix from the global suffix contact
   * @return the suffixes of the global email suffix contact
   */
  private List<ISuffix> loadGlobalEmailSuffixes() {
    return dbProxyWrapper.getDBProxy().getGlobalEmailSuffixContact().getSuffixes();
  }

  /**
   * A null sender gives an empty list, so only the global suffixes are used.
   */
  private List<ISuffix> getSenderSuffixes(IContact contact) {
    if (contact == null) {
      return Collections.emptyList();
    }
    return contact.getSuffixes();
  }
  
  public void setSuffixesIdentifier(SuffixesContentIdentifier suffixesIdentifier) {
    this.suffixesIdentifier = suffixesIdentifier;
  }
  
  public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
    this.dbProxyWrapper = dbProxyWrapper;
  }
  
  public ISuffixKnownDecider getSuffixKnownDecider() {
    return suffixKnownDecider;
  }
  
  public void setSuffixKnownDecider(ISuffixKnownDecider suffixKnownDecider) {
    this.suffixKnownDecider = suffixKnownDecider;
  }

}
