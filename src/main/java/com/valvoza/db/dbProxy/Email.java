/*
 * Email is a persisted ORMLite row for one email, stored in the emails table. Related entities
 * (parent, children, messages, objects, conversation, metadata) are kept as integer IDs or
 * serialized lists. Getters turn these back into objects through the injected _dbGetter. Each
 * setter first changes its field and then passes that field's column name and new value to the
 * injected _daoHandler. setDBProxy must run before any resolving getter and setDaoHandler before
 * any setter, since both references start null. Parent IDs link emails into a tree that
 * isAncestorOf walks upward, and _emailData lives only in memory.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IAtomicMessageToEmailMapping;
import com.valvoza.commons.dataModel.IContentObject;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IEmailMetadata;
import com.valvoza.commons.dataModel.IEmailStructure;
import com.valvoza.commons.dataModel.IExternalObject;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.utils.ContentObjectData;
import com.valvoza.commons.utils.DataModelUtil;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.PCEEmailData;
import com.valvoza.db.utils.CleanString;
import com.valvoza.db.utils.DBDataUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * The ORMLite DB entity for the {@link IEmail} entity.<br>
 * This class is a {@link IPceDBProxyUser} which allows it to use the DB interface {@link IInternalDBProxy}<br>
 * Note: this class' fields are noted with DB annotations, please notice that those fields will be saved into the DB, while those without such
 * annotation will not. <b>IMPORTANT: The SERIALIZED fields in this class are using POJOs that the DB is not aware for their
 * inner members such as the ID of another entity, so updating only an object deep inside such POJO will not be done in the DB!! Consider to
 * use DB specific way to save things into the DB
 * 
 */
@DatabaseTable(tableName = "emails")
public class Email implements IEmail, IPceDBProxyUser, Serializable
{
    /**
     * Each *_FIELD_NAME constant repeats a field's name exactly. ORMLite names a column after its
     * field by default, so renaming a field without its constant breaks the matching update call.
     */
    private static final String PARENT_FIELD_NAME = "_parent";

    private static final String HEADER_FIELDS_FIELD_NAME = "_headerFields";

    private static final Logger _log = Logger.getLogger(Email.class);
    
    private static final String CHILDERN_FIELD_NAME = "_children";
    private static final String QUOTED_EMAIL_ID_FIELD_NAME = "_quotedEmailID";
    private static final String LOOKING_FOR_QUOTED_PARENT_HEADER_FIELD_NAME = "_lookingForQuotedParentHeader";
    /**
     * Serialized list of child email IDs that getChildren resolves through _dbGetter; it stays
     * null until setChildren runs.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE) ArrayList<Integer> _children;
    @DatabaseField boolean _lookingForQuotedParentHeader;
    private static final long serialVersionUID = 4520390731219009380L; // DO NOT CHNAGE without updating serialization logic!!!
    /**
     * Sentinel for no conversation: getConversation returns null for it without a lookup, and
     * setConversation(null) stores it.
     */
    private static final int INVALID_CONVERSATION_ID = -1;
    private static final String IS_RECIEVED_EMAIL_FIELD_NAME = "_isRecievedEmail";
    private static final String RECEIVED_TIME_FIELD_NAME = "_receivedTime";
    private static final String IS_COMPLETELY_DIGESTED_FIELD_NAME = "_isCompletelyDigested";
    private static final String EMAIL_METADATA_ID_FIELD_NAME = "_emailMetadataId";
    private static final String EMBEDDED_OBJECTS_FIELD_NAME = "_embeddedObjects";
    private static final String EMAIL_TO_MESSAGE_MAPPING_FIELD_NAME = "_messageToEmailMapping";
    private static final String HAS_NON_EMBEDDED_OBJECTS_FIELD_NAME = "_hasNonEmbeddedObjects";
    private static final String TAIL_EMBEDDED_OBJECTS_FIELD_NAME = "_tailEmbeddedObjects";
    private static final String TAIL_EPT_FIELD_NAME = "_tailEPT";
    private static final String CONVERSATION_FIELD_NAME = "_conversation";
    private static final String SUBJECT_FIELD_NAME = "_subject";
    private static final String CLIENT_CONVERSATION_ID_FIELD_NAME = "_clientConversationID";
    private static final String CLIENT_THREAD_ID_FIELD_NAME = "_clientThreadID";
    private static final String NON_EMBEDDED_OBJECTS_FIELD_NAME = "_nonEmbeddedObjects";
    private static final String HAS_TABLE_TAG_HEADER_FIELD_NAME = "_hasTableTag";
    private static final String HAS_IMAGE_TAG_HEADER_FIELD_NAME = "_hasImageTag";
    private static final String HAS_FAILED_PARSING_FIELD_NAME = "_hasFailedParsing";
    private static final String DIGESTION_STATUS_FIELD_NAME = "_digestionStatus";
    private static final String MESSAGES_FIELD_NAME = "_messages";
    private static final String CLEAN_SUBJECT_FIELD_NAME = "_cleanSubject";
    private static final String EPT_FIELD_NAME = "_ept";

    
    
