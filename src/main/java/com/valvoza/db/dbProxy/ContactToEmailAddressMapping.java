/*
 * Persisted row that links one contact id to one email address, with the address column indexed
 * for lookup. The same two columns also serve the generic element-to-string mapping: the element
 * id is the contact id and the string value is the address, so those accessors route to the
 * contact and email setters and getters. Call setDaoHandler before any setter and setDBProxy
 * before refresh or getContact, because those methods dereference the injected handler and getter.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IContactToEmailAddressMapping;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IDataModelToStringMappingElement;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;

import org.apache.log4j.Logger;

@DatabaseTable (tableName = "contactToEmailAddressMapping")
public class ContactToEmailAddressMapping implements IContactToEmailAddressMapping,IPceDBProxyUser {

	private static final Logger _log = Logger
			.getLogger(ContactToEmailAddressMapping.class);

	@DatabaseField (generatedId = true)
	private int _id;
	@DatabaseField(dataType=DataType.INTEGER)
	int _contactId;
	@DatabaseField(dataType=DataType.STRING,index=true)
	String _emailAddress="";
	IDaoHandler<ContactToEmailAddressMapping> _daoHandler;
	
	// These strings must equal the Java field names above, since the setters pass them to the DAO
	// handler to say which column to write.
	private static final String CONTACT_ID_FIELD_NAME = "_contactId";
	private static final String EMAIL_ADDRESS_FIELD_NAME = "_emailAddress";
	ISimpleDBGetter _dbGetter;

	@Override
	public void setDBProxy(IInternalDBProxy dbProxy) {
		_dbGetter = dbProxy;

	}

	@SuppressWarnings("unchecked")
	@Override
	public void setDaoHandler(IDaoHandler<?> daoHandler) {
		_daoHandler =(IDaoHandler<ContactToEmailAddressMapping>) daoHandler;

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
		// The contact is looked up by its stored id through the DB getter on each call; no contact
		// object is cached in this entity.
		return _dbGetter.getContact(_contactId);
	}

	public void setContact(IContact contact) {
		// Only the contact's id is kept, and a null contact throws here before anything is
		// written.
		_contactId = contact.getId();
		_daoHandler.update(this, CONTACT_ID_FIELD_NAME, _contactId);

	}

	@Override
	public String getEmailAddress() {
		return _emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		_emailAddress = emailAddress;
		_daoHandler.update(this, EMAIL_ADDRESS_FIELD_NAME, _emailAddress);

	}

	
	@Override
	public Integer getElementId() {
		return _contactId;
	}


	@Override
	public void setElementId(int elementId) {
		// Shares the contact id column with setContact, so either setter overwrites the other's
		// value.
		_contactId = elementId;
		_daoHandler.update(this, CONTACT_ID_FIELD_NAME, _contactId);		
	}


	@Override
	public String getStringValue() {
		return getEmailAddress();
	}


	@Override
	public void setStringValue(String stringValue) {
		setEmailAddress(stringValue);
		
	}


	// Returns a fresh unsaved instance with no handler or proxy injected, so both must be set
	// before its setters are used.
	@Override
	public IDataModelToStringMappingElement getNewObject() {
		return new ContactToEmailAddressMapping();
	}
	

	public Integer getContactId() {
		return _contactId;
	}

}
