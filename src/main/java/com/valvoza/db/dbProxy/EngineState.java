/*
 * Keeps engine-wide state in a single database row whose key is fixed at ENGINE_STATE_ROW_ID, so
 * every instance maps to that same row. Its one value is a generation counter, written through the
 * DAO handler and reloaded through the proxy.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;

import org.apache.log4j.Logger;

/**
 * 
 * Engine state stored as a single row in the database.
 * 
 */
@DatabaseTable(tableName = "enginestate")
public class EngineState implements IDataModelElement, IPceDBProxyUser
{
  private static final Logger _log = Logger.getLogger(EngineState.class);
  public static final int ENGINE_STATE_ROW_ID = 1;
  
  private static final String GENERATION_FIELD_NAME = "_generation";

  /**
   * Assigned key, not generated: the constructor sets it to 1, so a second instance targets the
   * same key.
   */
  @DatabaseField(id = true)
  private final int _id;
  @DatabaseField
  private long _generation;

  /**
   * Constructor for ORM only.
   */
  public EngineState()
  {
    _id = ENGINE_STATE_ROW_ID;
  }

  @Override
  public int getId()
  {
    // Returns the constant rather than the field; both hold 1.
    return EngineState.ENGINE_STATE_ROW_ID;
  }

  public long getGeneration()
  {
    return _generation;
  }

  public void setGeneration(long generation)
  {
    this._generation = generation;
    // Stores the value as given; no increment or ordering check is made here.
    _daoHandler.update(this,EngineState.GENERATION_FIELD_NAME,_generation);
  }

  //--- IDataModelElement implementation:
  
  @Override
  public void refresh()
  {
    _dbGetter.refresh(this);
  }

  //--- IPceDBProxyUser implementation:
  
  @Override
  public void setDBProxy(IInternalDBProxy dbProxy)
  {
    this._dbGetter = dbProxy;
  }

  IDaoHandler<EngineState> _daoHandler;
  ISimpleDBGetter _dbGetter;

  @Override
  public void setDaoHandler(IDaoHandler<?> daoHandler)
  {
    _daoHandler = (IDaoHandler<EngineState>) daoHandler;
  }

}
