/*
 * Adapts an internal IIntext to the external interface. The two related atomic messages, applying
 * and applied-to, are wrapped as AtomicMessageEx through DBIntefaceCoverter, while the id and
 * EptIntext pass through unchanged. getImplementor exposes the wrapped intext to package-internal
 * code.
 */
package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.dataModel.IIntext;
import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.externalDataModel.IIntextEx;
import com.valvoza.commons.utils.EptIntext;

public class IntextEx implements IIntextEx, IDataModelExInternalFunctions
{

    /**
     * Set once by the constructor and read by every getter.
     */
    IIntext intext;

    public IntextEx(IIntext implementor)
    {
        this.intext = implementor;
    }

    @Override
    public int getId()
    {
        return intext.getId();
    }

    @Override
    public IAtomicMessageEx getApplyingAM()
    {
        // Converted on each call, so repeated calls may return distinct wrappers.
        return (IAtomicMessageEx) DBIntefaceCoverter.convert(intext.getApplyingAM(), AtomicMessageEx.class);
    }

    @Override
    public IAtomicMessageEx getAppliesToAM()
    {
        return (IAtomicMessageEx) DBIntefaceCoverter.convert(intext.getAppliesToAM(), AtomicMessageEx.class);
    }

    @Override
    public EptIntext getEptIntext()
    {
        return intext.getEptIntext();
    }

    @Override
    public IDataModelElement getImplementor()
    {
        return intext;
    }

}
