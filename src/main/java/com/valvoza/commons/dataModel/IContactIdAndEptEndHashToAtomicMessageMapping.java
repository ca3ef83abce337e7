package com.valvoza.commons.dataModel;

/**
 * Used only in middle DB to map collection of atomic message ids
with same contact id and same ept end hash coming from same a client email id.
It used to calculate and update EPT duplicate matches for certain same atomic message with different locations
 **/
public interface IContactIdAndEptEndHashToAtomicMessageMapping  extends IDataModelElement {
  /**
   * set contact ID
   */
  public void setContactId(int contactId);
  /**
   * get contact ID
   */
  public int getContactId();
  
  /**
   * set ept end hash
   */
  public void  setEptEndHashValue(int eptEndHashValue);
  /**
   * get ept end hash
   */
  public int getEptEndHashValue();
  /**
   * get AtomicMessage Id
   */
  public int getAtomicMessageId();
  /**
   * get atomic message
   */
  IAtomicMessage getAtomicMessage();
  
  
}
