package com.valvoza.db.dbProxy;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IConversationStructure;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IEmailStructure;
import com.valvoza.commons.utils.EmailSpecificConversationStructureData;
import com.valvoza.commons.utils.EmailStructureUtil;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Splits the conversation's ordered message list around one email. Past is everything before the
 * email's last message. Current runs from the last message to the primary (first) message. Future
 * is everything after the primary. Lists and counters are computed lazily on first use. Example:
 * with 6 ids, the last message at index 1 and the primary at index 3, past holds index 0, current
 * holds indices 1 to 3, and future holds indices 4 and 5.
 */
public class EmailStructure implements IEmailStructure
{

  private final static Logger log = Logger.getLogger(EmailStructure.class);
  private final static Logger performanceLog = Logger.getLogger("performance." + log.getName());
  boolean countersInitialized = false;

  /**
   * -1 means not yet computed. The counters are set to 0 when the conversation holds only the
   * email's own messages.
   */
  int primaryIndex = -1;
  int lastEmailMsgIndex = -1;

  int currentRelatedCount = -1;
  int pastDirectCount = -1;
  int pastRelatedCount = -1;
  int futureDirectCount = -1;
  int futureRelatedCount = -1;

  // message lists, lazily initialized
  private List<Integer> allMessageIds = null;
  private List<IAtomicMessage> allMessages = null;
  private List<IAtomicMessage> pastMessages = null;
  private List<IAtomicMessage> currentMessages = null;
  private List<IAtomicMessage> futureMessages = null;

  private final IEmail email;
  private HashSet<Integer> currentThreadMessageIds;
  private final IConversationStructure conversationStructure;

  private final int lastEmailMsgId;
  private final int primaryMsgId;

  /**
   * The email must have at least one message id, otherwise get throws IndexOutOfBoundsException.
   */
  public EmailStructure(IEmail email, IConversationStructure conversationStructure)
  {
    this.email = email;
    this.conversationStructure = conversationStructure;
    allMessageIds = conversationStructure.getAllMessageIds(); // not lazily initialized

    List<Integer> emailMessageIds = email.getMessageIds();
    lastEmailMsgId = emailMessageIds.get(emailMessageIds.size() - 1);
    primaryMsgId = emailMessageIds.get(0);

  }

  /**
   * Both ids must be in allMessageIds, or IllegalArgumentException is thrown. The split also needs
   * lastEmailMsgIndex <= primaryIndex, because subList rejects a start index greater than its end
   * index.
   */
  private void computeMessageIndexes()
  {
    // All atomic messages of the conversation are divided into three sections: past, current and future.
    // Everything before the index of the last AM of the email is "past".
    lastEmailMsgIndex = allMessageIds.indexOf(lastEmailMsgId);
    if (lastEmailMsgIndex == -1)
    {
      throw new IllegalArgumentException("Failed dividing the email to past, current and future (couldn't find the index" +
          " of the last AM in the email: " + lastEmailMsgId + ")");
    }

    // Everything from the last AM up to the primary AM is "current".
    primaryIndex = allMessageIds.indexOf(primaryMsgId);
    if (primaryIndex == -1)
    {
      throw new IllegalArgumentException("Failed dividing the email to past, current and future (couldn't find the index" +
          " of the primary AM in the email: " + primaryMsgId + ")");
    }
  }

  private void prepareMessageLists()
  {
    // initCounters must run first. It sets the two indexes used by the subList calls below, even
    // when it returns early.
    initCounters();

    // futureMessages is assigned last, so a non-null value means all lists are ready.
    if (futureMessages != null)
      return;

    LogMF.debug(log, "Preparing message lists for email [{0}]", email.getId());

    PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("Preparing EmailStructure message lists");

    // The past, current and future lists are sub lists of all the conversation's messages.
    // The future list is empty (never null) if there are no messages after the current section.

    allMessages = conversationStructure.getAllMessages();
    // The three lists are subList views of allMessages, not copies. A structural change to
    // allMessages invalidates them.
    pastMessages = allMessages.subList(0, lastEmailMsgIndex);
    currentMessages = allMessages.subList(lastEmailMsgIndex, primaryIndex + 1);
    if (primaryIndex + 1 != allMessages.size())
    {
      futureMessages = allMessages.subList(primaryIndex + 1, allMessages.size());
    }
    else
    {
      futureMessages = new ArrayList<>();
    }

    LogMF.debug(performanceLog, "Finished preparing message lists for email {0}. Total time was {1}.", email.getId(),
        perfUtil.stop());
  }

  /**
   * Returns the id of the last {@link IAtomicMessage} of the {@link IEmail} in this {@link EmailStructure}.
   */
  @Override
  public int getLastMsgInEmailId()
  {
    return lastEmailMsgId;
  }

