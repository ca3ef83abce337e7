/*
 * Service factory for ICNCMgr that holds an @Actual provider and returns whatever that provider
 * yields each time build is called.
 */
package com.valvoza.booklib.managers;

import com.valvoza.booklib.infra.IServiceFactory;
import com.valvoza.booklib.infra.init.Actual;

import javax.inject.Inject;
import javax.inject.Provider;

public class CNCMgrFactory implements IServiceFactory<ICNCMgr> {

    Provider<ICNCMgr> mProvider;

    @Inject
    public CNCMgrFactory(@Actual Provider<ICNCMgr> provider){
        mProvider = provider;
    }

    public ICNCMgr build(){
        return mProvider.get();
    }
}
