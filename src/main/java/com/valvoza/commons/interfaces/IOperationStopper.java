package com.valvoza.commons.interfaces;

/**
 * Used when an outer logic can decide that some operation currently running should stop. An implemented class can
 * decide if the running operation should stop, and when asked do the needed logic to stop.
 * 
 */
public interface IOperationStopper {
    /**
     * @return true if should stop, false otherwise.
     */
    public boolean shouldStop();
}
