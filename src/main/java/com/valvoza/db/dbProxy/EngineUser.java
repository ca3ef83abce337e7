/*
 * Stores a user's id string together with its Java String hash code in one ORMLite row. setUserId
 * keeps the two columns in step by computing the hash from the string and pushing both through the
 * DAO handler, while refresh reloads through the getter.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IEngineUser;
import com.valvoza.commons.interfaces.ISimpleDBGetter;

import org.apache.log4j.Logger;

/**
 * Implementation for {@link IEngineUser} stored as a {@link DatabaseTable}
 * 
 */
@DatabaseTable(tableName = "engine_user")
public class EngineUser implements IEngineUser
{
  private static final Logger _log = Logger.getLogger(EngineUser.class);
  private static final Logger _performanceLog = Logger.getLogger("performance." + _log.getName());
  private static final String USER_ID_STRING_FIELD_NAME = "_userIdString";
  private static final String USER_ID_HASH_FIELD_NAME = "_userIdHash";

  @DatabaseField(generatedId = true)
  private int _id;

  /**
   * Defaults until setUserId runs; -1 is also a possible hash value, so it does not by itself
   * prove the id is unset.
   */
  @DatabaseField(dataType = DataType.INTEGER)
  private int _userIdHash = -1;

  @DatabaseField(dataType = DataType.STRING)
  private String _userIdString = "";

  /**
   * Constructor for ORM only.
   */
  EngineUser()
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

  @Override
  public Integer getUserIdHash()
  {
    return _userIdHash;
  }

  @Override
  public String getUserId()
  {
    return _userIdString;
  }

  /**
   * Sets the user id and stores its hash as well.
   * 
   * @param userId
   */
  public void setUserId(String userId)
  {
    this._userIdString = userId;
    // Uses String.hashCode, so different ids can share a hash ("Aa" and "BB" both give 2112) and
    // the hash alone does not identify a user. A null id throws NullPointerException here, after
    // the string field has already changed.
    this._userIdHash = userId.hashCode();
    // Each column goes through its own update call, string first, then hash.
    _daoHandler.update(this,USER_ID_STRING_FIELD_NAME, this._userIdString);
    _daoHandler.update(this,USER_ID_HASH_FIELD_NAME,this._userIdHash);
  }

  @Override
  public String toString()
  {
    return "EngineUser [_id=" + _id + ", _userIdHash=" + _userIdHash + ", _userIdString=" + _userIdString + "]";
  }

  public IDaoHandler<EngineUser> _daoHandler;
  ISimpleDBGetter _dbGetter;

  @Override
  public void setDaoHandler(IDaoHandler<?> daoHandler)
  {
    // Unchecked cast; the handler's type is not verified here.
    _daoHandler = (IDaoHandler<EngineUser>) daoHandler;
  }
  
}
