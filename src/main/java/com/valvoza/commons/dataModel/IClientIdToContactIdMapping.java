package com.valvoza.commons.dataModel;

/**
 * A mapping between Client Ids and cotact Ids. 
 * The elements of this mapping are used to find cotacts in the Contact table. 
 * DB form: "ClientId -> ContactId"
 */
public interface IClientIdToContactIdMapping {

  /**
   * Return the A client id.
   */
 public abstract String getClientId();
 
 /**
  * Sets the client id which is mapped to a contact
  */
 public abstract void setClientId(String clientId);

 /**
  * Returns the contact id to which we map the A client id 
  */
 public abstract int getContactId();
 
 /**
  * Set the Contact ID to which a client id is mapped.  
  */
 public abstract void setContactId(int contactId);
}
