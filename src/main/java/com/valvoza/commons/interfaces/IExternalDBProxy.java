package com.valvoza.commons.interfaces;

import com.valvoza.commons.externalDataModel.IDataModelElementEx;
import com.valvoza.commons.interfaces.results.BooleanResult;
import com.valvoza.commons.interfaces.results.ContactExResult;
import com.valvoza.commons.interfaces.results.EmailExResult;
import com.valvoza.commons.interfaces.results.IConversationExResult;
import com.valvoza.commons.interfaces.results.IEmailSuffixContextExResult;
import com.valvoza.commons.interfaces.results.IEngineStatisticsExResult;

/**
 * Front-end facing proxy. Most lookups take the userName whose data is read and return a *Result
 * wrapper rather than a bare object.
 */
public interface IExternalDBProxy {
    
    public EmailExResult getEmail(String userName, int emailId);
    
    public IConversationExResult getConversation(String userName, int conversationId);
    
    public ContactExResult getContactByEmailAddress(String userName, String emailAddress);
    
    public EmailExResult getEmailByClientId(String userName, String clientId);
    
    public void refresh(String userName, IDataModelElementEx element);
    
    public IEmailSuffixContextExResult getEmailSuffixContextBySuffixId(String userName, int suffixId);
    
    /**
     * Lets front end check whether an email with a given client id is in the DB and has been completely handled by PCE.
     * This is needed in order not to handle incoming emails twice or more.
     * 
     * @param userName the user whose proxy will be used
     * @param emailClientId the client id to search and check for
     * @return {@link BooleanResult#getValue()} indicates whether an email with the given id exists and we have moved to
     *         the high priorities handling stage. {@link BooleanResult#getResultStatus()} indicates whether this was
     *         possible (might not be in some cases). {@link BooleanResult#getExceptionMessage()} will have a value only
     *         if an exception has occurred
     */
    public BooleanResult emailWithClientIdExistsAndCompletelyHandled(String userName, String emailClientId);
    
    /**
     * Engine statistics are not per user: neither this call nor resetEngineStatistics takes a
     * userName.
     */
    public IEngineStatisticsExResult getEngineStatistics();
    
    public void resetEngineStatistics();
}
