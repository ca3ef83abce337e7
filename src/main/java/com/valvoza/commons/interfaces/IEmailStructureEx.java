package com.valvoza.commons.interfaces;

import com.valvoza.commons.externalDataModel.IAtomicMessageEx;

/**
 * Holds data about the structure for an email which is a response/forward from one or more previous emails.
 * 
 * 
 */
public interface IEmailStructureEx {
    
    /**
     * Get a list of all current AMs.<br/>
     * We also have "regular" breakdown of messages to those that are associated to this email (current atomic
     * messages) and those that are associated to a past or future email (past/future atomic messages). In addition, as
     * a convenience, the list of all atomic messages (of any type) of the current, past, and future emails are provided
     * here.
     * 
     * @return the current atomic messages list (ordered by appearance time).
     */
    public IAtomicMessageEx[] getCurrentMessages();
    
    /**
     * Messages associated with a later email, as opposed to getCurrentMessages.
     */
    public IAtomicMessageEx[] getFutureMessages();
    
    /**
     * Messages associated with an earlier email.
     */
    public IAtomicMessageEx[] getPastMessages();
    
    public int getCurrentRelatedCount();
    public int getEmailMsgCount();
    
    public int getFutureDirectCount();
    
    public int getFutureRelatedCount();
    
    /**
     * Get the index of the last msgInEmailId belonging this Email.
     * 
     * @return the index of the latest msgInEmail belonging the email.
     */
    public int getLastMsgInEmailId();
    
    /**
     * Direct and related counts are kept apart for past and future. getTotalRelatedCount covers
     * the related sets of past, present and future.
     */
    public int getPastDirectCount();
    
    public int getPastRelatedCount();
    
    /**
     * Get the count of all related AMs.
     * 
     * @return the count of all related AMs (past, present, and future)
     */
    public int getTotalRelatedCount();
    
    /**
     * The "All" counts are separate getters from the direct and related counts above.
     */
    public int getAllPastCount();
    
    public int getAllCurrentMessageCount();
    
    public int getAllFutureCount();
    
    public int getAllAdditionalMessagesCount();
    
    /**
     * Determines whether the given AM is inside the current thread (or one of its secondary threads).
     * 
     * @param atomicMessage
     * @return true if atomicMessage is inside the threds, false otherwise.
     */
    public boolean isInCurrentThread(IAtomicMessageEx atomicMessage);
    
    /**
     * It is possible for an email to include messages that are not in the regular (linear) thread of the email. Such
     * messages may have occured inline in the email (e.g. when the sender responded inline to his previous message).
     * <br>
     * 
     * This function can be used to determine if such messages exist.
     * 
     * @return true if there are "Additional Messages" (as explained above), hidden in the email, and false otherwise
     */
    public boolean hasAdditionalMessages();
    
}
