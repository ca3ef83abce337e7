/*
 * Persists the metadata of one atomic message as one row of its own table, tied to the message
 * only by the plain integer in _atomicMessageId. Each data setter first changes the in-memory
 * field and then writes that one column through the injected IDaoHandler, so setDaoHandler must
 * run before any such setter or it fails on a null handler. String setters turn null into an empty
 * string, and importance, sensitivity and subject are passed through
 * DBDataUtils.sanitizeStringForDB first. The list of references is kept outside this row through
 * the IInternalDBProxy; the row stores only a flag saying whether any exist, and getReferences
 * checks that flag before asking the proxy.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IAtomicMessageMetadata;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.db.utils.DBDataUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class for holding metadata for an email (atomic Message), stored in its own table and linked to the atomic
 * message by its ID.
 */
@DatabaseTable(tableName = "atomicMessageMetadata")
public class AtomicMessageMetaData implements IAtomicMessageMetadata, IDataModelElement, IPceDBProxyUser
{
    private static final long serialVersionUID = 4520390731219009380L;
    /**
     * Assigned by the database when the row is inserted; getId returns it unchanged.
     */
    @DatabaseField(generatedId = true)
    private int _id;
    /**
     * Indexed so that metadata can be found by atomic message; it is a plain integer, not an
     * ORMLite foreign object.
     */
    @DatabaseField(dataType = DataType.INTEGER, index = true)
    int _atomicMessageId;
    
    @DatabaseField  
    private boolean _isMessageIdCertain = false;
    
    /**
     * Like the other string columns it starts as an empty string, and the setters keep it
     * non-null.
     */
    @DatabaseField(index = true)
    String _messageId = "";
    
    @DatabaseField (index = true)
    String _inReplyTo = "";
    
    /**
     * Only records whether references exist; the references themselves are written and read
     * through _dbGetter.
     */
    @DatabaseField(dataType = DataType.BOOLEAN)
    boolean _hasReferences = false;
    
    @DatabaseField
    private boolean _isThreadIndexCertain = false;
    
    @DatabaseField(dataType = DataType.LONG_STRING)
    String _threadIndex = "";
    
    @DatabaseField
    private boolean _isThreadIndexPrefixCertain = false;
    
    @DatabaseField(dataType = DataType.LONG_STRING)
    String _threadIndexPrefix = "";

    @DatabaseField
    String _threadTopic = "";

    @DatabaseField
    private boolean _isExactTimestamp = false;

    /**
     * A boxed Long, so null means no timestamp has been set, and a null passed to the setter is
     * stored as null.
     */
    @DatabaseField
    private Long _bestKnownReceivedTimestamp = null;

    /**
     * Stays -1 until setNumberOfMessageInBestFittingEmail is called.
     */
    @DatabaseField
    private int _numberOfMessageInClosestEmail = -1;
    
    @DatabaseField
    private String _subject = "";
    
    @DatabaseField
    private String _sensitivity = "";
    
    @DatabaseField
    private String _importance = "";

    /**
     * Not a database column; it is injected after construction and every data setter dereferences
     * it.
     */
    IDaoHandler<AtomicMessageMetaData> _daoHandler;
    /**
     * Not a database column; both setDbGetter and setDBProxy assign it, and the reference, message
     * and refresh calls go through it.
     */
    IInternalDBProxy _dbGetter;
    /**
     * Each constant equals the name of the field it updates, which ORMLite uses as the column name
     * by default, so renaming a field means changing its constant too.
     */
    private static final String ATOMIC_MESSAGE_ID_FIELD_NAME = "_atomicMessageId";
    
    private static final String MESSAGE_ID_FIELD_NAME = "_messageId";
    private static final String IN_REPLY_TO_FIELD_NAME = "_inReplyTo";
    private static final String HAS_REFERENCES_FIELD_NAME = "_hasReferences";
    private static final String THREAD_INDEX_FIELD_NAME = "_threadIndex";
    private static final String THREAD_INDEX_PREFIX_FIELD_NAME = "_threadIndexPrefix";
    private static final String THREAD_TOPIC_FIELD_NAME = "_threadTopic";
    private static final String IS_EXACT_TIMESTAMP = "_isExactTimestamp";
    private static final String BEST_KNOWN_RECIEVED_TIMESTAMP_FIELD_NAME = "_bestKnownReceivedTimestamp";
    private static final String NUMBER_OF_MESSAGE_IN_CLOSEST_EMAIL_FIELD_NAME = "_numberOfMessageInClosestEmail";
    private static final String SUBJECT_FIELD_NAME = "_subject";
    private static final String IMPORTANCE_STRING_FIELD_NAME = "_importance";
    private static final String SENSITIVITY_STRING_FIELD_NAME = "_sensitivity";

