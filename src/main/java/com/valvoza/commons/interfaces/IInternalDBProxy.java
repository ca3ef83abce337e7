/*
 * Declares the per-user data-access contract for the engine's internal code. It builds on the
 * read-side lookups inherited from ISimpleDBGetter and adds operations that create, delete, link
 * and look up data-model objects, along with session controls such as save, flushCache,
 * callInTransaction and the DaoSet clear/commit pair. Callers such as IConversationCleaner take an
 * instance as a parameter, IDBProxyWrapper returns one, and IUsersManagerToDbProxyGetter returns
 * one for a given user name. A digestion context is exposed through a matching setter and getter
 * pair.
 */
package com.valvoza.commons.interfaces;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IContactToEmailAddressMapping;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IConversationStructure;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IEmailSuffixContext;
import com.valvoza.commons.dataModel.IExternalObject;
import com.valvoza.commons.dataModel.IIntext;
import com.valvoza.commons.dataModel.IPrefix;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.ExternalObjectType;
import com.valvoza.commons.utils.PCEEmailData;
import com.valvoza.commons.utils.StringFieldMatchType;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.Callable;

/**
 * Because it extends ISimpleDBGetter, an implementation must also supply all of that interface's
 * lookups, including getCurrentGeneration, which sits alongside increaseCurrentGeneration and
 * updateToCurrentGeneration declared here.
 */
public interface IInternalDBProxy extends ISimpleDBGetter {
    
    public void deleteEmail(IEmail email);
    
    public void deleteAtomicMessage(IAtomicMessage atomicMessage);
    
    public void deleteConversation(IConversation conversationToDelete);
    
    public IEmail getEmailByClientId(String emailClientId);
    
    public List<IEmail> getEmailsByMessageId(String emailMessageId);
    
    public IAtomicMessage newAtomicMessage(IEmail email);
    
    /**
     * This overload takes an existing IAtomicMessage as well as the email and is the only creator
     * here that declares IllegalArgumentException; since that exception is unchecked, the compiler
     * will not force callers to handle it.
     */
    public IAtomicMessage newAtomicMessage(IEmail email, IAtomicMessage atomicMessage) throws IllegalArgumentException;
    
    public IContact newContact(ContactData contactData);
    
    public IEmail newEmail(PCEEmailData emailData);
    
    public ISuffix newSuffix(IContact suffixOwner);
    
    public IPrefix newPrefix(IContact prefixOwner);
    
    /**
     * The name, content id and data are all plain strings; only the kind of object is typed,
     * through ExternalObjectType.
     */
    public IExternalObject newExternalObject(String emailAttachmentName, String emailAttachmentCID,
            String externalObjectData, ExternalObjectType type);
    
    /**
     * Takes no arguments and returns nothing, so a failure can only reach the caller as an
     * unchecked exception.
     */
    public void save();
    
    /**
     * Atomic message and email ids are taken as long here, while addReferenceToEmail and most
     * other lookups use int, so an int id is widened implicitly.
     */
    public List<String> getReferencesByAtomicMessage(long atomicMessageId);
    
    public List<String> getReferencesByEmail(long emailId);
    
    public void addReferenceToEmail(int emailDBId, String reference);
    
    public List<IEmail> getEmailsThatIncludeReference(String reference);
    
    public IConversation newConversation();
    
    public void addEmailToConversation(IEmail email, IConversation conversation);
    
    public void removeEmailFromConversation(IEmail email, IConversation conversation);
    
    public IConversationStructure newConversationStructure();
    
    //TODO: send to callTransactionResult
    public <T> T callInTransaction(Callable<T> callable) throws SQLException;
    
    /**
     * Flushes all pending changes to the DB
     */
    public void flushCache();
    
    /**
     * This returns a single contact, while getContactsByContactData takes the same ContactData and
     * returns a Collection, so callers of that method must handle several matches.
     */
    public IContact getContactByAddressOrClientId(ContactData contactData);
    
    public IContact getAndUpdateContactByContactData(ContactData contactData);
    
    public Collection<IContact> getContactsByContactData(ContactData contactData);
    
    public List<IContact> getContactsByName(String contactName);
    
    public IContactToEmailAddressMapping getContactToEmailAddressMappingById(Integer mappingId);
    
    public void addClientIdToEmailMapping(IEmail email, String clientId);
    
    public IIntext newIntext();
    
    public void setShouldKeepDataModelReferences(boolean shouldKeep);
    
    public void releaseDataModelReferences();
    
    /**
     * Accepts the IDigestionContext whose hooks include stopIfNeeded and
     * markAMForParsingDataChangeHandling; getDigestionContext further down is the matching getter.
     */
    public void setDigestionContext(IDigestionContext digestionContext);
    
