package com.valvoza.booklib.clients;

import com.valvoza.booklib.dataaccess.ISyncCatalogAccess;
import com.valvoza.booklib.dataaccess.SyncCommandRequestStateHanlderAccess;
import com.valvoza.booklib.systemvalidation.IAndroidStateGetter;

import javax.inject.Inject;

/**
 * Helper class for BookManager - holds the injected data access used for wiping Book state.
 */
public class BookManagerHelperClient {


    /**
     * The injected state getter is not kept. Only these two accessors are stored.
     */
    private ISyncCatalogAccess mCatalogAccess;
    private SyncCommandRequestStateHanlderAccess mSyncCommandRequestStateHanlderAccess;

    @Inject
    public BookManagerHelperClient(IAndroidStateGetter androidStateGetter, ISyncCatalogAccess catalogAccess,
    		SyncCommandRequestStateHanlderAccess syncCommandRequestStateHanlderAccess){
        mCatalogAccess = catalogAccess;
        mSyncCommandRequestStateHanlderAccess = syncCommandRequestStateHanlderAccess;
    }


    /**
     * The catalog is cleared first, then both active sync-command time ids are reset to 0.
     */
    public void wipe(){
        mCatalogAccess.wipe();
        mSyncCommandRequestStateHanlderAccess.setActiveWorkflowSyncCommandTimeId(0L);
        mSyncCommandRequestStateHanlderAccess.setActiveEngineSyncCommandTimeId(0L);
    }


}
