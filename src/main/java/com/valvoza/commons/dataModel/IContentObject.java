package com.valvoza.commons.dataModel;

import com.valvoza.commons.utils.ContentObjectType;

/**
 * This interface is a father class for contents embedded and non embedded in atomic messages (mostly images)
 */
public interface IContentObject extends IDataModelElement{

  /** 
   * @return The type of the content object - e.g. singleImage (for an embedded, so far the only case) 
   */
  public ContentObjectType getContentobjectType();

}
