package com.valvoza.commons.dataModel;

import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.utils.AdditionCertaintyLevel;

import java.util.List;

/**
 * Defines an addition, which is a common RAMM among last numberOfMessagesInConversationWhichTriggeredAddition messages 
 */
public interface IAddition extends IDataModelElement {
  
  /**
   * Get the addition status
   */
  AdditionStatus getStatus();
  
  /**
   * Set the addition status
   */
  void setStatus(AdditionStatus status);
  
  /**
   * Save the list of contacts of this addition (from all related email)
   */
  List<IContact> getContacts();
  
  /**
   * Set the Email adresses and the IDs
   */
  void setContacts(List<IContact> contacts);
  
  /**
   * For an addition, this value contains the time that addition was updated more than the other additions.
   * while the last message contains the time for all relevant additions 
   */
  long getTimeUpdated();
  
  /**
   * Set the time addition was updated 
   */
  void setTimeUpdated(long timeUpdated);

  /**
   * Relevant only for additions with Status=CONTAINS_DELTED
   * @return a list of all atomic messages that are contained in this addition, but were deleted, and therefore
   * we don't know the time of updating them. 
   */
  List<IAtomicMessage> getContainingNotUpdatedMessages();

  /**
   * Set the not updated messages identified for this addition
   */
  void setContainingNotUpdatedMessages(List<IAtomicMessage> containingNotUpdatedMessages);

  /**
   * Get the Email Parsing Tree of this addition.
   * @return the addition's EPT
   */
  EPT getEpt();
  
  /**
   * Sets the HTML you get for the relevant message from filteredTransaction
   */
  void setHtmlString(String html);
  
  /**
   * Return HTML string
   */
  String getHtmlString();
  
  /**
   * 
   * @return if this addition relates to multiple contacts. Meaning - that it is the header or footer 
   * of an email, that contains several contacts relateing to several messages of different contacts.
   */
  boolean isMultiContact();

  /**
   * 
   * @param isMultiContact Is this addition multicontact
   */
  void setMultiContact(boolean isMultiContact);

  /**
   * 
   * @return the AdditionCertaintyLevel
   */
  AdditionCertaintyLevel getCertainty();

  /**
   * 
   * @return How good the addition matches the content
   */
  int getScore();

  /**
   * 
   * @return The classification if it's in header/footer
   */
  AdditionClassification getClassification();

  /**
   * 
   * @param classification header/footer
   */
  void setClassification(AdditionClassification classification);

  /**
   * 
   * @param score the score of the addition
   */
  void setScore(int score);

  /**
   * 
   * @param ept the addition's EPT
   */
  void setEpt(EPT ept);


}
