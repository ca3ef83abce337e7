/*
 * Exposes an IEPTElement with an addition id, its html, and flags for passing the addition and
 * ignoring inner content.
 */
package com.valvoza.commons.formats.contentData.metaData;

import com.valvoza.commons.formats.ept.IEPTElement;

public interface IContentMetaDataWithAddition {
	public IEPTElement getElement();
	public Integer getAdditionId();
	public String getAdditionElementHtml();
	public boolean shouldPassAddition();
	public boolean shouldIgnoreInsideContent();
}
