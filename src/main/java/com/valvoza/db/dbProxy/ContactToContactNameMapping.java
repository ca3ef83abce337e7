/*
 * Persists one name for one contact and keeps that name in two forms. A sanitized, lower-cased
 * string is stored in an indexed column for searching, and a serialized CleanString built from the
 * raw input is what getName returns. setName writes both columns in turn. The element-id and
 * string-value methods forward to the contact id and the name, so generic int-to-string mapping
 * code can create rows through getNewObject and fill them.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IContactToContactNameMapping;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IDataModelToStringMappingElement;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;
import com.valvoza.db.utils.CleanString;
import com.valvoza.db.utils.DBDataUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@DatabaseTable(tableName = "contactToContactNameMapping")
public class ContactToContactNameMapping implements IContactToContactNameMapping, IPceDBProxyUser {
	private static final String CLEAN_CONTACT_NAME_FIELD_NAME = "_cleanContactName";
	private static final String SEARCHABLE_CONTACT_NAME_FIELD_NAME = "_searchableContactName";
	private static final String CONTACT_ID_FIELD_NAME = "_contactId";
	private static final Logger _log = Logger.getLogger(ContactToContactNameMapping.class);

	@DatabaseField(generatedId = true)
	private int _id;
	@DatabaseField(dataType = DataType.INTEGER)
	int _contactId;
	/**
	 * The Java field _contactName is stored under the column named by
	 * SEARCHABLE_CONTACT_NAME_FIELD_NAME, which is why setName passes that name to update.
	 */
	@DatabaseField(columnName = SEARCHABLE_CONTACT_NAME_FIELD_NAME, dataType = DataType.STRING, index = true)
	String _contactName;
	@DatabaseField(dataType=DataType.SERIALIZABLE, index=true)
	CleanString _cleanContactName;
 
	IDaoHandler<ContactToContactNameMapping> _daoHandler;
	ISimpleDBGetter _dbGetter;

	@Override
	public void setDBProxy(IInternalDBProxy dbProxy) {
		_dbGetter=dbProxy;
	}

	@Override
	public void setDaoHandler(IDaoHandler<?> daoHandler) {
		_daoHandler=(IDaoHandler<ContactToContactNameMapping>)daoHandler;
		
	}

	@Override
	public int getId() {
		return _id;
	}

	@Override
	public void refresh() {
		_dbGetter.refresh(this);
	}

	@Override
	public IContact getContact() {
		return _dbGetter.getContact(_contactId);
	}

	public void setContact(IContact contact) {
		// Only the contact's id is kept; getContact loads the contact again through the proxy.
		_contactId = contact.getId();
		_daoHandler.update(this,CONTACT_ID_FIELD_NAME, _contactId);

	}

	@Override
	public String getName() {
		// Reads the CleanString made from the raw input rather than the lower-cased search column.
		// It is null until setName runs or a row is loaded.
		return _cleanContactName.getString();
	}

	public void setName(String contactName) {
		// The search column gets the sanitized input in lower case, so names that differ only in
		// letter case share one search value.
		_contactName = StringUtils.defaultString(DBDataUtils.sanitizeStringForDB(contactName).toLowerCase());
		_daoHandler.update(this ,SEARCHABLE_CONTACT_NAME_FIELD_NAME, _contactName);
		// The CleanString is built from the original argument, not from the sanitized, lower-cased
		// copy.
		_cleanContactName = new CleanString(contactName);
		_daoHandler.update(this, CLEAN_CONTACT_NAME_FIELD_NAME, _cleanContactName);

	}

	@Override
	public Integer getElementId() {
		return _contactId;
	}

	@Override
	public void setElementId(int elementId) {
		// Writes the same column as setContact, but takes the id directly without loading a
		// contact.
		_contactId = elementId;
		_daoHandler.update(this,CONTACT_ID_FIELD_NAME, _contactId);
	}

	@Override
	public String getStringValue() {
		return getName();
	}

	@Override
	public void setStringValue(String stringValue) {
		setName(stringValue);
	}

	@Override
	public IDataModelToStringMappingElement getNewObject() {
		return new ContactToContactNameMapping();
	}

	public Integer getContactId() {
		return _contactId;
	}



}
