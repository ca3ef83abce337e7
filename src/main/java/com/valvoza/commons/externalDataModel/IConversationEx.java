package com.valvoza.commons.externalDataModel;

import com.valvoza.commons.interfaces.IEmailStructureEx;

/**
 * Represents a conversation as digested from the external entity and saved to the DB
 */
public interface IConversationEx extends IDataModelElementEx {
    /**
     * @return an array of all the conversation's emails
     */
    IEmailEx[] getEmails();

    /** returns all the contacts in the conversation, thus the sender of the email and all the to/cc/bcc in any of them
     */
    IContactEx[] getConversationContacts();

    /**
     * retrieve the number of emails in this conversation
     */
    int getNumberOfEmails();

    /**
     * Returns the last change generation stamp - an identifier indicating that we might have had a change in the conversation.
     * If this stamp was not changed, we are certain we didn't have any changes in the conversation.
     */
    long getLastChangeGeneration();

    /**
     * Get the latest email in this conversation timestamp from epoch if available, and current time if not.
     */
    long getLatestEmailTimestamp();

    /**
     * Return the latest (Newest) emailId in this conversation
     * if no results found - return null
     */
    Integer getLatestEmailId();

    /**
     * Return the subject this conversation was generated with.
     * The method returns null if none can be found
     */
    String getSubject();

    /**
     * Counts messages, whereas getNumberOfEmails counts emails; one email may hold several
     * messages.
     */
    int getMessageCount();

    IAtomicMessageEx[] getMessages();

    /**
     * Takes a boxed Integer index, unlike IEmailEx, which also offers an int overload.
     */
    IAtomicMessageEx getMessageAtIndex(final Integer index);


    /**
     * @return the first conversation's message to be sent
     */
    IAtomicMessageEx getRoot();

    String[] getEmailClientIds();

    Integer[] getMessageIds();

    /**
     * The same IEmailStructureEx type that IEmailEx.getEmailStructure returns, here for the whole
     * conversation.
     */
    IEmailStructureEx getConversationStructure();
}
