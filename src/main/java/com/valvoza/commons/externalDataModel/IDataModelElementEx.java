package com.valvoza.commons.externalDataModel;

/**
 * marker interface for all objects that are part of the data model.
 * The interface exports the data getter (get id) - as all data model elements have such an impl
 */
public interface IDataModelElementEx {
    /**
     * @return A unique identifier for the object - in this case the ID in the DB
     */
    int getId();
}
