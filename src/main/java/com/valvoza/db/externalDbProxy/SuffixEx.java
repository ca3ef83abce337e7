/*
 * Adapts an internal ISuffix to the external ISuffixEx interface, forwarding its id, EPT,
 * certainty, HTML string and email-suffix flag unchanged. The external type is served from the
 * model's classification. getImplementor exposes the wrapped suffix to package-internal code, and
 * EmailSuffixContextEx builds these wrappers through DBIntefaceCoverter.
 */
package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.AdditionClassification;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.externalDataModel.ISuffixEx;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.utils.AdditionCertaintyLevel;

public class SuffixEx implements ISuffixEx, IDataModelExInternalFunctions
{
    /**
     * Set once by the constructor and read by every getter.
     */
    ISuffix suffix;

    public SuffixEx(ISuffix implementor)
    {
        suffix = implementor;
    }

    @Override
    public int getId()
    {
        return suffix.getId();
    }

    @Override
    public EPT getEpt()
    {
        return suffix.getEpt();
    }

    @Override
    public AdditionClassification getType()
    {
        // External getType maps onto the model's getClassification.
        return suffix.getClassification();
    }

    @Override
    public boolean isEmailSuffix()
    {
        return suffix.isEmailSuffix();
    }

    @Override
    public AdditionCertaintyLevel getCertainty()
    {
        return suffix.getCertainty();
    }

    @Override
    public IDataModelElement getImplementor()
    {
        return suffix;
    }

    @Override
    public String getHtmlString()
    {
        return suffix.getHtmlString();
    }

}
