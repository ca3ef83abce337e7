package com.valvoza.commons.dataModel;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.htmlUtils.HtmlDataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the main data structure for the conversation. It is a message as sent from one client to another.
 * It may be shown to the user as part of a cheat, and may be part of different emails. 
 */
public interface IAtomicMessage extends IDataModelElement{
  
  /**
   * Return the sender of this atomic message
   */
  IContact getFrom();
  
  /**
   * return the primary to this atomic message. 
   */
  List<IContact> getTo();
  
  /**
   * return the primary CC of this atomic message.
   */
  List<IContact> getCc();

  /**
   * return the primary BCC of this atomic message. (usually there are none...)
   */
  List<IContact> getBcc();

  /**
   * Return the subject of this atomic message
   */
  String getSubject();
  
  /**
   * Return the messages that this message directly references, aka we know it is directly 
   * a child of this message. Usually Phase II should fill in this field, for example by 
   * comparing hash values and time of message.
   */  
  List<IAtomicMessage> getParents();

  /**
   * Set the messages that this message directly references.
   */
  void setParents(List<IAtomicMessage> parents);
  
  /**
   * Return the messages that this message is directly referenced by, aka we know it is directly 
   * a parent of the given messages. Usually Phase II should fill in this field, for example by 
   * comparing hash values and time of message.
   */  
  List<IAtomicMessage> getChildren();

  /**
   * Set the messages that this message is directly referenced by.
   */
  void setChildren(List<IAtomicMessage> children);

  /**
   * Return true if this message is an ancestor of the given message.
   */
  boolean isAncestorOf(IAtomicMessage message);

  /**
   * Return if this atomic message comes from a client where it is suspected
   * that the eptEndIndex value saved is valid until changed by administrator.
   * Example to such clients are known clients (which we decided that there is
   * typically a code block in the end which does not change) or ones which we
   * learned their suffixes. if this returns true, then do not try to learn
   * from these messages, since we might find again these eptEndIndex value in
   * places where it relates to other clients which just end with the same code
   * block
   */
  boolean isValidForSuffixLearning();

  /**
   * Saves if this atomic message is from a client where it is suspected that
   * the eptEndIndex value saved is valid until changed by administrator.
   * Example to such clients are known clients (which we decided that there is
   * typically a code block in the end which does not change) or ones which we
   * learned their suffixes. 
   */
  void setValidForSuffixLearning(boolean isValidForSuffixLearning);

  /**
   * Sets the parent of this message, in the case that the message is immediate parent / ancestor. Once we got that children, 
   * Phase II will use isImmediate/isParentImmediate to set the parent fields. 
   */
  void setParentImmediate(boolean isAncestorImmediate);

  /**
   * Returns if the parent of this message is immediate or not.
   */
  boolean isParentImmediate();
  
  /**
   * 
   * @return The HTML of the message
   */
  String getHtml();
  /**
   * 
   * @param html Saves the HTML of the message
   */
  void setHtml(String html);
  
  /**
   * 
   * @param subject The subject of the message
   */
  void setSubject(String subject);
  
  /**
   * 
   * @param from Sets the contact which sent this message
   */
  void setFrom(IContact from);

  /**
   * 
   * @param to Sets the contacts to which this message was sent
   */
  void setTo(List<IContact> to);
  
  /**
   * 
   * @param bcc Sets the contacts which were BCCed
   */
  void setBcc(List<IContact> bcc);
  
  /**
   * Sets the contacts which were CCed
   */
  void setCc(List<IContact> cc);

  /**
   * 
   * @param emailClientID save the name of the email client from which this message is derived from.
   */
  void setEmailClientID(EmailClientID emailClientID);

  /**
   * Return the name of the email client from which this message is derived from.
   */
  EmailClientID getEmailClientID();
  
  /**
   * Returns the the email which is completely digested, and from which, in case we want to show the message in its' original form
   * we can do that directly - ideally with orig HTML, or alternatively with cleanPlain text. 
   * Note:: If this email is null, and there are emails which contains the atomic message, this might cause problems in some of the 
   * functionality of the system.
   */
  IEmail getEmailContainingActualContent();
  /**
   * Set if this message is primary for an email in which it is sent. In the very few cases that 
   * a message is Secondary, that it not primary for any email, it is possible that only one
   * email is saved in this field.
   * @param email
   */
  void setEmailContainingActualContent(IEmail email);
  /**
   * Return the number of times this AtomicMessage can be found in a conversation (counting from both email body + 
   * its sub email that may be quoted). 
   */
  int getNumberOfEmailsAssociatedWithThisMessage();
  