    /**
     * Assigned by ORMLite when the row is inserted; until then it keeps the int default 0.
     */
    @DatabaseField(generatedId = true)
    private int     _id;
    
    /**
     * Has no DatabaseField annotation, so it is never stored; it is injected by setDaoHandler, and
     * every setter needs it to be present.
     */
    IDaoHandler<Email> _daoHandler;
    /**
     * Injected by setDBProxy and used only to turn stored IDs back into entities, so it is not
     * persisted.
     */
    ISimpleDBGetter _dbGetter;

    /**
     * setParent(null) writes 0 here, so 0 is the no-parent value.
     */
    @DatabaseField int _parent; // The email ID of the parent, if it exists
    @DatabaseField(dataType = DataType.BOOLEAN) boolean _isRecievedEmail; // the email structure affect the results of finding Id, so we want to keep knowing if an email was created using
    @DatabaseField(dataType = DataType.LONG_STRING) String _receivedTime = "";                                              // received position or received header(which takes precedence over postion) 
    @DatabaseField(dataType = DataType.BOOLEAN) boolean _isCompletelyDigested; // should we consider this message when trying to find parent or child for email                                                                         
    /**
     * Unlike the other serialized lists, this holds ContentObjectData values rather than IDs.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE) ArrayList<ContentObjectData> _tailEmbeddedObjects;
    @DatabaseField int _quotedEmailID; // This field behaves differently than the other IDs (int of mapping): 0 - means that there is no quoted email
                                      // ID, while integer > 0 is the valid quoted email id
    @DatabaseField(dataType = DataType.INTEGER) int _emailMetadataId;
    /**
     * Starts as an empty EPT rather than null, so getEpt has a value before any setter runs.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE) EPT _ept = EPT.empty();
    @DatabaseField(dataType = DataType.SERIALIZABLE) EPT _tailEPT = EPT.empty();
    /**
     * Null until setEmbeddedObjects runs, as is _nonEmbeddedObjects until its own setter.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE) ArrayList<Integer> _embeddedObjects;
    /**
     * Kept in step with _nonEmbeddedObjects by setNonEmbeddedObjects, so callers can test for
     * objects without resolving them.
     */
    @DatabaseField(dataType = DataType.BOOLEAN) boolean _hasNonEmbeddedObjects = false; 
    /**
     * Order matters here: index 0 holds the primary message, which getPrimaryMessage and
     * getReceivedTimestamp read.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE) ArrayList<Integer> _messages = new ArrayList<Integer>(1);
    /**
     * Holds IDs of mapping rows, not message IDs; getAtomicMessageToEmailMappingMap resolves each
     * one.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE) private HashSet<Integer> _messageToEmailMapping = new HashSet<Integer>(1);
    
    @DatabaseField int _conversation = INVALID_CONVERSATION_ID;
    /**
     * The string fields start as "" and their setters replace null with "", so through setters
     * they never become null.
     */
    @DatabaseField(dataType = DataType.LONG_STRING) String _headerFields = "";
    @DatabaseField(dataType = DataType.LONG_STRING) String _clientConversationID = "";
    @DatabaseField(dataType = DataType.LONG_STRING) String _clientThreadID = "";
    /**
     * Null until setSubject runs, so getSubject needs setSubject to have been called first.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE) CleanString _cleanSubject;
    @DatabaseField(dataType = DataType.LONG_STRING) String _subject = "";
    @DatabaseField(dataType = DataType.SERIALIZABLE) ArrayList<Integer> _nonEmbeddedObjects;
    @DatabaseField boolean _hasTableTag;
    @DatabaseField boolean _hasImageTag;
    /**
     * hasFailedParsing ignores this field and derives its answer from _digestionStatus.
     */
    @DatabaseField boolean _hasFailedParsing; // deprecated - should be removed
    /**
     * ENUM_STRING stores the enum constant's name as text; a new email starts as OK.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING) ExternalResultsStatus _digestionStatus = ExternalResultsStatus.OK; 
    
    /**
     * Transient and unannotated, so it is neither Java-serialized nor stored; an email reloaded
     * from the DB has null here.
     */
    private transient PCEEmailData _emailData = null; 
    
    
    public Email()
    {        
    }
    
