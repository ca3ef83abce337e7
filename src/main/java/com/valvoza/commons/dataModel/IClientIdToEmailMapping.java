package com.valvoza.commons.dataModel;

/**
 * A mapping between client Ids which identifies the records pointing to emails, and theromve mapping.
 * The client ids are saved in a dedicated table, keeping them distinct from the records they identifty.
 * This mapping is used mostly to alow recognizing if an email is already known, and if not to associted
 * it with it's (local) email id from that point forward.
 */
public interface IClientIdToEmailMapping extends IDataModelElement {

  /**
   * Returns the class's ClientId
   */
  public abstract String getClientId();

  /**
   * Return the class's emailId
   */
  public abstract int getEmailId();

  /**
   * Return if the emails fitting with this clientId appears as completely digested
   */
  public abstract boolean isCompletlyDigested();
}
