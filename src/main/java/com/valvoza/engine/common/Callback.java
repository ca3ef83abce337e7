package com.valvoza.engine.common;

/**
 * Single-method result listener; the type parameter is whatever the producer reports.
 */
public interface Callback<TResult> {
    
    /**
     * Called when a result is ready
     * 
     * @param result
     *            the result
     */
    public void onResult(TResult result);

}
