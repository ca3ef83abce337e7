package com.valvoza.commons.dataModel;

import java.util.List;

/**
 * A person seen in messages, found by email address, by name or by client id through
 * IContactToEmailAddressMapping, IContactToContactNameMapping and IClientIdToContactIdMapping, the
 * last mapping a client id to an int contact id. getUpdatedToTime is -1 until the first update.
 * When shouldHaveSuffixes is false the suffix list is expected to be empty, while the prefix list
 * may be empty in any case. A certain name or address means no alternatives are kept for it.
 */
public interface IContact extends IDataModelElement {

  /**
   * Returns the list of names the user is associates with the contact
   */
  public abstract List<String> getNames();

  /**
   * Sets the list of names which are related to this user
   * @param names
   */
  public abstract void setNames(List<String> names);

  /**
   * Return the emial address of this contact
   */
  public abstract String getEmailAddress();

  /**
   * Sets the email address of this contact
   */
  public abstract void setEmailAddress(String emailAddress);

  /**
   * @return the clientId
   */
  String getClientId();

  /**
   * @param clientId the clientId to set
   */
  void setClientId(String clientId);

  /**
   * @return Returns the list of prefixes pointing to this contact
   */
  public abstract List<IPrefix> getPrefixes();

  /**
  * 
  * @param prefixes A list of all prefixes pointing to this contact. It might be empty.
  */
  public abstract void setPrefixes(List<IPrefix> prefixes);

  /**
   * 
   * @return A list of all (valid) suffixes that points to this contact
   */
  public abstract List<ISuffix> getSuffixes();

  /**
   * @param suffixes A list of all (valid) suffixes that points to this contact
   */
  public abstract void setSuffixes(List<ISuffix> suffixes);

  /**
   * return the latest time (timestamp) that this contact was updated up to, together with relevant data. -1
   * if none. This doesn't hold a new value between the last update of this contact, and the next.
   * Contacts are update all together whenever needed, since they may point to additions which possibly 
   * hold them as important contacts for many, many messages. 
   */
  long getUpdatedToTime();
  
  /**
   * Sets the latest timestamp this contact was updated to
   * @param updatedToTime
   */
  public abstract void setUpdatedToTime(long updatedToTime);

  /**
   * Indicate that the name contained in the object is certain, i.e. no other name should 
   * be considered for this email address. Otherwise the full list of other possible names is saved.
   */
  public abstract boolean isNameCertain();
  
  /**
   * Indicate that the emailAddress is certain, i.e. no other emailAddress should be considered
   * for this contact's name
   */
  public abstract boolean isEmailAddressCertain();

  /**
   * Return if this contact is a contact which appears in email - or just in recipient/CC list.
   * If it is a contact appearing in emails, then it should have suffixes pointing to it, and
   * it might get more in the future. If it is not, it should have no suffixed (if any, they should
   * be removed).
   */
  public abstract boolean shouldHaveSuffixes();
  
  /**
   * Mark that the contact should have suffixes, i.e. it is a contact that may appear in emails. If
   * it shouldn't have suffixes, then in its creation phase of the contact, we should remove its suffixes
   * and not recalculate them.
   */
  public abstract void setShouldHaveSuffixes(boolean shouldHaveSuffixes);
}
