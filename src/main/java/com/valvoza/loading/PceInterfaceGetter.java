/*
 * Plain holder for six service interfaces: external DB proxy, PCE, input adaptation engine, email
 * reply builder, and users manager actions and getter. Each has a getter and setter and no other
 * logic. Fields start null, so a getter returns null until its setter has run. PceLoader obtains
 * an instance as the "pceInterfaceGetter" bean of a Spring context and hands it to callers.
 */
package com.valvoza.loading;

import com.valvoza.commons.interfaces.IEmailReplyBuilder;
import com.valvoza.commons.interfaces.IExternalDBProxy;
import com.valvoza.commons.interfaces.IInputAdaptationEngine;
import com.valvoza.commons.interfaces.IPCE;
import com.valvoza.commons.interfaces.IUsersManagerActions;
import com.valvoza.commons.interfaces.IUsersManagerGetter;

/**
 * A container that can transfer retrieved PCE interfaces to the caller.
 *
 */
public class PceInterfaceGetter {

    /**
     * Same proxy type that DbInterfaceGetter holds for the DB-only load.
     */
    private IExternalDBProxy externalDBProxy;

    private IPCE pce;

    private IInputAdaptationEngine inputAdaptationEngine;

    private IEmailReplyBuilder emailReplyBuilder;

    /**
     * The users manager is split into an actions interface and a getter interface, each set
     * independently.
     */
    private IUsersManagerActions usersManagerActions;

    private IUsersManagerGetter usersManagerGetter;


    public IUsersManagerActions getUsersManagerActions() {
        return usersManagerActions;
    }

    public void setUsersManagerActions(IUsersManagerActions usersManagerActions) {
        this.usersManagerActions = usersManagerActions;
    }

    public IUsersManagerGetter getUsersManagerGetter() {
        return usersManagerGetter;
    }

    public void setUsersManagerGetter(IUsersManagerGetter usersManagerGetter) {
        this.usersManagerGetter = usersManagerGetter;
    }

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

    public IPCE getPce() {
        return pce;
    }

    public void setPce(IPCE pce) {
        this.pce = pce;
    }

    public IInputAdaptationEngine getInputAdaptationEngine() {
        return inputAdaptationEngine;
    }

    public void setInputAdaptationEngine(IInputAdaptationEngine inputAdaptationEngine) {
        this.inputAdaptationEngine = inputAdaptationEngine;
    }

    public IEmailReplyBuilder getEmailReplyBuilder() {
        return emailReplyBuilder;
    }

    public void setEmailReplyBuilder(IEmailReplyBuilder emailReplyBuilder) {
        this.emailReplyBuilder = emailReplyBuilder;
    }
}
