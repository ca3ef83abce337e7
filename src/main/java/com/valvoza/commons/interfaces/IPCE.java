package com.valvoza.commons.interfaces;

import com.valvoza.commons.interfaces.results.IntegerResult;
import com.valvoza.commons.utils.AdditionType;
import com.valvoza.commons.utils.IDBPriorityRule;
import com.valvoza.commons.utils.PCEEmailData;
import com.valvoza.commons.utils.ResourceConsumptionRestriction;

/**
 * The main interface Should be implemented to let front end work with PCE Engine
 * 
 * 
 */
public interface IPCE {
    
    /**
     * Orders the PCE engine to digest the given email. This is usually called after new emails were downloaded and this
     * calls are queued and handled by the engine.<br/>
     * The result of this command is determined by the returned result.
     * 
     * @param emailData The given email data
     */
    public IntegerResult digest(PCEEmailData emailData);
    
	/**
	 * Stop the engine's digestion process. If a digest of a specific email is called, it may only stop in middle of the digestion even in the email itself.
	 * When it is done the user usually calls {@link #deleteEmail(String)} in order to "clean" an partly digested email.
	 */
	public void stopDigestion();
	
	/**
	 * Delete an email. If an email was not digested in is partly or not digested at all, it can also be deleted, and is usually done so
	 * when stopDigestion() is called in order to stop digestion on a specific email.
	 * The user by itself must know that an email was not completed digested and call this method in the correct moment.
     * 
     * @param emailClientId the client id of the email to be deleted
     */
	public void deleteEmail(String emailClientId);
	
    /**
     * Requests the engine to refresh the needed information. This puts this task in the priorities manager so it can be
     * issued "eventually"
     * 
     * @param priorityRules The rule to determine high priority properties.
     * @param restrictions Restrictions on resources available for the low priority manager
     */
    public void refresh(IDBPriorityRule[] priorityRules, ResourceConsumptionRestriction[] restrictions);
    
    /**
     * Stops the engine's refresh process. This is like stopDigestion() but to stop the refresh process (aka low
     * priorities process).
     */
    public void stopRefresh();
    
    /**
     * @return Returns the clear static cache results.
     */
    public boolean clearStaticCache();
    
    /**
     * Operates when the user submits an Addition deletion.
     * 
     * @param additionId The addition ID to delete.
     */
    public void userDeleteAddition(int additionId);
    
    /**
     * Operates when the user submits a Addition to set.
     * 
     * @param emailId The email DB ID contained in the client ID.
     * @param startCharPosition The start char position to set in the email's client ID.
     * @param endCharPosition The end char position to set in the email's client ID.
     * @param additionType The addition type to set.
     */
    public void userSetAddition(int emailId, int startCharPosition, int endCharPosition, AdditionType additionType);
 
    /**
     * Will ask for the PCE to start treating an additionId handling information as if it was not given to it.
     * @param userName
     * @param additionId
     */
    public void userDisableAdditionLearning(String userName, int additionId);
    
    /**
     * Will ask for the PCE to start handle an additionId information.
     * @param userName
     * @param additionId
     */
    public void userEnableAdditionLearning(String userName, int additionId);
    
    /**
     * tell the engine to start handling high priority emails/user actions.
     */
    public void prepareForHighPriorityEmail();
    
    /**
     * Optional call from user to tell the engine when all high priorities passed.
     */
    public void finishedHighPriorities();
}
