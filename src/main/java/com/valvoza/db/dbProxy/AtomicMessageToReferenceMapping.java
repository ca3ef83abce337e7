/*
 * ORMLite maps each instance to one row linking an integer atomic message id to a string
 * referenced message id, and both columns are indexed. Each setter first changes the Java field
 * and then writes only that column through the DAO handler, so setDaoHandler must run before any
 * setter, and setDBProxy before refresh. The element-id and string-value methods forward to the
 * atomic-message and reference accessors, so code that handles generic int-to-string mapping rows
 * can use this class. getNewObject supplies an empty instance for such code to fill.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.dataModel.IDataModelToStringMappingElement;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;

import org.apache.log4j.Logger;

@DatabaseTable(tableName="atomicMessageToReferenceMapping")
public class AtomicMessageToReferenceMapping implements IDataModelElement, IDataModelToStringMappingElement, IPceDBProxyUser {
	private static final Logger _log = Logger.getLogger(AtomicMessageToReferenceMapping.class);
	/**
	 * These strings name the columns passed to update; ORMLite names a column after its field by
	 * default, so they must match the field names exactly.
	 */
	private static final String REFERENCED_MESSAGE_ID_STRING_FIELD_NAME = "_referencedMessageId";
	private static final String ATOMIC_MESSAGE_ID_FIELD_NAME = "_atomicMessageId";
	@DatabaseField(generatedId = true)
	private int _id;
	//the atomic message which has this reference
	@DatabaseField(dataType=DataType.INTEGER, index=true)
	int _atomicMessageId;
	//the reference message id
	@DatabaseField(dataType=DataType.STRING, index = true)
	String _referencedMessageId;
	
	IDaoHandler<AtomicMessageToReferenceMapping> _daoHandler;

	private ISimpleDBGetter _dbGetter;
	
	/**
	 * ORMLite builds each row it reads through this no-argument constructor and then sets the
	 * fields directly.
	 */
	AtomicMessageToReferenceMapping(){
		
	}
	@Override
	public int getId() {
		return _id;
	}
	@Override
	public void refresh() {
		_dbGetter.refresh(this);
		
	}
	public int getAtomicMessageId() {
		return _atomicMessageId;
	}
	public String getReferencedMessageId() {
		return _referencedMessageId;
	}
	public void setAtomicMessageId(int atomicMessageId) {
		_atomicMessageId = atomicMessageId;
		// Only this one column is written, with the new value; other in-memory changes are not
		// saved by this call.
		_daoHandler.update(this, ATOMIC_MESSAGE_ID_FIELD_NAME, atomicMessageId);
	}
	public void setReferencedMessageId(String referencedMessageId) {
		_referencedMessageId = referencedMessageId;
		_daoHandler.update(this,REFERENCED_MESSAGE_ID_STRING_FIELD_NAME, referencedMessageId);
	}
	@Override
	public void setDBProxy(IInternalDBProxy dbProxy) {
		_dbGetter = dbProxy;
	}
	@Override
	public void setDaoHandler(IDaoHandler<?> daoHandler) {
		_daoHandler = (IDaoHandler<AtomicMessageToReferenceMapping>)daoHandler;
	}
	@Override
	public Integer getElementId() {
		return getAtomicMessageId();
	}
	@Override
	public void setElementId(int elementId) {
		setAtomicMessageId(elementId);
	}
	@Override
	public String getStringValue() {
		return getReferencedMessageId();
	}
	@Override
	public void setStringValue(String stringValue) {
		setReferencedMessageId(stringValue);
	}
	@Override
	public IDataModelToStringMappingElement getNewObject() {
		// The new instance has no DAO handler or proxy, so both must be injected before its
		// setters or refresh are used.
		return new AtomicMessageToReferenceMapping();
	}
	
	

}
