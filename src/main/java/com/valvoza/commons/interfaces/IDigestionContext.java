package com.valvoza.commons.interfaces;

import com.valvoza.commons.formats.ept.EPT;

/**
 * Holds data relevant to the whole email digestion process
 */

public interface IDigestionContext {
    
    /*
     * @param emailId of an email that has some additional data of interest for us and should be saved in the email's meta data
     */
    public void markEmailForSpecificInfoRequest(String emailId);
    
    /**
     * The AM counterpart of markEmailForSpecificInfoRequest. It marks by an Integer AM id, not by
     * an email id string.
     */
    public void markAMForParsingDataChangeHandling(Integer amId);
    
    /**
     * Source of the parameters that tune this digestion.
     */
    public IDigestionContextConfiguration getDigestionContextConfiguration();
    
    /**
     * Checks whether the digestion loop was requested to stop. If it was requested this is the
     * correct time to stop so we throw a OperationStoppedException and stop the loop
     * 
     * @throws OperationStoppedException if the loop was requested to stop
     */
    public void stopIfNeeded();
    
    /**
     * @param ept the EPT whose headers should be marked correctly for merge between emails 
     */
    public void collectHeaderOnMessageForEmailMarking(EPT ept);
}
