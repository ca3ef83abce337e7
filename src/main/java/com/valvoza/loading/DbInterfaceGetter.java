package com.valvoza.loading;

import com.valvoza.commons.interfaces.IEmailStructureCalculatorEx;
import com.valvoza.commons.interfaces.IExternalDBProxy;

import org.apache.log4j.Logger;

/**
 * A container that can transfer retrieved DB interfaces to the caller.
 *
 */
public class DbInterfaceGetter {

    private static final Logger logger = Logger.getLogger(DbInterfaceGetter.class);

    /**
     * Instances come from the Spring bean "dbInterfaceGetter" in PceLoader.LoadDbOnly; each field
     * stays null unless its setter is called.
     */
    private IExternalDBProxy externalDBProxy;


    private IEmailStructureCalculatorEx emailStructureCalculator;


    /**
     * Returns the external DB proxy
     *
     */
    public IExternalDBProxy getExternalDBProxy() {
        return externalDBProxy;
    }

    /**
     * Sets the external DB proxy...
     *
     * @param externalDBProxy
     */
    public void setExternalDBProxy(IExternalDBProxy externalDBProxy) {
        this.externalDBProxy = externalDBProxy;
    }

    public IEmailStructureCalculatorEx getEmailStructureCalculator() {
        return emailStructureCalculator;
    }

    public void setEmailStructureCalculator(IEmailStructureCalculatorEx emailStructureCalculator) {
        this.emailStructureCalculator = emailStructureCalculator;
    }

}
