/*
 * Adapts an internal IPrefix to the external IPrefixEx interface, forwarding its id, EPT,
 * certainty and HTML string unchanged. The external type is served from the model's
 * classification. getImplementor exposes the wrapped prefix to package-internal code.
 */
package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.AdditionClassification;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.dataModel.IPrefix;
import com.valvoza.commons.externalDataModel.IPrefixEx;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.utils.AdditionCertaintyLevel;

public class PrefixEx implements IPrefixEx, IDataModelExInternalFunctions
{
    /**
     * Set once by the constructor and read by every getter.
     */
    IPrefix prefix;

    public PrefixEx(IPrefix implementor)
    {
        prefix = implementor;
    }

    @Override
    public int getId()
    {
        return prefix.getId();
    }

    @Override
    public EPT getEpt()
    {
        return prefix.getEpt();
    }

    @Override
    public AdditionClassification getType()
    {
        // External getType maps onto the model's getClassification.
        return prefix.getClassification();
    }

    @Override
    public AdditionCertaintyLevel getCertainty()
    {
        return prefix.getCertainty();
    }

    @Override
    public IDataModelElement getImplementor()
    {
        return prefix;
    }

    @Override
    public String getHtmlString()
    {
        return prefix.getHtmlString();
    }

}