    @Override
    public int getId()
    {
        return _id;
    }

    @Override
    public List<String> getClientIds()
    {
        // Queries by this email's ID instead of reading a stored field.
        return _dbGetter.getClientIdsByEmailId(_id);
    }

    @Override
    public EPT getEpt()
    {
        return this._ept;
    }
    
    @Override
    public void setEpt(final EPT ept)
    {
        this._ept = ept;
        this._daoHandler.update(this, EPT_FIELD_NAME, _ept);
    }
    
    @Override
    public EPT getTailEPT()
    {
        return this._tailEPT;
    }

    @Override
    public void setTailEPT(final EPT tailEPT)
    {
        this._tailEPT = tailEPT;
        this._daoHandler.update(this, TAIL_EPT_FIELD_NAME, _tailEPT);
    }

    @Override
    public List<IContentObject> getTailEmbeddedObjects()
    {
        return this._dbGetter.getContentObjects(this._tailEmbeddedObjects);
    }
    
    @Override
    public void setTailEmbeddedObjects(final List<IContentObject> tailEmbeddedObjects)
    {
        // Converts the objects to ContentObjectData before storing, matching the element type of
        // the field.
        this._tailEmbeddedObjects = DataModelUtil.toContentDatas(tailEmbeddedObjects);
        this._daoHandler.update(this, TAIL_EMBEDDED_OBJECTS_FIELD_NAME, _tailEmbeddedObjects);
    }
    
    @Override
    public List<IExternalObject> getEmbeddedObjects()
    {
        return this._dbGetter.getExternalObjects(this._embeddedObjects);
    }
    
    @Override
    public void setEmbeddedObjects(final List<IExternalObject> embeddedObjects)
    {
        // Only the IDs are stored, so getEmbeddedObjects later reloads the objects through
        // _dbGetter.
        this._embeddedObjects = DataModelUtil.toIdsList(embeddedObjects);
        this._daoHandler.update(this, EMBEDDED_OBJECTS_FIELD_NAME, _embeddedObjects);
    }

    @Override
    public List<IExternalObject> getNonEmbeddedObjects()
    {
       return this._dbGetter.getExternalObjects(this._nonEmbeddedObjects);
    }

    @Override
    public Boolean hasNonEmbeddedObjects()
    {
        return this._hasNonEmbeddedObjects;
    }
    
    private void setHasNonEmbeddedObjects(final Boolean hasNonEmbeddedObjects)
    {
        this._hasNonEmbeddedObjects = hasNonEmbeddedObjects;
        _daoHandler.update(this, HAS_NON_EMBEDDED_OBJECTS_FIELD_NAME, _hasNonEmbeddedObjects);
    }
    
    @Override
    public void setNonEmbeddedObjects(final List<IExternalObject> nonEmbeddedObjects)
    {
        this._nonEmbeddedObjects = DataModelUtil.toIdsList(nonEmbeddedObjects);
        this._daoHandler.update(this, NON_EMBEDDED_OBJECTS_FIELD_NAME, _nonEmbeddedObjects);
        // Runs after the list is stored so the flag matches it; an empty list stores false.
        setHasNonEmbeddedObjects(!ListUtil.isEmpty(_nonEmbeddedObjects)); //update has non embedded
    } 

    @Override
    public List<IAtomicMessage> getMessages()
    {
        return this._dbGetter.getAtomicMessages(this._messages);        
    }
    