    private static final String IS_MESSAGE_ID_CERTAIN_FIELD_NAME = "_isMessageIdCertain";
    private static final String IS_THREAD_INDEX_CERTAIN_FIELD_NAME = "_isThreadIndexCertain";
    private static final String IS_THREAD_INDEX_PREFIX_CERTAIN_FIELD_NAME = "_isThreadIndexPrefixCertain";

    private static final Logger _log = Logger.getLogger(AtomicMessageMetaData.class);

    /**
     * Package-private no-argument constructor that ORMLite needs in order to build objects when it
     * reads rows.
     */
    AtomicMessageMetaData()
    {
        super();
    }

    /**
     * Returns the entity's ID in the database
     *
     * @return The ID
     */
    @Override
    public int getId()
    {
        return _id;
    }

    @Override
    public String getMessageId()
    {
        return _messageId;
    }

    @Override
    public void setMessageId(final String messageId)
    {
        // defaultString maps null to an empty string, so a null argument is stored as an empty
        // string rather than as null.
        _messageId = StringUtils.defaultString(messageId);
        _daoHandler.update(this, MESSAGE_ID_FIELD_NAME, _messageId);
    }

    @Override
    public String getInReplyTo()
    {
        return _inReplyTo;
    }

    @Override
    public void setInReplyTo(final String inReplyTo)
    {
        _inReplyTo = StringUtils.defaultString(inReplyTo);
        _daoHandler.update(this, IN_REPLY_TO_FIELD_NAME, _inReplyTo);
    }

    /**
     * Returns the references stored for the atomic message, or null when it has none.
     */
    @Override
    public List<String> getReferences() {
        // With the flag off this returns null, not an empty list, and the proxy is not queried, so
        // callers must check for null.
        if (!_hasReferences){
            return null;
        }
       return _dbGetter.getReferencesByAtomicMessage(getAtomicMessageId());
    }

    @Override
    public void setReferences(final List<String> references)
    {
        // A null or empty list clears the flag; the list is still handed to the proxy afterwards,
        // and the flag is written before the references are.
        if (ListUtil.isEmpty(references))
            setHasReference(false);
        else{
            setHasReference(true);
        }
         _dbGetter.setReferencesListToAtomicMessage(getAtomicMessageId(), references);
    }

    /**
     * Shared by setReferences to keep the in-memory flag and its column in step.
     */
    private void setHasReference(boolean hasReferences){
        _hasReferences= hasReferences;
        _daoHandler.update(this, HAS_REFERENCES_FIELD_NAME, _hasReferences);
    }

    
    @Override
    public String getThreadIndex()
    {
        return _threadIndex;
    }

    @Override
    public void setThreadIndex(final String threadIndex)
    {
        _threadIndex = StringUtils.defaultString(threadIndex);
        _daoHandler.update(this, THREAD_INDEX_FIELD_NAME, _threadIndex);
    }

    @Override
    public String getThreadTopic(){
        return _threadTopic;
    }

    @Override
    public void setThreadTopic(final String threadTopic){
        _threadTopic= StringUtils.defaultString(threadTopic);
        _daoHandler.update(this, THREAD_TOPIC_FIELD_NAME, _threadTopic);
    }
    
    @Override
    public void refresh(){
        // Delegated wholly to the proxy, passing this object.
        _dbGetter.refresh(this);
    }

    public int getAtomicMessageId()
    {
        return _atomicMessageId;
    }

    public void setAtomicMessageId(final int atomicMessageId)
    {
        _atomicMessageId = atomicMessageId;
        // Changes only this row's link; nothing on the atomic message side is touched here.
        _daoHandler.update(this, ATOMIC_MESSAGE_ID_FIELD_NAME, atomicMessageId);
    }

    public IAtomicMessage getAtomicMessage()
    {
        // Fetched through the proxy on every call; nothing is cached in this object.
        return _dbGetter.getAtomicMessage(_atomicMessageId);
    }

    @Override
    public boolean isMessageIdCertain()
    {
        return _isMessageIdCertain;
    }

    @Override
    public void setIsMessageIdCertain(final boolean isMessageIdCertain)
    {
        _isMessageIdCertain = isMessageIdCertain;
        _daoHandler.update(this, IS_MESSAGE_ID_CERTAIN_FIELD_NAME, isMessageIdCertain);
    }