  /**
   * Gets the AtomicMessageMetadataExtracted.
   */

  IAtomicMessageMetadata getAtomicMessageMetadata();
  
  /**
   * Sets the AtomicMessageMetadataExtracted.
   * @param atomicMessageMetadataExtracted
   */
  void setAtomicMessageMetadata(IAtomicMessageMetadata atomicMessageMetadataExtracted);

  /**
   * Return the ids of emails containing this message
   */
  List<Integer> getIdsOfContainingEmails();

  /**
   * Return the emails containing this message
   */
  List<IEmail> getContainingEmails();

  /**
   * Returns the image-to-source mapping object; this interface has no setter for it, so the
   * implementing class is the one that fills it.
   */
  IImageToSourceMapping getImageToSourceMapping();
  
  /**
   * Counterpart of addAtomicMessageToEmailMapping, with one IAtomicMessageToEmailMapping per
   * appearance of this message in an email; the sort order is set by the implementing class.
   */
  public List<IAtomicMessageToEmailMapping> getSortedAtomicMessageToEmailMapping();

  /**
   * gets the basic reason why we don't want to use this message as suffix. These include the following:
   * 1. If this is the longest message - if it is, then it should be immediately ignored, since in many cases
   *    it contains both quoted and non quoted text.
   * 2. if the message is quoted in the first email in the longest conversation it appears, it should be ignored
   *    since that email is usually longer than other emails. 
   *    
   * if none of the above, there is suspicion that the message might be suffix but it cannot be sure).
   */
  public List<ISuffix> getContainedSuspecetdSuffixes();

  /**
   * Sets the basic reason why we don't want to use this message as suffix. These include the following:
   * 1. If this is the longest message - if it is, then it should be immediately ignored, since in many cases
   *    it contains both quoted and non quoted text.
   * 2. if the message is quoted in the first email in the longest conversation it appears, it should be ignored
   *    since that email is usually longer than other emails. 
   *    
   * if none of the above, there is suspicion that the message might be suffix but it cannot be sure).
   */
  public void setContainedSuspecetdSuffixes(List<ISuffix> containedSuspecetdSuffixes);
     

  /**
   * Returns true if this message is concatenated from different atomic messages as appears in the inner layer.
   */
  boolean canMergeWithOtherMessages();
  
  /**
   * Return the hash value of the endPhpTree Map marked to the end
   */
  public int getEptEndHash();
  
  /**
   * Set the hash of the part of the EPT located after the part of the message
   */
  public void setEptEndHash(int eptEndHash);

  /**
   * @return this atomic message's ept 
   */
  EPT getEpt();

  /**
   * Save this atomic message's ept
   * @param ept
   */
  void setEpt(EPT ept);
  
  /**
   * @return return a list of all RAMMs embedded to this atomic message object 
   */
  public List<IContentObject> getEmbeddedObjects();
  
  /**
   * 
   * @param embeddedObjects A list of RAMM objects containing all the embedded ones (in general different atomic
   * messages containing this object might have different embedded objects perhaps as quoted ones).
   */
  
  public void setEmbeddedObjects(List<IContentObject> embeddedObjects);

  /**
   * 
   * @return true if this message has any embedded images
   */
  public Boolean hasEmbeddedImages();

  
  /**
   * 
   * @return return a list of all RAMMs that are not embedded object (mostly images) to this atomic message object 
   */
  public List<IContentObject> getNonEmbeddedObjects();
  
  /**
  *
  * @param nonEmbeddedObjects A list of RAMM objects containing all the non embedded ones.
  */
 
  public void setNonEmbeddedObjects(List<IContentObject> nonEmbeddedObjects);
  
  /**
   * 
   * @return true if this message has any non embedded objects
   */
  public Boolean hasNonEmbeddedObjects();

  /**
   * 
   * @param hasNonEmbeddedObjects true if this message has any non embedded objects
   */

  public void setHasNonEmbeddedObjects(Boolean hasNonEmbeddedObjects);

  /**
   * 
   * @return the data  relevant for this atomic message, needed fpr displaying it in the conversation view.
   */
  public HtmlDataObject getHtmlData();

