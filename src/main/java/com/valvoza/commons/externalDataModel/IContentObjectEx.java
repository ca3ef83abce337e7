package com.valvoza.commons.externalDataModel;

/**
 * very generic interface for content objects
 */
public interface IContentObjectEx extends IDataModelElementEx {
}
