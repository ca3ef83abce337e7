package com.valvoza.commons.dataModel;

import com.valvoza.commons.utils.htmlUtils.HtmlDataObject;

/**
 * Interface that keep and returns the result of data objects as returned by the TransactionUnit.
 * fetchHeadAndTail. Aka its relevant HTML and images, and mapping back from index of the string inside
 * the currently shown HTML in the app back to the HTML string in the original one.
 */
public interface IAtomicMessageHtmlData extends IDataModelElement {

  /**
   * Same HtmlDataObject type as IAtomicMessage.getHtmlData; setHtml replaces the held value.
   */
  public HtmlDataObject getHtml();

  public void setHtml(HtmlDataObject atomicMessagedata);

}
