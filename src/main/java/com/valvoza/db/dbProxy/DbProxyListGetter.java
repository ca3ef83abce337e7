/*
 * Fetches lists of data model objects by id through an IInternalDBProxy, with one lookup per id.
 * Each public method pairs an id collection with a stateless getter object that maps one id to one
 * ISimpleDBGetter call, and passes both to fetchExistingElements. That method loops over the ids
 * and either drops missing results silently or reports them. The proxy must be supplied through
 * setDbGetter before any list is requested. Report text is remembered in loggedErrors, so a
 * repeated failure drops from warn to debug level.
 */
package com.valvoza.db.dbProxy;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IAtomicMessageToEmailMapping;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IContactToContactNameMapping;
import com.valvoza.commons.dataModel.IContactToEmailAddressMapping;
import com.valvoza.commons.dataModel.IContentObject;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IConversationToSubjectMapping;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IEmailSuffixContext;
import com.valvoza.commons.dataModel.IExternalObject;
import com.valvoza.commons.dataModel.IIntext;
import com.valvoza.commons.dataModel.IPrefix;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;
import com.valvoza.commons.utils.ContentObjectData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A helper class that can be used to get a list of data model objects without having to call the getter for each item separately.
 * 
 * 
 */
public class DbProxyListGetter {

    private static final Logger logger = Logger.getLogger(DbProxyListGetter.class);
    /**
     * Set only through setDbGetter and null until then; in that state the first getter call would
     * dereference null.
     */
    IInternalDBProxy dbProxy;

    /**
     * Messages already reported, keyed by the String hashCode of the full message text. The map
     * grows by one entry per distinct message, and this class never clears it.
     */
    Map<Integer, String> loggedErrors = new HashMap<Integer, String>();

    /**
     * One getter per element type, each created once and holding no state. None overrides
     * toString, so the default class-name-and-hash text appears in log messages and stays fixed
     * for this instance.
     */
    private final EmailGetter emailGetter = new EmailGetter();
    private final AtomicMessageGetter  atomicMessageGetter = new AtomicMessageGetter();;
    private final PrefixGetter prefixGetter = new PrefixGetter();;
    private final SuffixGetter suffixGetter = new SuffixGetter();;
    private final ConversationGetter conversationGetter = new ConversationGetter();;
    private final ConversationToSubjectGetter conversationToSubjectGetter = new ConversationToSubjectGetter();;
    private final ExternalObjectGetter externalObjectGetter = new ExternalObjectGetter();;
    private final EmailSuffixContextGetter emailSuffixContextGetter = new EmailSuffixContextGetter();;
    private final IntextGetter intextGetter = new IntextGetter();;
    private final ContactGetter contactGetter = new ContactGetter();
    private final ContactToEmailAddressGetter contactToEmailAddressGetter = new ContactToEmailAddressGetter();
    private final ContactToContactNameGetter contactToContactNameGetter = new ContactToContactNameGetter();
    private final AtomicMessagesToEmailMappingGetter atomicMessagesToEmailMappingGetter = new AtomicMessagesToEmailMappingGetter();
    private final ContentObjectGetter contentObjectGetter = new ContentObjectGetter();
    
    /**
     * Accepts any Collection. Results follow its iteration order, and an id that resolves to null
     * is left out, so the list can be shorter than ids.
     */
    public List<IEmail> getEmails(Collection<Integer> ids) {
        return fetchElements(ids, emailGetter);
    }

    public List<IAtomicMessage> getAtomicMessages(List<Integer> ids) {
        return fetchElements(ids, atomicMessageGetter);
    }
    
    /**
     * Same lookup as getAtomicMessages, but missing messages are skipped without logging. For ids
     * [3, 7, 9] with 7 absent, both methods return the messages for 3 and 9; only this one stays
     * silent.
     */
    public List<IAtomicMessage> getAtomicMessagesIfExist(List<Integer> ids) {
        return fetchExistingElements(ids, atomicMessageGetter, true);
    }

    public List<ISuffix> getSuffixes(List<Integer> ids) {
        return fetchElements(ids, suffixGetter);
    }

    public List<IPrefix> getPrefixes(List<Integer> ids) {
        return fetchElements(ids, prefixGetter);
    }

