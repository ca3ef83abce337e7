/*
 * One ORMLite row per pair of email id and reference string, with both columns indexed so rows can
 * be found by either value. Each setter stores its value and sends that single column through the
 * injected DAO handler, while refresh goes through the proxy.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;

import org.apache.log4j.Logger;

/**
 * Maps emails to their reference strings.
 * 
 */
@DatabaseTable(tableName = "emailsToReferenceMapping")
public class EmailToReferenceMapping implements IDataModelElement, IPceDBProxyUser
{

  private static final Logger _log = Logger.getLogger(EmailToReferenceMapping.class);
  private static final String EMAIL_ID_FIELD_NAME ="_emailId";
  private static final String REFERENCE_STRING_FIELD_NAME = "_referenceString";


  /**
   * Plain integer id of the email, not a foreign object; the index is not unique, so several rows
   * may share it, one per reference.
   */
  @DatabaseField(dataType = DataType.INTEGER, index = true)
  int _emailId;

  /**
   * No default, so it is null until setReferenceString runs, and that setter stores null as given.
   */
  @DatabaseField(dataType = DataType.STRING, index = true)
  String _referenceString;

  @DatabaseField(generatedId = true)
  private int _id;

  /**
   * Constructor for ORM only.
   */
  EmailToReferenceMapping()
  {
  }

  @Override
  public int getId()
  {
    return _id;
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

  public String getReferenceString()
  {
    return _referenceString;
  }

  public void setEmailId(int emailId)
  {
    this._emailId = emailId;
    _daoHandler.update(this,EMAIL_ID_FIELD_NAME,this._emailId);
  }

  public void setReferenceString(String referenceString)
  {
    this._referenceString = referenceString;
    _daoHandler.update(this,REFERENCE_STRING_FIELD_NAME,this._referenceString);
  }


  //--- IPceDBProxyUser methods:
  
  @Override
  public void setDBProxy(IInternalDBProxy dbProxy)
  {
    this._dbGetter = dbProxy;
  }

  IDaoHandler<EmailToReferenceMapping> _daoHandler;
  ISimpleDBGetter _dbGetter;

  @Override
  public void setDaoHandler(IDaoHandler<?> daoHandler)
  {
    // Must be called before either setter, since both dereference the handler.
    _daoHandler = (IDaoHandler<EmailToReferenceMapping>) daoHandler;
  }
}