  /**
   * 
   * @param htmlData Sets the data needed (as list of RAMMs) for displyaing the message
   */
  public void setHtmlData(HtmlDataObject htmlData);

  /**
   * 
   * @return updated time in pair with MessageDataModelIndex.getLatestTimeHandled()
   */
  public long getUpdatedToTime();

  /**
   * set the updatedToTime
   * @param updatedToTime
   */
  public void setUpdatedToTime(long updatedToTime);

  /**
   * 
   * @return Receive time of atomic message, i.e. not including possible time shift.
   */
  public long getReceivedTimestamp();

  /**
   * Set the timestamp in which messages was received (without any time shift)
   * @param receivedTimestamp
   */
  public void setReceivedTimestamp(long receivedTimestamp);


  /**
   * Set the parsing data of the atomic message.
   */
  
  public void setParsingData(ParsingContentData atomicMessageNameAndData);

  /**
   * 
   * @return How this atomic message should look in the conversation view,
   * as well as some metadata (e.g. if there is display part inside) needed for the detector
   * process of the atomic message.
   */
  ParsingContentData getParsingData();

  /**
   * Saves the text string of the reciept.
   * @param receivedTime
   */
   public void setReceivedTime(String receivedTime);
   
   /**
    * @return the text string of teh receipt
    */
   public String getReceivedTime();
  /**
   * @return the email which contains this message as primary one.
   */
  
  public IEmail getEmailAsPrimary();
  /**
   * Set the first email which digested this message.
   */
  public void setFirstEmailDigestedWithMessage(IEmail emailDigestedWithMessage);

  /**
   * Is this message is primary for at least one email.
   */
  public boolean isPrimary();

  /**
   * The conversation in which this messages is member
   */
  public IConversation getConversation();
  /**
   * Set the conversation in which this message is member
   * @param conversation linked to AtomicMessage
   */
  public void setConversation(IConversation conversation);
  
  /**
   * used for the pairing of thread Index with AtomicMessage
   * @param atomicMessageToEmailMapping
   */
  public void addAtomicMessageToEmailMapping(IAtomicMessageToEmailMapping atomicMessageToEmailMapping);

  /**
   * Returns true if this is a root message.
   */
  public boolean isRoot();

  /**
   * Indication if this message contains other messages
   */
  boolean hasChildren();

  /**
   * ContactData form of the sender, kept beside the IContact set by setFrom; this interface does
   * not link the two, so callers set each one.
   */
  public void setFromContactData(ContactData fromContactData);

  /**
   * Takes any List, while getToContactDatas returns ArrayList; an implementation that stores the
   * given list has to copy it into an ArrayList for the getter to return it.
   */
  public void setToContactDatas(List<ContactData> toContactDatas);

  /**
   * Same List-in, ArrayList-out contract as setToContactDatas, here for the BCC recipients.
   */
  public void setBccContactDatas(List<ContactData> bccContactDatas);

  /**
   * Same List-in, ArrayList-out contract as setToContactDatas, here for the CC recipients.
   */
  public void setCcContactDatas(List<ContactData> ccContactDatas);

  /**
   * The via contact is held in both forms as well, but as a single value, not a list like to, cc
   * and bcc.
   */
  public void setViaContactData(ContactData viaContactData);

  /**
   * IContact form of the via contact, the counterpart of setViaContactData.
   */
  public void setVia(IContact via);

  /**
   * Returns the ContactData form set through setViaContactData.
   */
  public ContactData getViaContactData();

  /**
   * Returns the IContact form set through setVia.
   */
  public IContact getVia();

  /**
   * Declared as ArrayList, so callers may use ArrayList-specific methods and an implementation
   * cannot return another List type.
   */
  public ArrayList<ContactData> getCcContactDatas();

  /**
   * ContactData form of the sender, the counterpart of getFrom.
   */
  public ContactData getFromContactData();

  /**
   * Declared as ArrayList, like the CC and BCC getters.
   */
  public ArrayList<ContactData> getToContactDatas();

  /**
   * Declared as ArrayList; BCC lists are often empty.
   */
  public ArrayList<ContactData> getBccContactDatas();

  /**
   * Kept apart from getSubject and has no setter in this interface, so its value comes from the
   * implementing class.
   */
  public String getSearchableSubject();

  /**
   * 
   * @return the first email which digested this atomic message (ie it contain the atomic message
   * not within any quoted/forwarded part).
   */
  public IEmail getFirstEmailDigestedWithMessage();


}