    @Override
    public boolean isThreadIndexCertain()
    {
        return _isThreadIndexCertain;
    }

    @Override
    public void setIsThreadIndexCertain(final boolean isThreadIndexCertain)
    {
        _isThreadIndexCertain = isThreadIndexCertain;
        _daoHandler.update(this, IS_THREAD_INDEX_CERTAIN_FIELD_NAME, isThreadIndexCertain);
    }

    @Override
    public String getThreadIndexPrefix(){
        return _threadIndexPrefix;
    }

    @Override
    public void setThreadIndexPrefix(final String threadIndexPrefix){
        _threadIndexPrefix= StringUtils.defaultString(threadIndexPrefix);
        _daoHandler.update(this, THREAD_INDEX_PREFIX_FIELD_NAME, _threadIndexPrefix);
    }

    @Override
    public boolean isThreadIndexPrefixCertain(){
        return _isThreadIndexPrefixCertain;
    }
    @Override
    public void setIsThreadIndexPrefixCertain(final boolean isThreadIndexPrefixCertain){
        _isThreadIndexPrefixCertain= isThreadIndexPrefixCertain;
        _daoHandler.update(this, IS_THREAD_INDEX_PREFIX_CERTAIN_FIELD_NAME, isThreadIndexPrefixCertain);
    }

    /**
     * Same effect as setDBProxy: both assign _dbGetter.
     */
    public void setDbGetter(IInternalDBProxy dbProxy)
    {
        this._dbGetter = dbProxy;
    }

    @Override
    public boolean isExactTimestamp()
    {
        return _isExactTimestamp;
    }

    @Override
    public void setExactTimestamp(final boolean isExactTimestamp)
    {
        _isExactTimestamp = isExactTimestamp;
        _daoHandler.update(this, IS_EXACT_TIMESTAMP, isExactTimestamp);
    }

    @Override
    public Long getBestKnownReceivedTimestamp(){
        return _bestKnownReceivedTimestamp;
    }

    @Override
    public void setBestKnownReceivedTimestamp(final Long bestKnownReceivedTimestamp){
        _bestKnownReceivedTimestamp= bestKnownReceivedTimestamp;
        _daoHandler.update(this, BEST_KNOWN_RECIEVED_TIMESTAMP_FIELD_NAME, bestKnownReceivedTimestamp);
    }
    
    
    @Override
    public void setDBProxy(final IInternalDBProxy dbProxy)
    {
        this._dbGetter = dbProxy;
    }

    @Override
    public void setDaoHandler(final IDaoHandler<?> daoHandler)
    {
        // The cast is unchecked, so the handler's type argument is not verified at this point.
        this._daoHandler = (IDaoHandler<AtomicMessageMetaData>) daoHandler;
    }

    @Override
    public int getNumberOfMessageInBestFittingEmail()
    {
        return _numberOfMessageInClosestEmail;

    }

    @Override
    public void setNumberOfMessageInBestFittingEmail(final int numberOfMessageInClosestEmail)
    {
        _numberOfMessageInClosestEmail = numberOfMessageInClosestEmail;
        _daoHandler.update(this, NUMBER_OF_MESSAGE_IN_CLOSEST_EMAIL_FIELD_NAME, numberOfMessageInClosestEmail);
    }

    @Override
    public void setImportance(final String importance)
    {
        // Sanitized first and then defaulted, so a null input ends up as an empty string whatever
        // the sanitizer returns for null.
        _importance= StringUtils.defaultString(DBDataUtils.sanitizeStringForDB(importance));
        _daoHandler.update(this, IMPORTANCE_STRING_FIELD_NAME, _importance);
    }

    @Override
    public void setSensitivity(final String sensitivity)
    {
        _sensitivity= StringUtils.defaultString(DBDataUtils.sanitizeStringForDB(sensitivity));
        _daoHandler.update(this, SENSITIVITY_STRING_FIELD_NAME, _sensitivity);
    }

    @Override
    public void setSubject(final String subject)
    {
        _subject = StringUtils.defaultString(DBDataUtils.sanitizeStringForDB(subject));
        // Unlike importance and sensitivity, the subject is written with updateSanitized rather
        // than update.
        _daoHandler.updateSanitized(this, SUBJECT_FIELD_NAME, _subject);
    }

    @Override
    public String getSubject()
    {
        return _subject;
    }

    @Override
    public String getSensitivity()
    {
        return _sensitivity;
    }

    @Override
    public String getImportance()
    {
        return _importance;
    }


}
