/*
 * Persists a link between an email, one of its atomic messages and a suffix, plus an update time,
 * as one ORMLite row. Related objects are stored only as their integer ids: setters take the
 * object, keep its getId() and push that column through the injected DAO handler, while getters
 * resolve the id back to an object through the proxy on every call. Both setDaoHandler and
 * setDBProxy must therefore run before use.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IContentObject;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IEmailSuffixContext;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;
import com.valvoza.commons.utils.ContentObjectType;

import org.apache.log4j.Logger;

/**
 * Data access object implementation of {@link IEmailSuffixContext}
 * 
 */
@DatabaseTable(tableName = "email_suffix_contexts")
public class EmailSuffixContext implements IContentObject, IEmailSuffixContext, IPceDBProxyUser
{
  private static final Logger _log = Logger.getLogger(EmailSuffixContext.class);
  /**
   * Column-name constants passed to update; each matches the Java name of the field it goes with.
   */
  private static final String SUFFIX_FIELD_NAME ="_suffix";
  private static final String ATOMIC_MESSAGE_FIELD_NAME = "_atomicMessage";
  private static final String EMAIL_FIELD_NAME = "_email";
  private static final String TIME_UPDATED_FIELD_NAME = "_timeUpdated";

  @DatabaseField(generatedId = true)
  private int _id;
  /**
   * Holds the suffix id rather than the object; 0 on a new instance until setSuffix runs.
   */
  @DatabaseField
  private int _suffix;
  @DatabaseField
  private int _atomicMessage;
  @DatabaseField
  private int _email;
  @DatabaseField
  private long _timeUpdated;

  /**
   * Constructor for ORM only.
   */
  EmailSuffixContext()
  {
  }

  @Override
  public int getId()
  {
    return _id;
  }

  @Override
  public ISuffix getSuffix()
  {
    return _dbGetter.getSuffix(this._suffix);
  }

  @Override
  public void setSuffix(ISuffix suffix)
  {
    // A null suffix fails here with NullPointerException before any update is sent.
    this._suffix = suffix.getId();
    _daoHandler.update(this,SUFFIX_FIELD_NAME,this._suffix);
  }

  @Override
  public IAtomicMessage getAtomicMessage()
  {
    return _dbGetter.getAtomicMessage(this._atomicMessage);
  }

  @Override
  public void setAtomicMessage(IAtomicMessage atomicMessage)
  {
    this._atomicMessage = atomicMessage.getId();
    _daoHandler.update(this,ATOMIC_MESSAGE_FIELD_NAME,this._atomicMessage);
  }

  @Override
  public IEmail getEmail()
  {
    return _dbGetter.getEmail(this._email);
  }

  @Override
  public void setEmail(IEmail email)
  {
    this._email = email.getId();
    _daoHandler.update(this,EMAIL_FIELD_NAME, this._email);
  }

  @Override
  public long getTimeUpdated()
  {
    return this._timeUpdated;
  }

  @Override
  public void setTimeUpdated(long timeUpdated)
  {
    this._timeUpdated = timeUpdated;
    // Stores the value as given; this class never sets the time on its own when the other fields
    // change.
    _daoHandler.update(this,TIME_UPDATED_FIELD_NAME, this._timeUpdated);
  }

  //--- IContentObject methods:
  
  @Override
  public ContentObjectType getContentobjectType()
  {
    return null;
  }

  //--- IDataModelElement methods:
  
  @Override
  public void refresh()
  {
    _dbGetter.refresh(this);
  }

  // --- IPceDBProxyUser methods:

  @Override
  public void setDBProxy(IInternalDBProxy dbProxy)
  {
    this._dbGetter = dbProxy;
  }

  IDaoHandler<EmailSuffixContext> _daoHandler;
  /**
   * Declared as ISimpleDBGetter, so only that interface's lookups are reachable even though
   * setDBProxy receives an IInternalDBProxy.
   */
  ISimpleDBGetter _dbGetter;

  @Override
  public void setDaoHandler(IDaoHandler<?> daoHandler)
  {
    // Unchecked cast; a handler of the wrong type is not detected here.
    _daoHandler = (IDaoHandler<EmailSuffixContext>) daoHandler;
  }

}