    @Override
    public IAtomicMessage getPrimaryMessage()
    {
        // An empty _messages list makes get(0) throw IndexOutOfBoundsException.
        return this._dbGetter.getAtomicMessage(_messages.get(0)); // The primary message in the email is placed in the 0 position   
    }
    
    @Override
    public void setMessages(final List<IAtomicMessage> messages)
    {
        // Passes this email and the list to _dbGetter; no field of this object is changed here.
        this._dbGetter.setAtomicMessagesOnEmail(this, messages);        
    }
    
    @Override
    public IConversation getConversation()
    {        
        // Skips the DB lookup when no conversation is set.
        if( this._conversation == INVALID_CONVERSATION_ID )
        {
            return null;
        }
        return this._dbGetter.getConversation(this._conversation);        
    }
    
    @Override
    public void setConversation(final IConversation conversation)
    {
        if( conversation != null )
        {
            this._conversation = conversation.getId();
        }
        else
        {
            this._conversation = INVALID_CONVERSATION_ID;
        }
        this._daoHandler.update(this, CONVERSATION_FIELD_NAME, _conversation);
    }

    @Override
    public String getHeaderFields()
    {        
        return this._headerFields;
    }
    
    @Override 
    public void setHeaderFields(final String headerFields)
    {
        // A null argument is stored as "".
        this._headerFields = StringUtils.defaultString(headerFields);
        this._daoHandler.update(this, Email.HEADER_FIELDS_FIELD_NAME, _headerFields);
    }
    
    @Override
    public String getClientConversationID()
    {
        return this._clientConversationID;        
    }

    @Override
    public void setClientConversationID(final String clientConversationID)
    {
        this._clientConversationID = StringUtils.defaultString(clientConversationID);
        this._daoHandler.update(this, Email.CLIENT_CONVERSATION_ID_FIELD_NAME, _clientConversationID);
    }
    
    @Override
    public String getClientThreadID()
    {
        return this._clientThreadID;        
    }

    @Override
    public void setClientThreadID(final String clientThreadID)
    {
        this._clientThreadID = StringUtils.defaultString(clientThreadID);
        this._daoHandler.update(this, Email.CLIENT_THREAD_ID_FIELD_NAME, _clientThreadID);
    }
    
    @Override
    public String getSearchableSubject()
    {        
        return this._subject;
    }
    
    @Override
    public String getSubject()
    {        
        return this._cleanSubject.getString();
    }
    
    @Override
    public void setSubject(final String subject)
    {
        // the original subject will be saved to the DB itself and update the DAO, while the
        // clean string will be saved using its serialized version (perhaps it will no longer be needed)
        this._subject = StringUtils.defaultString(DBDataUtils.sanitizeStringForDB(subject));
        // The sanitized text is stored as the searchable subject.
        this._daoHandler.update(this, Email.SUBJECT_FIELD_NAME, _subject);
        // The clean subject is built from the raw argument, not the sanitized one, and is stored
        // as a separate serialized column.
        this._cleanSubject = new CleanString(subject);
        this._daoHandler.update(this, Email.CLEAN_SUBJECT_FIELD_NAME, _cleanSubject);
    }

    @Override
    public List<Integer> getMessageIds()
    {
        // Returns the field itself, so a caller changing the list alters this email's messages
        // without any DAO update.
        return this._messages;
    }
    
    @Override
    public String toString()
    {
        return "Email [_id=" + _id + " [conversation=" + _conversation + "]";
    }
    
    @Override
    public void setParent(final IEmail parent)
    {
        // A null parent is stored as 0 and persisted, so the old link is removed in the DB.
        if( parent == null )
        {
            LogMF.debug(_log, "Setting the parent of {0} to be null",this.getId());
            this._parent = 0; 
            this._daoHandler.update(this, PARENT_FIELD_NAME, _parent); // make sure the change (removal) is saved in the DB
            return;           
        }
        LogMF.debug(_log, "Setting {0} as parent of {1}.",parent.getId(), this.getId());
        this._parent = parent.getId();
        this._daoHandler.update(this, PARENT_FIELD_NAME, _parent); // make sure the change is saved in the DB
    }

    @Override
    public IEmail getParent()
    {
        return this._dbGetter.getEmail(this._parent);
    }
    