    public List<IConversation> getConversations(List<Integer> ids) {
        return fetchElements(ids, conversationGetter);
    }
    
    public List<IConversation> getConversationsIfExist(List<Integer> ids) {
        return fetchExistingElements(ids, conversationGetter, true);
    }

    public List<IConversationToSubjectMapping> getConversationToSubjectMappings(List<Integer> ids) {
        return fetchElements(ids, conversationToSubjectGetter);
    }

    public List<IEmailSuffixContext> getEmailSuffixContexts(List<Integer> ids) {
        return fetchElements(ids, emailSuffixContextGetter);
    }

    public List<IExternalObject> getExternalObjects(List<Integer> ids) {
        return fetchElements(ids, externalObjectGetter);
    }

    public List<IIntext> getIntexts(List<Integer> ids) {
        return fetchElements(ids, intextGetter);
    }

    /**
     * Keys here are ContentObjectData values rather than integers; the same generic loop handles
     * them because IGetterById is generic in the key type.
     */
    public List<IContentObject> getContentObjects(List<ContentObjectData> datas) {
        return fetchElements(datas, contentObjectGetter);
    }
    
    public List<IContact> getContacts(List<Integer> ids) {
        return fetchElements(ids, contactGetter);
    }

    public List<IContactToEmailAddressMapping> getContactToEmailAddressMapping(List<Integer> ids) {
        return fetchElements(ids, contactToEmailAddressGetter);
    }

    public List<IContactToContactNameMapping> getContactToContactNameMapping(List<Integer> ids) {
        return fetchElements(ids, contactToContactNameGetter);
    }

    public List<IAtomicMessageToEmailMapping> getAtomicMessageToEmailMapping(Collection<Integer> ids) {
        return fetchElements(ids, atomicMessagesToEmailMappingGetter);
    }
    /**
     * Reporting variant: a null result is logged as a problem before being skipped.
     */
    private <T, W> List<T> fetchElements(Collection<W> ids, IGetterById<T, W> getter) {
       return fetchExistingElements(ids, getter, false);
    }

    /**
     * A null ids argument yields an empty list rather than an exception. Duplicate ids are looked
     * up again and give duplicate entries. The Boolean flag is unboxed only when an element is
     * missing, so a null flag would throw NullPointerException at that point.
     */
    private <T, W> List<T> fetchExistingElements(Collection<W> ids, IGetterById<T, W> getter, Boolean ignoreNonExistingElements) {
        if (ids == null) {
            return new ArrayList<T>();
        }
        // Capacity assumes every id resolves.
        List<T> ret = new ArrayList<T>(ids.size());
        for (W id: ids) {
            T element = getter.getById(id,  dbProxy);
            if (element == null) {
                if (ignoreNonExistingElements){
                    continue;
                }
                // The message embeds the getter's identity, the failing id and the whole requested
                // list. The same missing id inside a different request is therefore a new message
                // and is warned about again.
                String errorStr = "Progbelm while trying to get data model element list. getter of type [" + getter.toString() + "] has unexpectedly returned null for id: = [" + id
                        + "]. The element will not be added to the list." + "Fully requested list is : [" + ids + "]";
                // On first occurrence the code warns, then throws and catches an Exception so that
                // its stack trace, showing the current call path, goes to the error log. Later
                // occurrences log only at debug level.
                if (!loggedErrors.containsKey(errorStr.hashCode())) {
                    logger.warn(errorStr);
                    try {
                        throw new Exception(errorStr);
                    } catch (Exception exception) {
                        logger.error("caught exception: ", exception);
                    }
                    // Recorded after logging; because the key is a hash, any later message with
                    // the same hashCode counts as already reported.
                    loggedErrors.put(errorStr.hashCode(), errorStr);
                } else {
                    logger.debug(errorStr + ". This is not the first time the error occurs.");
                }
                continue;
            }
            ret.add(getter.getById(id, dbProxy));
        }
        return ret;
    }

    /**
     * Stores the internal proxy; each getter sees it only as the ISimpleDBGetter it is passed as.
     */
    public void setDbGetter(IInternalDBProxy dbGetter) {
        dbProxy = dbGetter;
    }

