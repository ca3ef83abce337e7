package com.valvoza.commons.externalDataModel;

import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IEmailStructureEx;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;

/**
 * Represents a single email, as digested from the external entity and saved to the DB
 */
public interface IEmailEx extends IDataModelElementEx {

    /**
     * @return the email's EPT if it exists. it is null if the email ept was not parsed correctly.
     */
    EPT getEpt();

    /**
     * returns the conversation that this email is part of
     */
    IConversationEx getConversation();

    /**
     * Returns the total number of messages in the email.
     */
    int getMessageCount();

    /**
     * Return the indexes of the messages in this email to their corresponding atomic messages
     */
    Integer[] getMessageIds();

    /**
     * Return an array of immutable atomic messages corresponding to the EPT messages
     */
    IAtomicMessageEx[] getMessages();

    /**
     * Returns the target atomic message for the specific index
     * Returns null if no such index exists.
     * The returned message is immutable
     */
    IAtomicMessageEx getMessageAtIndex(final int index);

    /**
     * Returns the target atomic message for the specific index
     * Returns null if no such index exists.
     */
    IAtomicMessageEx getMessageAtIndex(final Integer index);

    /**
     * Client-side identifiers as strings, separate from the int DB id returned by getId.
     */
    String getClientConversationID();
    String getClientThreadID();
    String[] getClientIds();

    /**
     * Typed as IExternalObjectEx, while getTailEmbeddedObjects returns the more general
     * IContentObjectEx.
     */
    IExternalObjectEx[] getEmbeddedObjects();

    IExternalObjectEx[] getNonEmbeddedObjects();

    /**
     * Does this email have a text failure to parse error
     */
    boolean hasFailedParsing();

    /**
     * The same ExternalResultsStatus type that IEmail uses for its digestion status.
     */
    ExternalResultsStatus getParsingFailureReason();

    /**
     * Unlike IEmail's Map of String to Integer, this wraps the mapping in
     * IImgStringToAtomicMessageMappingEx, which also carries the email id.
     */
    IImgStringToAtomicMessageMappingEx getHtmlImgStringsToAtomicMessageMap();

    IAtomicMessageEx getPrimaryMessage();

    IEmailStructureEx getEmailStructure();

    boolean hasConversationUpdates();

    /**
     * @return the email's tail EPT if it exists. it is null if there is no tail ept.
     */
    EPT getTailEPT();

    /**
     * Returns all the tail embedded objects in the email
     */
    IContentObjectEx[] getTailEmbeddedObjects();

    boolean hasImageTag();

    boolean hasTableTag();
}
