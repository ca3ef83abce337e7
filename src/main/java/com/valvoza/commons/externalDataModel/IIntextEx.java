package com.valvoza.commons.externalDataModel;

import com.valvoza.commons.utils.EptIntext;

/**
 * Represents a single intext, with its applied  message, and its applying message
 *
 */
public interface IIntextEx extends IDataModelElementEx {
    /**
     * Read-only: omits IIntext's setters, its definiteness flag and its contained intext.
     */
    EptIntext getEptIntext();
    IAtomicMessageEx getAppliesToAM();
    IAtomicMessageEx getApplyingAM();
}