    /**
     * The flag is keyed by the email's DB id, while emailWithClientIdExistsAndCompletelyHandled
     * looks up by a client id string.
     */
    public void setCompletlyHandledOnClientIdsForEmail(int emailDbId, boolean completlyHandled);
    
    /**
     * Takes a StringFieldMatchType alongside the thread index and returns one email, whereas
     * getEmailByThreadIdxPrefix returns a List.
     */
    public IEmail getEmailByThreadIdx(String threadIdx, StringFieldMatchType matchType);
    
    public IEmail getEmailByEmailHash(String emailHash);
    
    public List<IAtomicMessage> getAtomicMessagesBySenderContactAndEndHashValue(IContact senderContact, int endHashLimit);
    
    public List<IAtomicMessage> getAtomicMessagesBySenderContact(IContact contact);
    
    public void increaseCurrentGeneration();
    
    public IDigestionContext getDigestionContext();

    /**
     * Takes two conversations and returns a single IConversation.
     */
    public IConversation uniteConversations(IConversation firstConversation, IConversation secondConversation);

    public void updateToCurrentGeneration(IConversation conversation);
    
    /**
     * Argument order matters: the duplicate comes first and the original it duplicates comes
     * second.
     */
    public void markAtomicMessageAsDuplicate(IAtomicMessage duplicateAtomicMessage, IAtomicMessage origAtomicMessage);
    
    /**
     * Both counts are returned as boxed Long rather than a primitive.
     */
    public Long getAssociatedEmailsCount();
    public Long getEmailsCount();
    
    /**
     * @return the global contact representing the "Global Email Suffix Context"
     */
    public IContact getGlobalEmailSuffixContact();
    
    public IEmailSubjectUtil getEmailSubjectUtil();
    
    /**
	 * Clear updates/deletes on data model objects on current session. Does not rollback anything that where done to DB.
     */
    public void clearChangesFromDaoSet();
    
    /**
     * Ensure that all changes up to this point representing meaningful data will not be reset. Normally keep all current data up to now even if transaction fails on later point.
     * @param currentTransactionManager .
     */
    public void commitChangesToDaoSet(CurrentTransactionManager currentTransactionManager);

    /**
     * The cutoff is a long received-time value, not a date object.
     */
    public List<IEmail> getUnassociatedEmailOlderThan(long latestReceivedTime);
	
    public IEmailSuffixContext newEmailSuffixContext();
    
    public IEmail newEmptyEmailClone(IEmail originalEmail);
    
    public SortedSet<IConversation> getConversationsByLastEmailTime();

    public List<IConversation> getConversationsBySubject(String emailSubject);
    
    public List<IEmail> getEmailByThreadIdxPrefix(String threadIdxPrefix);
    
    public List<IEmail> getEmailsByInReplyTo(String inReplyToHeader);
    
    public IContact getOrCreateContactByContactData(ContactData contactData);
    
    /**
     * The list form of getOrCreateContactByContactData: a list of ContactData goes in and a list
     * of IContact comes out.
     */
    public List<IContact> getOrCreateContactsByContactDatas(List<ContactData> contacts);
    
    /**
     * Both subject getters take a list of mapping ids rather than a single conversation id.
     */
    public List<String> getDisplayableSubjectsOfConversationByMappingId(List<Integer> contactToEmailAddressMappingIds);
    
    public List<String> getSubjectsOfConversationByMappingId(List<Integer> contactToEmailAddressMappingIds);
    
    /**
     * Like setReferencesListToAtomicMessage and setContactNamesToContactMapping, this takes an
     * owner DB id and a list of strings and returns a List of Integer.
     */
    public List<Integer> setSubjectsToConversationMapping(int conversationDbId, List<String> subjectList);

    public String getEmailAddressByMappingFromContactId(Integer mappingId);

    public List<Integer> setReferencesListToAtomicMessage(
			int atomicMessageDbId, List<String> referencesList);

	/**
	 * The IExternalDBProxy method with the same name also takes a userName and wraps its answer in
	 * a BooleanResult; this one takes only the id string and returns a bare boolean.
	 */
	public boolean emailWithClientIdExistsAndCompletelyHandled(
			String messageId);
	
    public List<Integer> setContactNamesToContactMapping(int contactDbId,
			List<String> contactNames);

	/**
	 * Takes a list of mapping ids, unlike getEmailAddressByMappingFromContactId, which takes a
	 * single Integer.
	 */
	public List<String> getContactNamesByMappingFromContactId(List<Integer> mappingIds);
}