    @Override
    public boolean isAncestorOf(final IEmail other)
    {
        // other must be non-null because its ID is logged before the walk.
        LogMF.trace(_log, "Checking if {0} is the ancestor of {1}", this.getId(), other.getId());
        // A fresh list for each call, so IDs seen in one check never affect another.
        List<Integer> encounteredIds = new ArrayList<Integer>();
        return checkIsAncestorOf(other, encounteredIds);
    }

    /**
     * Climbs from other's parent through successive parents until it finds this email, a repeat,
     * or null. For example, if C's parent is B, B's parent is A, and this is A, then B is recorded
     * and A matches, giving true. For a loop B to D to B that never reaches this email, B and D
     * are recorded and the second B gives a warning and false. Starting at the parent means an
     * email is not its own ancestor unless a loop leads back to it.
     */
    private boolean checkIsAncestorOf(final IEmail other, final List<Integer> checkedIds)
    {
        IEmail ancestor = other.getParent();
        
        while(ancestor != null)
        {
            if( ancestor.getId() == this.getId() )
            {
                return true;
            }
            
            if( checkedIds.contains(ancestor.getId()) )
            {
                LogMF.warn(_log, "Encountered a cycle when checking ancestors in emails. Emails in cycle {0}. Current email {1}", checkedIds, ancestor.getId());
                return false;
            }
            
            checkedIds.add(ancestor.getId());            
            // Ends when getParent returns null for an email with no parent.
            ancestor = ancestor.getParent();
        }
        
        return false;
    }

    @Override
    public List<IEmail> getChildren()
    {
        return this._dbGetter.getEmails(this._children);
    }

    @Override
    public void setChildren(final List<IEmail> children)
    {
        // Only the child IDs are kept; the children are reloaded through _dbGetter by getChildren.
        this._children = DataModelUtil.toIdsList(children);
        this._daoHandler.update(this, CHILDERN_FIELD_NAME, _children);
    }
    
    @Override
    public void refresh()
    {
        // Hands this object to _dbGetter, which owns reloading its state.
        this._dbGetter.refresh(this);
    }

    @Override
    public String getReceivedTime()
    {        
        return this._receivedTime;
    }

    @Override
    public void setReceivedTime(final String receivedTime)
    {
        this._receivedTime = StringUtils.defaultString(receivedTime);
        this._daoHandler.update(this, RECEIVED_TIME_FIELD_NAME, _receivedTime);
    }

    @Override
    public boolean isLookingForQuotedParentHeader()
    {
        return _lookingForQuotedParentHeader;        
    }

    @Override
    public void setLookingForQuotedParentHeader(final boolean lookingForQuotedParentHeader)
    {
        _lookingForQuotedParentHeader = lookingForQuotedParentHeader;
        this._daoHandler.update(this, LOOKING_FOR_QUOTED_PARENT_HEADER_FIELD_NAME, _lookingForQuotedParentHeader);
    }

    @Override
    public boolean isRecievedEmail()
    {
        return _isRecievedEmail;
    }

    @Override
    public void setRecievedEmail(final boolean isRecievedEmail)
    {
        _isRecievedEmail = isRecievedEmail;
        // Passes the argument rather than the field; both hold the same value at this point.
        this._daoHandler.update(this, IS_RECIEVED_EMAIL_FIELD_NAME, isRecievedEmail);
    }

    @Override
    public boolean isCompletelyDigested()
    {
        return _isCompletelyDigested;
    }

    @Override
    public void setIsCompletelyDigested(final boolean isCompletelyDigested)
    {
        _isCompletelyDigested = isCompletelyDigested;
        this._daoHandler.update(this, IS_COMPLETELY_DIGESTED_FIELD_NAME, _isCompletelyDigested); // TODO check if this is requiired
    }

    @Override
    public IEmailMetadata getEmailMetadata()
    {                
        return this._dbGetter.getEmailMetadata(this._emailMetadataId);
    }

    @Override
    public void setEmailMetadata(final IEmailMetadata emailMetadata)
    {
        // emailMetadata must be non-null, since its ID is read directly.
        this._emailMetadataId = emailMetadata.getId();
        this._daoHandler.update(this, EMAIL_METADATA_ID_FIELD_NAME, _emailMetadataId);
    }
    
    @Override
    public void setDBProxy(final IInternalDBProxy dbProxy)
    {
        // Held as ISimpleDBGetter because only its lookup methods are used.
        this._dbGetter = dbProxy;
    }

