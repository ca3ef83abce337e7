/*
 * Persists one pairing of a string client id with an integer contact id, and can fetch the contact
 * itself through the injected proxy. The contact id has a unique index, so each contact appears in
 * at most one row, while the client id is only indexed and may repeat across rows. Each setter
 * updates the field and then writes that single column through the DAO handler. The proxy and
 * handler have to be injected before refresh, the setters or getContact are called.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IClientIdToContactIdMapping;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = "clientIdToContactIdMapping")
public class ClientIdToContactIdMapping implements IClientIdToContactIdMapping,IDataModelElement,  IPceDBProxyUser {
    private static final String CONTACT_ID_FIELD_NAME = "_contactId";

    private static final String CLIENT_ID_FIELD_NAME = "_clientId";

    private static final Logger                                _log           = Logger.getLogger(ClientIdToContactIdMapping.class);
	@DatabaseField(dataType = DataType.STRING, index = true)
	String                       _clientId;
	/**
	 * The unique index rejects a second row with the same contact id.
	 */
	@DatabaseField(dataType = DataType.INTEGER, uniqueIndex = true)
	 int                       _contactId;
	ISimpleDBGetter                                              _dbGetter;
	IDaoHandler<ClientIdToContactIdMapping> _daoHandler;

	@DatabaseField(generatedId = true)
	private int                                              _id;

	@Override
	public void setDBProxy(IInternalDBProxy dbProxy) {
		_dbGetter = dbProxy;
	}

	@Override
	public void setDaoHandler(IDaoHandler<?> daoHandler) {
		_daoHandler = (IDaoHandler<ClientIdToContactIdMapping>)daoHandler;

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
	public int getContactId() {
		return _contactId;
	}

	@Override
	public void setContactId(int contactId) {
		_contactId = contactId;
		// The field is assigned first, so the column receives the value just stored.
		_daoHandler.update(this, CONTACT_ID_FIELD_NAME, _contactId);
	}

	@Override
	public String getClientId() {
		return _clientId;
	}

	@Override
	public void setClientId(String clientId) {
		_clientId = clientId;
		_daoHandler.update(this, CLIENT_ID_FIELD_NAME, _clientId);
	}

    /**
     * Each call asks the proxy again, so the result reflects the database at that moment rather
     * than a cached object.
     */
    public IContact getContact() {
       return _dbGetter.getContact(_contactId);
    }
}
