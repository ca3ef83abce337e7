package com.valvoza.commons.interfaces;

import com.valvoza.commons.externalDataModel.IEmailEx;

/**
 * Computes {@link IEmailStructureEx}
 * 
 */
public interface IEmailStructureCalculatorEx {
    
    /**
     * Computes email structure from given {@link IEmailEx} and connects it to it.<br>
     * See details at implementing class.
     * 
     * @param email
     * @param stopper
     * @return created email structure, connected to it.
     * @throws IllegalArgumentException when given email is in illegal state.
     */
    public IEmailStructureEx calculateEmailStructure(IEmailEx email, IOperationStopper stopper) throws IllegalArgumentException;
    
}
