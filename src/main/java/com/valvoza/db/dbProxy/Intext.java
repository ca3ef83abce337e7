/*
 * Persisted row of the "intexts" table that links to other rows through stored integer ids: one
 * contained intext and two atomic messages. It also holds a definiteness flag and a serialized
 * EptIntext. Getters for linked objects resolve the stored id through the injected
 * ISimpleDBGetter. Each setter updates its field and then writes only that column through the
 * injected dao handler, so both setDBProxy and setDaoHandler must be called before any getter or
 * setter that uses them.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IIntext;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;
import com.valvoza.commons.utils.ContentObjectType;
import com.valvoza.commons.utils.EptIntext;

import org.apache.log4j.Logger;

/** Intext is an internal table data object. */
@DatabaseTable(tableName = "intexts")
public class Intext
    implements
      IIntext, IPceDBProxyUser {

  /**
   * Column names passed to single-column updates. ORMLite uses the field name as the column name
   * when none is given, so each constant must match its field exactly.
   */
  private static final String CONTAINED_INTEXT_FIELD_NAME = "_containedIntext";
  private static final String APPLYING_AM_FIELD_NAME = "_applyingAM";
  private static final String APPLIES_TO_AM_FIELD_NAME = "_appliesToAM";
  private static final String IS_APPLYING_AM_DEFINITE_FIELD_NAME = "_isApplyingAMDefinite";
  private static final String EPT_INTEXT_FIELD_NAME = "_eptIntext";
  private static final Logger _log = Logger.getLogger(Intext.class);
  @DatabaseField(generatedId = true)
  private int _id;
  @DatabaseField
  private int _containedIntext;
  @DatabaseField
  private int _applyingAM;
  @DatabaseField
  private int _appliesToAM;
  @DatabaseField
  private boolean _isApplyingAMDefinite;
  /**
   * Stored as a Java-serialized value, so EptIntext must be Serializable, and changes to its class
   * affect reading existing rows.
   */
  @DatabaseField(dataType = DataType.SERIALIZABLE)
  private EptIntext _eptIntext;
  ISimpleDBGetter _dbGetter;
  IDaoHandler<Intext> _daoHandler;

  /**
   * No-argument constructor that ORMLite uses to create instances when it reads rows.
   */
  Intext() {}

  @Override
  public int getId() {
    return _id;
  }

  @Override
  public IAtomicMessage getApplyingAM() {
    return _dbGetter.getAtomicMessage(_applyingAM);
  }

  /**
   * A null argument throws at getId() before the field or the row changes.
   */
  @Override
  public void setApplyingAM(IAtomicMessage applyingAM) {
    this._applyingAM = applyingAM.getId();
    _daoHandler.update(this, APPLYING_AM_FIELD_NAME, _applyingAM);
  }

  @Override
  public IAtomicMessage getAppliesToAM() {
    return _dbGetter.getAtomicMessage(_appliesToAM);
  }

  @Override
  public void setAppliesToAM(IAtomicMessage appliesToAM) {
    this._appliesToAM = appliesToAM.getId();
    _daoHandler.update(this, APPLIES_TO_AM_FIELD_NAME, _appliesToAM);
  }

  @Override
  public EptIntext getEptIntext() {
    return _eptIntext;
  }

  @Override
  public void setEptIntext(EptIntext eptIntext) {
    this._eptIntext = eptIntext;
    _daoHandler.update(this, EPT_INTEXT_FIELD_NAME, _eptIntext);
  }

  @Override
  public ContentObjectType getContentobjectType() {
    return ContentObjectType.INTEXT;
  }

  @Override
  public void refresh() {
    _dbGetter.refresh(this);
  }

  @Override
  public IIntext getContainedIntext() {
    return _dbGetter.getIntext(_containedIntext);
  }

  @Override
  public void setContainedIntext(IIntext containedIntext) {
    this._containedIntext = containedIntext.getId();
    _daoHandler.update(this, CONTAINED_INTEXT_FIELD_NAME, _containedIntext);
  }

  @Override
  public boolean getIsApplyingAMDefinite() {
    return _isApplyingAMDefinite;
  }

  @Override
  public void setIsApplyingAMDefinite(boolean isDefinite) {
    this._isApplyingAMDefinite = isDefinite;
    _daoHandler.update(this, IS_APPLYING_AM_DEFINITE_FIELD_NAME, _isApplyingAMDefinite);
  }

  @Override
  public void setDBProxy(IInternalDBProxy dbProxy) {
    _dbGetter = dbProxy;
  }

  @Override
  public void setDaoHandler(IDaoHandler<?> daoHandler) {
    // The caller must pass a handler for Intext, because this unchecked cast does not verify the
    // type argument.
    _daoHandler = (IDaoHandler<Intext>) daoHandler;
  }
}
