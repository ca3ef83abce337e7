/*
 * Wraps parsing content data as a data model element with its own id, read and replaced through a
 * getter and setter.
 */
package com.valvoza.commons.dataModel;

import com.valvoza.commons.formats.contentData.ParsingContentData;

/**
 * @see ParsingContentData
 */
public interface IParsingDataContentDBWrapper extends IDataModelElement {
	@Override
	public int getId();

	public ParsingContentData getParsingData();

	public void setParsingData(final ParsingContentData parsingData);

	/** just re-pull from the current object */
	@Override
	public void refresh();
}
