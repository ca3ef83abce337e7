package com.valvoza.commons.interfaces;

import com.valvoza.commons.externalDataModel.IAtomicMessageMetadataAndContactDataEx;
import com.valvoza.commons.externalDataModel.IAtomicMessageToEmailMappingEx;
import com.valvoza.commons.externalDataModel.IEmailEx;

/**
 * Exposes various methods that simplifies things for the external layers.
 * 
 * 
 */
public interface IExternalAtomicMessageGetter {
    
    /**
     * Extract export data from an AM, given its ID.
     * 
     * @param userName The user whose specific data concerning this AM has to be retrieved, can be null if not needed.
     * @param amId The id of the AM whose data has to be retrieved.
     * @return The am data are not retrieved - null is returned. 
     * In case this is successful, relevant data are being extracted.
     */
    public IAtomicMessageMetadataAndContactDataEx getAtomicMessageMetadataAndContactData(String userName, int amId); 

    /**
     * Extract export data from an AM, given the AM ID and Email to which it is related.
     * 
     * @param userName The user whose specific data concerning this AM has to be retrieved, can be null if not needed.
     * @param amId The id of the AM whose data has to be retrieved.
     * @param relatedEmail The email to which the AM is related.
     * @return The am data are not retrieved - null is returned. 
     * In case this is successful, relevant data are being extracted.
     */
    public IAtomicMessageToEmailMappingEx getAtomicMessageToEmailMapping(String userName, int amId, IEmailEx relatedEmail); 

}