    public void setMessageIds(final List<Integer> messages)
    {
        // Copies the list, so later changes to the caller's list do not reach this email.
        this._messages = new ArrayList<Integer>(messages);
        this._daoHandler.update(this, MESSAGES_FIELD_NAME, _messages);
    }

    @Override
    public boolean hasTableTag()
    {        
        return _hasTableTag;
    }
    
    @Override
    public void setHasTableTag(final boolean hasTableTag)
    {
        this._hasTableTag = hasTableTag;
        this._daoHandler.update(this, HAS_TABLE_TAG_HEADER_FIELD_NAME, _hasTableTag);            
    }

    @Override
    public boolean hasImageTag()
    {        
        return _hasImageTag;
    }
    
    @Override
    public void setHasImageTag(final boolean hasImageTag)
    {
        this._hasImageTag = hasImageTag;
        this._daoHandler.update(this, HAS_IMAGE_TAG_HEADER_FIELD_NAME, _hasImageTag);      
    }
    
    @Override
    public boolean hasFailedParsing()
    {            
        // Any status other than OK counts as a parsing failure.
        return getDigestionStatus() != ExternalResultsStatus.OK;      
    }

    @Override
    public ExternalResultsStatus getDigestionStatus()
    {
        return _digestionStatus;
    }
    
    @Override
    public void setDigestionStatus(final ExternalResultsStatus digestionStatus)
    {
        this._digestionStatus = digestionStatus;
        this._daoHandler.update(this, DIGESTION_STATUS_FIELD_NAME, digestionStatus);      
    }

    @Override
    public int getMessageCount()
    {
        // A null list counts as zero messages.
        if(_messages == null)
        {
            return 0;
        }
        
        return _messages.size();
    }

    @Override
    public IAtomicMessage getMessageAtIndex(final int index)
    {
        // Out-of-range indexes are logged and give null instead of an exception. For example, with
        // 2 messages, index 2 warns and returns null.
        if( index < 0 || index >= _messages.size() )
        {
            LogMF.warn(_log, "Requested invalid index for message in email {0}. Requested index : {1}. Number of messages: {2}", getId(), index, _messages.size());
            return null;
        }

        return _dbGetter.getAtomicMessage(_messages.get(index));
        
    }

    @Override
    public void setDaoHandler(final IDaoHandler<?> daoHandler)
    {
        // The generic type is not checked at runtime, so the handler's entity type is trusted as
        // Email.
        this._daoHandler = (IDaoHandler<Email>)daoHandler;
    }
    
    @Override
    public long getReceivedTimestamp()
    {
        IAtomicMessage primaryMessage = getPrimaryMessage();
        if( null == primaryMessage )
        {
            // -1 marks a missing primary message.
            return -1;
        }
        return primaryMessage.getReceivedTimestamp();
    }
    
    @Override
    public IEmailStructure getEmailStructure()
    {
        // Needs a conversation to be set, because getConversation returns null for the -1
        // sentinel.
        return new EmailStructure(this, this.getConversation().getConversationStructure());
    }
    
    @Override
    public Set<Integer> getMessageToEmailMapping()
    {
        // Returns the live set, not a copy.
        return _messageToEmailMapping;
    }

    @Override
    public Map<Integer, IAtomicMessageToEmailMapping> getAtomicMessageToEmailMappingMap()
    {
        // Keyed by atomic message ID. If two mappings share a message ID, the later one overwrites
        // the earlier, and HashSet iteration order decides which one that is.
        Map<Integer, IAtomicMessageToEmailMapping> mapping = new HashMap<Integer, IAtomicMessageToEmailMapping>();
        Set<Integer> messageToEmailMapping = getMessageToEmailMapping();
        for( Integer mappingIndex : messageToEmailMapping )
        {
            IAtomicMessageToEmailMapping atomicMessageToEmailMapping = this._dbGetter.getAtomicMessageToEmailMapping(mappingIndex);
            mapping.put(atomicMessageToEmailMapping.getAtomicMessageId(), atomicMessageToEmailMapping);
        }
        return mapping;
    }
    
