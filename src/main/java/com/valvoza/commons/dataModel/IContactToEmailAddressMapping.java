package com.valvoza.commons.dataModel;

/**
 * This class defines a specific email address by a contact Id. It is saved a single string, in the format
 * EmailAddress -> |delim| -> contactID
 * Where |delim| is some delimiter (e.g. ":").
 */
public interface IContactToEmailAddressMapping extends IDataModelToStringMappingElement {

  /**
   * Return the contact id mapped to this email address
   */
  public abstract IContact getContact();

  /**
   * Return the email address mapped to the contact
   */
  public abstract String getEmailAddress();

}
