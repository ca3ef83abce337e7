package com.valvoza.commons.dataModel;

/**
 * this class stores a string paired with a DB element.
 */
public interface IDataModelToStringMappingElement extends IDataModelElement {
	String getStringValue();

	/**
	 * Boxed getter but primitive setter; unboxing a null return throws NullPointerException.
	 */
	Integer getElementId();

	/**
	 * returns a new instance of the object
	 */
	IDataModelToStringMappingElement getNewObject();

	void setElementId(final int objectToKeepId);

	void setStringValue(final String stringValue);

}
