/*
 * Persists one external reference as an ORMLite row in "external_objects", holding an object type,
 * client id, name and content id under a generated id. Each setter first changes the in-memory
 * field and then hands that field's column name and new value to the injected DAO handler, so
 * every change is written column by column. The string setters turn null into an empty string
 * before storing and writing it. refresh delegates to the getter supplied through setDBProxy. Both
 * setDaoHandler and setDBProxy must therefore be called before any setter or refresh.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IExternalObject;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;
import com.valvoza.commons.utils.ContentObjectType;
import com.valvoza.commons.utils.ExternalObjectType;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Concrete implementation of {@link IExternalObject}. Every setter passes the
 * changed field to the DAO handler.
 */
@DatabaseTable(tableName = "external_objects")
public class ExternalObject implements IExternalObject, IPceDBProxyUser {

	private static final Logger _log = Logger
			.getLogger(EmailSuffixContext.class);

	/**
	 * These are the column names passed to the DAO handler. They equal the field names below,
	 * which ORMLite uses as column names when none is given, so renaming a field means changing
	 * its constant too.
	 */
	private static final String OBJECT_TYPE_FIELD_NAME = "_objectType";
	private static final String CLIENT_ID_FIELD_NAME = "_clientId";
	private static final String NAME_FIELD_NAME = "_name";
	private static final String CONTENT_ID_FIELD_NAME = "_contentId";

	@DatabaseField(generatedId = true)
	private int _id;

	@DatabaseField
	private ExternalObjectType _objectType;

	@DatabaseField(dataType = DataType.LONG_STRING)
	String _clientId;
	@DatabaseField(dataType = DataType.LONG_STRING)
	String _name;

	@DatabaseField(dataType = DataType.LONG_STRING)
	String _contentId;

	IDaoHandler<ExternalObject> _daoHandler;

	@Override
	public int getId() {
		return _id;
	}

	/**
	 * No-argument constructor that ORMLite needs to create instances from rows.
	 */
	ExternalObject() {
	}

	@Override
	public ExternalObjectType getObjectType() {
		return _objectType;
	}

	@Override
	public void setObjectType(final ExternalObjectType objectType) {
		_objectType = objectType;
		// Unlike the string setters, a null type is stored and written as null.
		_daoHandler.update(this, OBJECT_TYPE_FIELD_NAME, _objectType);
	}

	@Override
	public ContentObjectType getContentobjectType() {
		// Fixed value: every instance reports itself as an external reference, whatever its stored
		// object type.
		return ContentObjectType.EXTERNAL_REFERENCE;
	}

	@Override
	public String getClientId() {
		return _clientId;
	}

	@Override
	public void setClientId(final String clientId) {
		// defaultString maps null to "", so setClientId(null) stores and writes "", never null.
		_clientId = StringUtils.defaultString(clientId);
		_daoHandler.update(this, CLIENT_ID_FIELD_NAME, _clientId);
	}

	@Override
	public void refresh() {
		// Needs setDBProxy to have been called first; otherwise _dbGetter is still null.
		_dbGetter.refresh(this);
	}

	ISimpleDBGetter _dbGetter;

	@Override
	public void setDBProxy(final IInternalDBProxy dbProxy) {
		_dbGetter = dbProxy;
	}

	@Override
	public String getContentId() {
		return _contentId;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setContentId(final String contentId) {
		_contentId = StringUtils.defaultString(contentId);
		_daoHandler.update(this, CONTENT_ID_FIELD_NAME, _contentId);
	}

	@Override
	public void setName(final String name) {
		_name = StringUtils.defaultString(name);
		_daoHandler.update(this, NAME_FIELD_NAME, _name);
	}

	@Override
	public void setDaoHandler(final IDaoHandler<?> daoHandler) {
		// The cast is not checked, so the caller must supply a handler whose element type is
		// ExternalObject.
		_daoHandler = (IDaoHandler<ExternalObject>) daoHandler;
	}

}
