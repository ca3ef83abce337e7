package com.valvoza.email;

import java.util.HashMap;

/**
 * The refresh status of each mailbox id, made on first use.
 */
class RefreshStatusMap {
    private final boolean mUiDrivenCanInterrupt;
    private final HashMap<Long, RefreshStatus> mMap = new HashMap<Long, RefreshStatus>();

    /**
     * @param uiDrivenCanInterrupt whether a UI-driven refresh may start while a background one
     *            runs
     */
    RefreshStatusMap(boolean uiDrivenCanInterrupt) {
        mUiDrivenCanInterrupt = uiDrivenCanInterrupt;
    }

    public synchronized RefreshStatus get(long id) {
        RefreshStatus status = mMap.get(id);
        if (status == null) {
            status = new RefreshStatus(mUiDrivenCanInterrupt);
            mMap.put(id, status);
        }
        return status;
    }

    public synchronized boolean isRefreshingAny() {
        for (RefreshStatus status : mMap.values()) {
            if (status.isRefreshing()) {
                return true;
            }
        }
        return false;
    }
}
