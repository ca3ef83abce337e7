package com.valvoza.commons.dataModel;

import java.util.List;

/**
 * Metadata of one atomic message: the subject taken from the headers, plus message id,
 * in-reply-to, references, thread topic, thread index and its prefix, importance and sensitivity.
 * The message id, thread index, thread index prefix and timestamp each have a separate certainty
 * flag, so a value can be present yet marked uncertain; readers needing an exact match check the
 * flag. The best known received timestamp is a boxed Long, so it can be null, and unboxing null
 * into a long throws NullPointerException.
 */
public interface IAtomicMessageMetadata extends IDataModelElement {
  /**
   * @return the threadIndexPrefix
   */
  String getThreadIndexPrefix();

  /**
   * @return true if it is certain that threadIndexPrefix is the correct value; false otherwise.
   */
  boolean isThreadIndexPrefixCertain();

  /**
   * @param isThreadIndexPrefixCertain the isThreadIndexPrefixCertain to set
   */
  void setIsThreadIndexPrefixCertain(boolean isThreadIndexPrefixCertain);

  /**
   * @param threadIndexPrefix the threadIndexPrefix to set
   */
  void setThreadIndexPrefix(String threadIndexPrefix);

  /**
   * The Subject extracted from the message headers.
   */
  String getSubject();

  /**
   * @param subject the subject to set
   */
  void setSubject(String subject);

  /**
   * @return the importance
   */
  String getImportance();

  /**
   * @param importance the importance to set
   */
  void setImportance(String importance);

  /**
   * @return the sensitivity
   */
  String getSensitivity();

  /**
   * @param sensitivity the sensitivity to set
   */
  void setSensitivity(String sensitivity);

  /**
   * @return the messageId
   */
  String getMessageId();

  /**
   * @param messageId the messageId to set
   */
  void setMessageId(String messageId);

  /**
   * @return the number of message in best fitting email for a given atomic message
   */
  int getNumberOfMessageInBestFittingEmail();

  /**
   * @param numberOfMessageInBestFittingEmail the number of message in best fitting email for a given
   *        atomic message
   */
  void setNumberOfMessageInBestFittingEmail(int numberOfMessageInBestFittingEmail);


  /**
   * @return the inReplyTo
   */
  String getInReplyTo();

  /**
   * @param inReplyTo the inReplyTo to set
   */
  void setInReplyTo(String inReplyTo);


  /**
   * @return the references
   */
  List<String> getReferences();

  /**
   * @param references the references to set
   */
  void setReferences(List<String> references);


  /**
   * @return the threadTopic
   */
  String getThreadTopic();

  /**
   * @param threadTopic the threadTopic to set
   */
  void setThreadTopic(String threadTopic);

  /**
   * @return the bestKnownReceivedTimestamp
   */
  Long getBestKnownReceivedTimestamp();

  /**
   * @param bestKnownReceivedTimestamp the bestKnownReceivedTimestamp to set
   */
  void setBestKnownReceivedTimestamp(Long bestKnownReceivedTimestamp);

  /**
   * @return the ExactTimestamp
   */
  boolean isExactTimestamp();

  /**
   * @param isExactTimestamp the isExactTimestamp to set
   */
  void setExactTimestamp(boolean isExactTimestamp);

  /**
   * @return the isMessageIdCertain
   */
  boolean isMessageIdCertain();

  /**
   * @param isMessageIdCertain the isMessageIdCertain to set
   */
  void setIsMessageIdCertain(boolean isMessageIdCertain);

  /**
   * @return the isThreadIndexCertain
   */
  boolean isThreadIndexCertain();

  /**
   * @param isThreadIndexCertain the isThreadIndexCertain to set
   */
  void setIsThreadIndexCertain(boolean isThreadIndexCertain);

  /**
   * @return the threadIndex
   */
  String getThreadIndex();

  /**
   * @param threadIndex the threadIndex to set
   */
  void setThreadIndex(String threadIndex);
}
