/*
 * Declares the read-side lookups that IInternalDBProxy builds on. Most methods fetch one element
 * or a list of elements by id, mapping id or ContentObjectData. Single-item getters take an int or
 * Integer and return one element, and their plural forms take a List or Collection and return a
 * List. The exceptions are newAtomicMessageHtmlData, which creates; setAtomicMessagesOnEmail,
 * which attaches; refresh, which takes an element rather than an id; and getCurrentGeneration,
 * which returns a counter.
 */
package com.valvoza.commons.interfaces;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IAtomicMessageHtmlData;
import com.valvoza.commons.dataModel.IAtomicMessageMetadata;
import com.valvoza.commons.dataModel.IAtomicMessageToEmailMapping;
import com.valvoza.commons.dataModel.IClientIdToContactIdMapping;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IContactIdAndEptEndHashToAtomicMessageMapping;
import com.valvoza.commons.dataModel.IContactToContactNameMapping;
import com.valvoza.commons.dataModel.IContactToEmailAddressMapping;
import com.valvoza.commons.dataModel.IContentObject;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IConversationStructure;
import com.valvoza.commons.dataModel.IConversationToSubjectMapping;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IEmailMetadata;
import com.valvoza.commons.dataModel.IEmailSuffixContext;
import com.valvoza.commons.dataModel.IExternalObject;
import com.valvoza.commons.dataModel.IIntext;
import com.valvoza.commons.dataModel.IParsingDataContentDBWrapper;
import com.valvoza.commons.dataModel.IPrefix;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.utils.ContentObjectData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
 * Allows simple retrieval of data model elements, using Simple methods to get cached data model element object.
 */
public interface ISimpleDBGetter {
    
    /**
     * getAtomicMessages and getAtomicMessagesIfExist have identical signatures, so only their
     * implementations can tell them apart.
     */
    public List<IAtomicMessage> getAtomicMessages(List<Integer> ids);

    public IAtomicMessage getAtomicMessage(int id);
    
    public List<IAtomicMessage> getAtomicMessagesIfExist(List<Integer> ids);
    
    /**
     * The two overloads differ in key: this one uses an atomic message id together with its
     * IEmail, and the next uses the mapping's own Integer id.
     */
    public IAtomicMessageToEmailMapping getAtomicMessageToEmailMapping(int atomicMessageId, IEmail email);
    
    public IAtomicMessageToEmailMapping getAtomicMessageToEmailMapping(Integer id);

    public IAtomicMessageMetadata getAtomicMessageMetadata(int mappingId);

    public IConversation getConversation(int conversationId);
    
    public IConversationStructure getConversationStructure(int conversationStructureId);

    public IContact getContact(int id);
    
    public List<IContact> getContacts(List<Integer> contactIds);
    
    public IIntext getIntext(int intextId);
    
    public List<IIntext> getIntexts(List<Integer> intextId);
    
    public IClientIdToContactIdMapping getClientIdToContactIdMappingById(int id);

    public void refresh(IDataModelElement element);
    
    public IEmail getEmail(int emailId);
    
    public IAtomicMessageHtmlData getAtomicMessageHtmlData(int id);
    
    /**
     * The only creator in this interface; it takes no arguments and builds an object rather than
     * looking one up.
     */
    public IAtomicMessageHtmlData newAtomicMessageHtmlData();
    
    public ISuffix getSuffix(int index);
    
    /**
     * The parameter is named index but holds a list of ids, as in getPrefixes.
     */
    public List<ISuffix> getSuffixes(List<Integer> index);
    
    public List<IPrefix> getPrefixes(List<Integer> index);
    
    /**
     * Accepts any Collection of ids, not only a List.
     */
    public List<IAtomicMessageToEmailMapping> getAtomicMessageToEmailMappingByIds(Collection<Integer> indexes);

    public IPrefix getPrefix(int index);
    
    public List<String> getClientIdsByEmailId(int emailId);
    
    /**
     * The parameter type is ArrayList, so a caller holding another List implementation must copy
     * it into an ArrayList first.
     */
    public List<String> getClientIdsByEmailIds(ArrayList<Integer> emailIds);
    
    /**
     * Returns nothing and takes the whole list of atomic messages for the email in one call.
     */
    public void setAtomicMessagesOnEmail(IEmail email, List<IAtomicMessage> atomicMessages);
    
    public IContactToEmailAddressMapping getContactByEmailAddressIdMapping(Integer mappingId);
    
    public IContactToContactNameMapping getContactByContactNameIdMapping(Integer mappingId);
    
    public IEmailMetadata getEmailMetadata(int emailId);
    
    public IConversationToSubjectMapping getConversationToSubjectMappingByMappingId(Integer mappingId);
    
    public IContactIdAndEptEndHashToAtomicMessageMapping getContactIdAndEptEndHashToAtomicMessageMappingById(int id);

    public IParsingDataContentDBWrapper getParsingDataWrapper(int parsingDataContentId);

	public IEmailSuffixContext getEmailSuffixContext(
			int emailSuffixContextId);

    public List<IEmailSuffixContext> getEmailSuffixContexts(List<Integer> suffixContextIds);
	
    public List<IEmail> getEmails(Collection<Integer> emailIds);

    /**
     * Content objects are keyed by ContentObjectData values instead of integer ids.
     */
    public List<IContentObject> getContentObjects(List<ContentObjectData> contentObjectDatas);
    
    public IContentObject getContentObject(ContentObjectData contentObjectData);

    public List<IExternalObject> getExternalObjects(List<Integer> externalObjectIds);
    
    public IExternalObject getExternalObject(int externalObjectId);

    /**
     * Returned as a long; IInternalDBProxy declares increaseCurrentGeneration alongside it.
     */
    public long getCurrentGeneration();
    
}
