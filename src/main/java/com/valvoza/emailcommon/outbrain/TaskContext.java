/*
 * Pairs a sphere data cache with a one-shot latch of count 1, so tasks can await it until a single
 * countDown releases every waiter.
 */
package com.valvoza.emailcommon.outbrain;

import java.util.concurrent.CountDownLatch;

public class TaskContext {

    public TaskContext(SphereDataCache cache) {
        mCache = cache;
        mWaitForInitLatch = new CountDownLatch(1);
    }
    
    private SphereDataCache mCache;
    
    private CountDownLatch mWaitForInitLatch;
    
    public CountDownLatch getWaitForInitLatch() {
        return mWaitForInitLatch;
    }
    
    public SphereDataCache getDataCache() {
        return mCache;
    }
}
