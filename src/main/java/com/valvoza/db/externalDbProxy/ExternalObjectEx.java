/*
 * Adapts an internal IExternalObject to the external interface, forwarding its id, type, client
 * id, name and content id unchanged. getImplementor returns the wrapped object to package-internal
 * code. EmailEx creates these wrappers through DBIntefaceCoverter for both embedded and
 * non-embedded objects.
 */
package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.dataModel.IExternalObject;
import com.valvoza.commons.externalDataModel.IExternalObjectEx;
import com.valvoza.commons.utils.ExternalObjectType;

public class ExternalObjectEx implements IExternalObjectEx, IDataModelExInternalFunctions
{

    /**
     * Set once by the constructor and read by every getter.
     */
    IExternalObject externalObject;

    public ExternalObjectEx(IExternalObject implementor)
    {
        externalObject = implementor;
    }

    @Override
    public int getId()
    {
        return externalObject.getId();
    }

    @Override
    public ExternalObjectType getObjectType()
    {
        return externalObject.getObjectType();
    }

    @Override
    public String getClientId()
    {
        return externalObject.getClientId();
    }

    @Override
    public IDataModelElement getImplementor()
    {
        return externalObject;
    }

    @Override
    public String getName()
    {
        return externalObject.getName();
    }

    @Override
    public String getContentId()
    {
        return externalObject.getContentId();
    }
}
