package com.valvoza.commons.dataModel;

import java.util.List;

/**
 * This interface defines a list of AtomicMessages belonging to the same conversation
 */
public interface IConversation extends IDataModelElement{
 
  /**
   * Returns true if the conversation can still merge with more atomic messages. 
   */
  boolean canMergeMoreMessagesIntoConversation();
  
  /**
   * Returns the latest time that an email belonging to this conversation was sent
   */
  long getLatestEmailTimestamp();
  
  /**
   * @return latest email ID of this conversation.
   */
  Integer getLatestEmailId();
  
  /**
   * Returns the last change generation of this conversation
   */
  long getLastChangeGeneration();
  
  /**
   * Return number of all AtomicMessages in this conversation (Note: it is given,
   * and handled already here since sometimes we want to have access to this info 
   * even without the obligatory slow loading of all messages)
   */

  int getMessageCount();

  /**
   * Return the emails which create the conversation
   */
  List<IEmail> getEmails();

  /**
   * set the emails which create the conversation
   * @param emails
   */
  public void setEmails(List<IEmail> emails);

  /**
   * @return The message that is the root of message tree for the current conversation
   */
  IAtomicMessage getRoot();

  /**
   * Return subject for current conversation
   */
  public abstract String getDisplayableSubject();
  /**
   * Return subject for current conversation
   */
  public abstract String getSubject();

  /**
   * Get all messages in cnversation (might be time consuming to retrieve if not stored in the DB
   */
  public abstract List<IAtomicMessage> getMessages();

  /**
   * Get a List of all IDs of the latest time stamp of the emails which are used to save this conversation
   */
  public abstract List<Integer> getMessageIds();

  /**
   * Get a List of all IDs stored in this conversation in the order they appear in the conversation
   */
  public abstract List<Integer> getOrderedMessagesIds();

  /**
   * Get a list of all atomic messages in order, from the oldest ancestor down (breadth first search, with messages ordered according to their appearance in emails)
   */
  public abstract List<IAtomicMessage> getOrderedMessages();
  /**
   * Positional lookup of one message in this conversation. getMessageCount is stored apart from
   * the message list so the count is known without the slow load that getMessages may need, so
   * positional access can be the costly part. getMessageIds and getOrderedMessagesIds differ in
   * order: only the latter follows the conversation order, which getOrderedMessages gives oldest
   * ancestor first, breadth first. getLatestEmailId returns a boxed Integer, so a null return
   * throws NullPointerException when unboxed into an int.
   */
  public abstract IAtomicMessage getMessageAtIndex(int i);

  /**
   * Return all known Contact in the conversation
   */
  public abstract List<IContact> getConversationContacts();

  /**
   * sets the known contacts IDs along with current conversation
   * with largest updatedToTime in the list
   * @param conversationContacts
   */
  public abstract void setConversationContacts(List<IContact> conversationContacts);

  /**
   * Returns the structure of the conversation - the way ancestors connect to children and parents to children.
   * This is replacing in most places the usage of conversations lists itself, which are used only as relevant 
   * storage in the DB.  
   */
  public IConversationStructure getConversationStructure();

  /**
   * Set the conversation structure object, which holds the links between children and parents which are determine
   * based on the atomic messages objects and their email.
   */
  public void setConversationStructure(IConversationStructure conversationStructure);
  

  /**
   * Set the last change generation of this conversation
   */
  public void setLastChangeGeneration(long lastChangeGeneration);

  /**
   * Get the last email received in this conversation
   */
  public IEmail getLatestEmail();

  /**
   * set the last email received in this conversation
   * @param latestEmail
   */
  public void setLatestEmail(IEmail latestEmail);

  /**
   * Return the number email contained in this conversation
   */
  public int getNumberOfEmails();

  /**
   * Set the messages belonging to this conversation.
   * @param messages
   */
  public void setMessages(List<IAtomicMessage> messages);

  /**
   * Return the emailClientIds of the contained all emails in conversation, formatted as string for saving into DB
   */
  public abstract List<String> getEmailClientIds();

  /**
   * Set if this conversation can still merge more mssage in it (based on atomic message structure)
   * @param canMergeMoreMessagesIntoConversation
   */
  public void setCanMergeMoreMessagesIntoConversation(
      boolean canMergeMoreMessagesIntoConversation);

  /**
   * Set the subject of the most recent message in this conversation.
   */
  public void setSubject(String subjectOfMostRecentMessage);
  
}
