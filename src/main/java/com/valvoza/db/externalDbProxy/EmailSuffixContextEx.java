/*
 * Adapts an internal IEmailSuffixContext to the external interface. It returns the context's id
 * directly and wraps the linked suffix, atomic message and email through DBIntefaceCoverter as
 * SuffixEx, AtomicMessageEx and EmailEx. getImplementor exposes the wrapped context to
 * package-internal code.
 */
package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.dataModel.IEmailSuffixContext;
import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.externalDataModel.IEmailSuffixContextEx;
import com.valvoza.commons.externalDataModel.ISuffixEx;

public class EmailSuffixContextEx implements IEmailSuffixContextEx, IDataModelExInternalFunctions
{

    /**
     * Final reference set once by the constructor; every getter delegates to it.
     */
    private final IEmailSuffixContext suffixContext;

    public EmailSuffixContextEx(IEmailSuffixContext implementor)
    {
        this.suffixContext = implementor;
    }

    @Override
    public int getId()
    {
        return suffixContext.getId();
    }

    @Override
    public ISuffixEx getSuffix()
    {
        return (ISuffixEx) DBIntefaceCoverter.convert(suffixContext.getSuffix(), SuffixEx.class);
    }

    @Override
    public IAtomicMessageEx getAtomicMessage()
    {
        return (IAtomicMessageEx) DBIntefaceCoverter.convert(suffixContext.getAtomicMessage(), AtomicMessageEx.class);
    }

    @Override
    public IEmailEx getEmail()
    {
        // Each call converts afresh; for an EmailEx the conversation generation snapshot is taken
        // when that wrapper is built.
        return (IEmailEx) DBIntefaceCoverter.convert(suffixContext.getEmail(), EmailEx.class);
    }

    @Override
    public IDataModelElement getImplementor()
    {
        return suffixContext;
    }

}
