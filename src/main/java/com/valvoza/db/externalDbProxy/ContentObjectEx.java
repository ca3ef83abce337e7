/*
 * Wraps an internal content object for external callers and exposes only its id and, for internal
 * code, the wrapped object itself.
 */
package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.IContentObject;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.externalDataModel.IContentObjectEx;

public class ContentObjectEx implements IContentObjectEx, IDataModelExInternalFunctions {
    /**
     * Read by both getters and set only in the constructor.
     */
    IContentObject contentObject;

    public ContentObjectEx(IContentObject implementor) {
        contentObject = implementor;
    }

    @Override
    public int getId() {
        return contentObject.getId();
    }

    @Override
    public IDataModelElement getImplementor() {
        return contentObject;
    }
}