    /**
     * Maps one key of type W to one element of type T through a DB getter; fetchExistingElements
     * treats a null return as a missing element.
     */
    private interface IGetterById<T,  W> {
        public T getById(W id, ISimpleDBGetter dbGetter);
    }

    /**
     * Non-static inner classes whose bodies do not touch the enclosing instance; each adapts a key
     * to a single ISimpleDBGetter method.
     */
    class ContentObjectGetter implements IGetterById<IContentObject, ContentObjectData> {

        @Override
        public IContentObject getById(ContentObjectData id, ISimpleDBGetter dbGetter) {
            return dbGetter.getContentObject(id);
        }

    }

    /**
     * The ids given to this getter and the next two go to mapping lookups on the DB getter, not to
     * plain entity lookups.
     */
    class AtomicMessagesToEmailMappingGetter implements IGetterById<IAtomicMessageToEmailMapping, Integer> {

        @Override
        public IAtomicMessageToEmailMapping getById(Integer id, ISimpleDBGetter dbGetter) {
            return dbGetter.getAtomicMessageToEmailMapping(id);
        }

    }

    class ContactToContactNameGetter implements IGetterById<IContactToContactNameMapping, Integer> {

        @Override
        public IContactToContactNameMapping getById(Integer id, ISimpleDBGetter dbGetter) {
            return dbGetter.getContactByContactNameIdMapping(id);
        }

    }

    class ContactToEmailAddressGetter implements IGetterById<IContactToEmailAddressMapping, Integer> {

        @Override
        public IContactToEmailAddressMapping getById(Integer id, ISimpleDBGetter dbGetter) {
            return dbGetter.getContactByEmailAddressIdMapping(id);
        }

    }

    class ContactGetter implements IGetterById<IContact, Integer> {

        @Override
        public IContact getById(Integer id, ISimpleDBGetter dbGetter) {
            return dbGetter.getContact(id);
        }
        
    }

    class IntextGetter implements IGetterById<IIntext, Integer> {

        @Override
        public IIntext getById(Integer id, ISimpleDBGetter dbGetter) {
            return dbGetter.getIntext(id);
        }

    }

    class EmailSuffixContextGetter implements IGetterById<IEmailSuffixContext, Integer> {

        @Override
        public IEmailSuffixContext getById(Integer id, ISimpleDBGetter dbGetter) {
            return dbGetter.getEmailSuffixContext(id);
        }

    }

    class ExternalObjectGetter implements IGetterById<IExternalObject, Integer> {

        @Override
        public IExternalObject getById(Integer id, ISimpleDBGetter dbGetter) {
            return dbGetter.getExternalObject(id);
        }

    }

    class ConversationToSubjectGetter implements IGetterById<IConversationToSubjectMapping, Integer> {

        @Override
        public IConversationToSubjectMapping getById(Integer id, ISimpleDBGetter dbGetter) {
            return dbGetter.getConversationToSubjectMappingByMappingId(id);
        }

    }

    class ConversationGetter implements IGetterById<IConversation, Integer> {

        @Override
        public IConversation getById(Integer id, ISimpleDBGetter dbGetter) {
            return dbGetter.getConversation(id);
        }

    }

    class SuffixGetter implements IGetterById<ISuffix, Integer> {

        @Override
        public ISuffix getById(Integer id, ISimpleDBGetter dbGetter) {
            return dbGetter.getSuffix(id);
        }

    }

    class PrefixGetter implements IGetterById<IPrefix, Integer> {

        @Override
        public IPrefix getById(Integer id, ISimpleDBGetter dbGetter) {
            return dbGetter.getPrefix(id);
        }

    }

    class AtomicMessageGetter implements IGetterById<IAtomicMessage, Integer> {

        @Override
        public IAtomicMessage getById(Integer id, ISimpleDBGetter dbGetter) {
            return dbGetter.getAtomicMessage(id);
        }

    }

    /**
     * Backs getEmails, the only list method here that takes a general Collection apart from
     * getAtomicMessageToEmailMapping.
     */
    class EmailGetter implements IGetterById<IEmail, Integer> {

        @Override
        public IEmail getById(Integer id, ISimpleDBGetter dbGetter) {
            return dbGetter.getEmail(id);
        }

    }
}