    @Override
    public void setAtomicMessageToEmailMapping(HashSet<Integer> atomicMessageToEmailMappingIds)
    {
        // Keeps the caller's set itself, so later changes to that set alter this field.
        this._messageToEmailMapping = atomicMessageToEmailMappingIds;
        this._daoHandler.update(this, EMAIL_TO_MESSAGE_MAPPING_FIELD_NAME, _messageToEmailMapping);
    }
    
    @Override
    public void replaceMessageInEmail(IAtomicMessage newMessageInEmail, IAtomicMessage currentMessageInEmail)
    {
        // indexOf compares by value via the boxed ID and finds only the first occurrence.
        int dupIdx = _messages.indexOf(currentMessageInEmail.getId()); // TODO: Can easy bypass if we have the adjustment in the parsing itself
        if( dupIdx == -1 )
        {
            _log.error("could not find duplicate msg " + currentMessageInEmail.getId() + " in email " + this + 
                       ". The duplicate will not replaced. Moving to next email.");
            LogMF.warn(_log, "Trying to remove duplicate {0} with orig {1} on email {2}. msgs in email {3}.", 
                    currentMessageInEmail.getId(), newMessageInEmail.getId(), this.getId(), _messages );
            return;
        }
        // Inserting first pushes the old ID to dupIdx+1, which the next line removes by index. For
        // example, replacing 7 with 3 in [5,7,9]: dupIdx 1 gives [5,3,7,9], then remove(2) gives
        // [5,3,9].
        _messages.add(dupIdx, newMessageInEmail.getId());
        _messages.remove(dupIdx+1);
                
        // The existing mapping between the old message and this email is retargeted to the new
        // message and attached to it, so the row follows the replacement.
        AtomicMessageToEmailMapping mapping = (AtomicMessageToEmailMapping)_dbGetter.getAtomicMessageToEmailMapping(currentMessageInEmail.getId(), this);           
        mapping.setAtomicMessageId( newMessageInEmail.getId() );
        newMessageInEmail.addAtomicMessageToEmailMapping(mapping);
        
        // The reordered message list is persisted only after the mapping is moved.
        this._daoHandler.update(this, MESSAGES_FIELD_NAME, _messages);
    }

    @Override
    public PCEEmailData getEmailData()
    {
        // Only set in memory through setEmailData; nothing reloads it from the DB.
        return _emailData;
    }
        
    public void setEmailData(final PCEEmailData eMailData)
    {
        this._emailData = eMailData;
    }

    @Override
    public Map<String, Integer> getHtmlImgStringsToAtomicMessageMap()
    {
        final Set<Integer> messageToEmailMapping = getMessageToEmailMapping();
        
        if (ListUtil.isEmpty(messageToEmailMapping))
        {
            // The returned empty map is immutable, so callers cannot add to it.
            return Collections.emptyMap();            
        }
        
        final Map<String,Integer> imgStringToAMMap = new HashMap<String, Integer>();
        
        for( Integer mappingIndex : messageToEmailMapping )
        {
            IAtomicMessageToEmailMapping atomicMessageToEmailMapping = this._dbGetter.getAtomicMessageToEmailMapping(mappingIndex);
            Integer messageId = atomicMessageToEmailMapping.getAtomicMessageId();
            // A null message ID is only logged; this mapping's image strings are still put into
            // the map with a null value.
            if (messageId == null)
            {
                _log.warn("MessageId is null in email image strings to am mapping");
            }
            
            Map<String, String> htmlImgStringsMap = atomicMessageToEmailMapping.getHtmlImgStringsMap();
            if (htmlImgStringsMap == null || htmlImgStringsMap.isEmpty())
            {
                continue;
            }
            
            for (Map.Entry<String, String> entry : htmlImgStringsMap.entrySet())
            {                
                // Entries with an empty or null key or value are skipped.
                if (StringUtils.isEmpty(entry.getKey()) || StringUtils.isEmpty(entry.getValue()))
                {
                    continue;
                }
                // We should make sure we use the key, which represents the "image found string"
                imgStringToAMMap.put(entry.getKey(), messageId);
            }
        }
        
        LogMF.debug(_log, "Image string to AM map for email {0} is [{1}]", getId(), imgStringToAMMap);
        // If two mappings share an image string, the one visited later wins, in HashSet iteration
        // order.
        return imgStringToAMMap;
    } 
}