  /**
   * This method gets a message Id in the conversation and returns true if it is in the same thread as the email related to
   * this {@link EmailStructure}.
   * 
   * @param msgId
   *          The id of some message
   * @return TRUE iff the message is in the current thread (of the current email)
   */
  @Override
  public boolean isInCurrentThread(int msgId)
  {
    if (currentThreadMessageIds == null)
    {
      initCurrentThread();
    }
    return currentThreadMessageIds.contains(msgId);
  }

  private void initCurrentThread()
  {
    LogMF.debug(log, "Initializing current thread for email [{0}]", email.getId());

    getAllMessages(); // prepares the message lists first
    currentThreadMessageIds = EmailStructureUtil.calcMessagesInCurrentThread(email);
  }

  @Override
  public List<IAtomicMessage> getAllMessages()
  {
    prepareMessageLists();
    return allMessages;
  }

  /**
   * Returns the IDs of all AMs in the conversation of the email.
   */
  @Override
  public List<Integer> getAllMessageIds()
  {
    return allMessageIds;
  }

  @Override
  public List<IAtomicMessage> getPastMessages()
  {
    prepareMessageLists();
    return pastMessages;
  }

  @Override
  public List<IAtomicMessage> getCurrentMessages()
  {
    prepareMessageLists();
    return currentMessages;
  }

  @Override
  public List<IAtomicMessage> getFutureMessages()
  {
    prepareMessageLists();
    return futureMessages;
  }

  private void initCounters()
  {
    if (countersInitialized)
      return;

    LogMF.debug(log, "Initializing EmailStructure counters for email [{0}]", email.getId());

    PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("Initializing EmailStructure counters");

    computeMessageIndexes();

    if (!hasAdditionalMessages())
    {
      // The conversation holds only the email's own messages, so all the counters are zero.
      currentRelatedCount = 0;
      pastDirectCount = 0;
      pastRelatedCount = 0;
      futureDirectCount = 0;
      futureRelatedCount = 0;
      countersInitialized = true;
      return;
    }

    EmailSpecificConversationStructureData emailSpecificStructureData = conversationStructure
        .getEmailSpecificStructureData(email.getId());

    // The conversation structure already holds the count of descendants of the primary AM.
    futureDirectCount = emailSpecificStructureData.numberOfDescendantsOfPrimary;
    // Example: with 6 ids and the primary at index 3, this gives 6 - 3 - 1 = 2 future messages.
    int futureAllCount = allMessageIds.size() - primaryIndex - 1;

    // The rest of the future messages are related ones.
    futureRelatedCount = futureAllCount - futureDirectCount; // without the ones that are already counted

    // Count of messages in the current section
    int lengthOfCurrentIncludingRelated = (primaryIndex - lastEmailMsgIndex + 1);
    // Now subtract the count of the email messages
    currentRelatedCount = lengthOfCurrentIncludingRelated - email.getMessageCount();

    // The ancestors of the email's last message are the direct past messages.
    pastDirectCount = emailSpecificStructureData.numberOfAncestorsOfLastMessage;
    // The past section covers indices 0 to lastEmailMsgIndex - 1, so its size equals that index.
    int pastAllCount = lastEmailMsgIndex;
    // So we subtract the rest
    pastRelatedCount = pastAllCount - pastDirectCount;

    countersInitialized = true;

    LogMF.debug(performanceLog, "Finished initializing EmailStructure counters for email {0}. Total time was {1}.",
        email.getId(), perfUtil.stop());
  }

  /**
   * Compares counts only. It is true when the conversation holds any message that is not one of
   * the email's.
   */
  @Override
  public boolean hasAdditionalMessages()
  {
    return email.getMessageCount() != allMessageIds.size();
  }

  @Override
  public int getAllCurrentMessageCount()
  {
    initCounters();
    return currentRelatedCount + email.getMessageCount();
  }

  @Override
  public int getCurrentRelatedCount()
  {
    initCounters();
    return currentRelatedCount;
  }

  @Override
  public int getEmailMsgCount()
  {
    initCounters();
    return email.getMessageCount();
  }

  @Override
  public int getPastDirectCount()
  {
    initCounters();
    return pastDirectCount;
  }

  @Override
  public int getPastRelatedCount()
  {
    initCounters();
    return pastRelatedCount;
  }

  @Override
  public int getAllPastCount()
  {
    initCounters();
    return pastDirectCount + pastRelatedCount;
  }

  @Override
  public int getFutureDirectCount()
  {
    initCounters();
    return futureDirectCount;
  }

  @Override
  public int getFutureRelatedCount()
  {
    initCounters();
    return futureRelatedCount;
  }

  @Override
  public int getAllFutureCount()
  {
    initCounters();
    return futureDirectCount + futureRelatedCount;
  }

  /**
   * Does not use the counters.
   */
  @Override
  public int getAllAdditionalMessagesCount()
  {
    initCounters();
    return allMessageIds.size() - email.getMessageCount();
  }

  @Override
  public int getTotalRelatedCount()
  {
    initCounters();
    return getCurrentRelatedCount() + getPastRelatedCount() + getFutureRelatedCount();
  }

}
