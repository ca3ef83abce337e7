package com.valvoza.commons.dataModel;

/**
 * This class defines a specific name related to a contact. It is saved a single string, in the format
 * contactId -> |delim| -> Name
 * Where |delim| is some delimiter (e.g. ":").
 */
public interface IContactToContactNameMapping extends IDataModelToStringMappingElement {

  /**
   * Return the contact id mapped to this name
   */
  public abstract IContact getContact();

  /**
   * Return the name mapped to the contact
   */
  public abstract String getName();

}
