/*
 * Persists one row of email header metadata through ORMLite annotations: message id, in-reply-to,
 * email hash, thread index and topic, plus a flag saying whether references exist. Each setter
 * first normalizes and stores the value in its field, then hands the object, the matching
 * column-name constant and the value to the injected DAO handler, so setDaoHandler must run before
 * any setter. Reads that reach other rows (references, the email itself, refresh) go through the
 * proxy set by setDBProxy. Reference strings live in separate rows keyed by the email id, and
 * _hasReferences lets getReferences skip that query when none were stored.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IEmailMetadata;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.utils.ListUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

@DatabaseTable(tableName="emailMetadata")
public class EmailMetadata implements IDataModelElement, IEmailMetadata, IPceDBProxyUser
{
  
  private static final Logger _log = Logger.getLogger(EmailMetadata.class);
  
  /**
   * Each constant spells the Java name of the field it accompanies in update calls; keep the two
   * in step when renaming a field.
   */
  private static final String EMAIL_HASH_FIELD_NAME ="_emailHash";
  private static final String MESSAGE_ID_FIELD_NAME ="_messageId";
  private static final String EMAIL_ID_FIELD_NAME = "_emailId";
  private static final String IS_MESSAGE_ID_CERTAIN_FIELD_NAME = "_isMessageIdCertain";
  private static final String IN_REPLY_TO_FIELD_NAME = "_inReplyTo";
  private static final String HAS_REFERENCES_FIELD_NAME = "_hasReferences";
  private static final String THREAD_INDEX_FIELD_NAME = "_threadIndex";
  private static final String THREAD_TOPIC_FIELD_NAME = "_threadTopic";
  private static final long serialVersionUID = 4520390731219009380L;
  
  @DatabaseField(generatedId=true)
  private int _id;
  
  @DatabaseField(dataType= DataType.INTEGER)
  int _emailId;
  
  /**
   * The string fields start as the empty string and their setters map null to empty, so values set
   * through this class are never null.
   */
  @DatabaseField(dataType= DataType.LONG_STRING,index=true)
  String _emailHash = StringUtils.EMPTY;
  
  @DatabaseField(index=true)
  String _messageId = StringUtils.EMPTY;
  
  @DatabaseField
  boolean _isMessageIdCertain = false;
  
  @DatabaseField(index=true)
  String _inReplyTo = StringUtils.EMPTY;
  
  @DatabaseField(dataType= DataType.BOOLEAN)
  boolean _hasReferences;
  
  @DatabaseField(dataType= DataType.LONG_STRING)
  String _threadIndex = StringUtils.EMPTY;
  
  @DatabaseField
  String _threadTopic = StringUtils.EMPTY;
  
  /**
   * Constructor for ORM only.
   */
  EmailMetadata()
  {
  }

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
  public void setMessageId(String messageId)
  {
    this._messageId = StringUtils.defaultString(messageId);
    _daoHandler.update(this,MESSAGE_ID_FIELD_NAME, this._messageId);
  }

  @Override
  public String getInReplyTo()
  {
    return _inReplyTo;
  }

  @Override
  public void setInReplyTo(String inReplyTo)
  {
    this._inReplyTo = StringUtils.defaultString(inReplyTo);
    _daoHandler.update(this,IN_REPLY_TO_FIELD_NAME, this._inReplyTo);
  }

  @Override
  public List<String> getReferences()
  {
    // With the flag false the method returns null, not an empty list, and makes no database call,
    // so callers must handle null.
    if (_hasReferences == false)
    {
      return null;
    }
    // Fetches the reference strings stored for this email id through the proxy on each call;
    // nothing is cached here.
    return _dbGetter.getReferencesByEmail(getEmailId());
  }

  @Override
  public void setReferences(List<String> references)
  {
    boolean hasReferences = false;
    // For an empty list the loop is skipped and the flag is stored as false.
    if (!ListUtil.isEmpty(references))
    {
      for (String reference : references)
      {
        // An email id of -1 counts as invalid: every reference is skipped with a warning and the
        // flag stays false. Example: references [a, b] with email id 7 give two additions and
        // true; with id -1 they give two warnings and false.
        if (getEmailId() == -1)
        {
          // guard against an email without a valid id
          LogMF.warn(_log, "Skipping reference addition for email with invalid email id, Reference:{0}, MessageId{1}", reference, getMessageId());
          continue;
        }
        _dbGetter.addReferenceToEmail(getEmailId(), reference);
        hasReferences = true;
      }
    }
    // The flag is written even when nothing was added, so after such a call getReferences returns
    // null.
    setHasReference(hasReferences);
  }

  private void setHasReference(boolean hasReferences)
  {
    this._hasReferences = hasReferences;
    _daoHandler.update(this,HAS_REFERENCES_FIELD_NAME,_hasReferences);
  }

  @Override
  public String getThreadIndex()
  {
    return _threadIndex;
  }

  @Override
  public void setThreadIndex(String threadIndex)
  {
    this._threadIndex = StringUtils.defaultString(threadIndex);
    _daoHandler.update(this,THREAD_INDEX_FIELD_NAME,this._threadIndex);
  }

  @Override
  public String getThreadTopic()
  {
    return _threadTopic;
  }

  @Override
  public void setThreadTopic(String threadTopic)
  {
    this._threadTopic = StringUtils.defaultString(threadTopic);
    _daoHandler.update(this,THREAD_TOPIC_FIELD_NAME,this._threadTopic);
  }

  @Override
  public void refresh()
  {
    _dbGetter.refresh(this);
  }

  public int getEmailId()
  {
    return _emailId;
  }

  public void setEmailId(int emailId)
  {
    // The email id is also the key for the reference rows and for getEmail, so set it before
    // calling setReferences.
    this._emailId = emailId;
    _daoHandler.update(this,EMAIL_ID_FIELD_NAME,emailId);
  }

  @Override
  public boolean isMessageIdCertain()
  {
    return _isMessageIdCertain;
  }

  public void setIsMessageIdCertain(Boolean isMessageIdCertain)
  {
    this._isMessageIdCertain = isMessageIdCertain;
    _daoHandler.update(this,IS_MESSAGE_ID_CERTAIN_FIELD_NAME,_isMessageIdCertain);
  }
  
  @Override
  public String getEmailHash()
  {
    return _emailHash;
  }

  @Override
  public void setEmailHash(String clientID)
  {
    this._emailHash = StringUtils.defaultString(clientID);
    _daoHandler.update(this,EMAIL_HASH_FIELD_NAME,_emailHash);
  }
  
  public IEmail getEmail(){
    // Loads the email by the stored id through the proxy on each call.
    return _dbGetter.getEmail(_emailId);
  }

  @Override
  public String toString()
  {
    // Calls getReferences, so printing this object may query the database and needs the proxy set
    // when the flag is true.
    return "EmailMetadata [_id=" + _id + ", _emailId=" + _emailId + ", _messageId=" + _messageId + ", _inReplyTo="
        + _inReplyTo + ", _hasReferences=" + _hasReferences + ", getReferences()=" + getReferences() + ", _threadIndex="
        + _threadIndex + "]";
  }

  
  //--- IPceDBProxyUser methods:
  
  @Override
  public void setDBProxy(IInternalDBProxy dbProxy)
  {
    // Proxy used by getReferences, setReferences, getEmail and refresh.
    this._dbGetter = dbProxy;
  }
  
  IDaoHandler<EmailMetadata> _daoHandler;
  IInternalDBProxy _dbGetter;

  @Override
  public void setDaoHandler(IDaoHandler<?> daoHandler)
  {
    // The cast is unchecked, so a handler for another entity type is not rejected here.
    _daoHandler = (IDaoHandler<EmailMetadata>) daoHandler;
  }
  
}
