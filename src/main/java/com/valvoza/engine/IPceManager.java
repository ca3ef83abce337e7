/*
 * Operations the engine invokes on the digestion component, implemented by PceManager and
 * forwarded by PceProxy.
 */
package com.valvoza.engine;

import com.valvoza.commons.interfaces.results.IntegerResult;
import com.valvoza.commons.utils.PCEEmailData;

public interface IPceManager {
    /**
     *
     * @param emailData
     * @return null if emailData is null
     */
    public IntegerResult syncDigest(PCEEmailData emailData);

    public void syncDisableAddittionLearning(int msgId);

    public void syncEnableAddittionLearning(int msgId);

    /**
     * The flag marks the stop as a timeout, which PceManager counts per email.
     */
    public void stopCurrentTask(boolean isScheduledStop);

    public int getNumberOfTimeoutsForEmailId(String emailClientId);

    boolean clearStaticCache();
}
