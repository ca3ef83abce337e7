/*
 * Holds the DB proxy of the user currently being digested in one field shared by every caller of
 * this instance. prepareForDigestion fetches it and asks it to keep data model references;
 * finishDigestion releases those references and clears the field. getDBProxy returns whatever is
 * current, logging an error but still returning null when no user is set, so calls need
 * prepareForDigestion first.
 */
package com.valvoza.pce;

import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.IUsersManagerToDbProxyGetter;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class PceDBProxyWrapper implements IPceDBProxy {
    private static final Logger logger = Logger.getLogger(PceDBProxyWrapper.class);

    IUsersManagerToDbProxyGetter usersManagerGetter;

    private IInternalDBProxy internalDBProxy = null;

    @Override
    public boolean prepareForDigestion(String userId) {
        LogMF.debug(logger, "Using dbProxy for user [{0}].", userId);

        // Any proxy held from an earlier prepare is replaced here; finishDigestion releases only
        // the one current at that time.
        internalDBProxy = usersManagerGetter.getDBProxy(userId);
        if(internalDBProxy != null) {
            //Keep data model references until the digestion is finished.
            internalDBProxy.setShouldKeepDataModelReferences(true);
        }

        return internalDBProxy != null;
    }

    @Override
    public void finishDigestion() {
        logger.debug("Finished using current dbProxy.");

        if(internalDBProxy != null) {
            internalDBProxy.releaseDataModelReferences();
        }
        // The field is cleared even when no proxy was held, so later getDBProxy calls log an error
        // and return null.
        internalDBProxy = null;
    }

    @Override
    public IInternalDBProxy getDBProxy() {
        if(internalDBProxy == null) {
            logger.error("Trying to access PCEUsersManager while a user is not defined.");
        }
        return internalDBProxy;
    }

    public void setUsersManagerGetter(IUsersManagerToDbProxyGetter usersManagerGetter) {
        this.usersManagerGetter = usersManagerGetter;
    }
}
