package com.valvoza.commons.externalDataModel;

import com.valvoza.commons.utils.ExternalObjectType;

/**
 * Represents a single external object as digested from the PCE. Generally immutable.
 */
public interface IExternalObjectEx extends IDataModelElementEx {
    /**
     * Returns the type of the external object
     * attachment/embedded image
     */
    ExternalObjectType getObjectType();

    /**
     * The CID string of the object
     */
    String getContentId();

    /**
     * The file name of the external object
     */
    String getName();

    /**
     * The unique object ID of this external object
     */
    String getClientId();
}
