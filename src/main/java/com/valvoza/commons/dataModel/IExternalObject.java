package com.valvoza.commons.dataModel;

import com.valvoza.commons.utils.ExternalObjectType;

/**
 * Represents a single external object as digested from the PCE. Generally immutable.
 *
 */
public interface IExternalObject extends IContentObject, IDataModelElement {

	/**
	 * Each getter here has a matching setter, so instances can be changed after creation.
	 */
	ExternalObjectType getObjectType();

	void setObjectType(final ExternalObjectType type);

	String getContentId();

	void setContentId(final String contentId);

	String getName();

	void setName(final String name);

	void setClientId(final String objectId);

	String getClientId();
}
