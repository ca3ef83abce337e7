/*
 * Persists a link between a string client id and an integer email id, together with a boolean
 * digested flag. All three columns are indexed, so queries that filter on any of them can use an
 * index. Each setter assigns its field and then writes only that column through the DAO handler,
 * so the handler must be injected before any setter runs. refresh reloads the row through the
 * proxy set by setDBProxy.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IClientIdToEmailMapping;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = "clientIdToEmailMapping")
public  class ClientIdToEmailMapping implements IClientIdToEmailMapping , IPceDBProxyUser {
    /**
     * The misspelling matches the field name _isCompletlyDigested, and update needs it exactly as
     * the field is spelled.
     */
    private static final String                             IS_EMAIL_COMPLETLY_DIGESTED_FIELD_NAME = "_isCompletlyDigested";

    private static final String                             EMAIL_ID_FIELD_NAME                    = "_emailId";

    private static final String                             CLIENT_ID_FIELD_NAME                   = "_clientId";

    private static final Logger                                   _log                                     = Logger
                                                                                                                   .getLogger(ClientIdToEmailMapping.class);
	@DatabaseField(dataType = DataType.STRING, index = true)
	String                       _clientId;
	IDaoHandler<ClientIdToEmailMapping> _daoHandler;
	ISimpleDBGetter                                               _dbGetter;

	@DatabaseField(dataType = DataType.INTEGER, index = true)
	int                       _emailId;

	@DatabaseField(generatedId = true)
	private int                                                   _id;

	@DatabaseField(dataType = DataType.BOOLEAN, index = true)
	boolean _isCompletlyDigested;

	/**
	 * ORMLite uses this no-argument constructor when it builds rows read from the table.
	 */
	ClientIdToEmailMapping() {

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
	public int getEmailId() {
		return _emailId;
	}

	@Override
	public String getClientId() {
		return _clientId;
	}

	public void setEmailId(int emailId) {
		_emailId = emailId;
		_daoHandler.update(this, EMAIL_ID_FIELD_NAME, emailId);

	}

	public void setClientId(String clientId) {
		_clientId = clientId;
		_daoHandler.update(this, CLIENT_ID_FIELD_NAME, clientId);
	}

	@Override
	public void setDBProxy(IInternalDBProxy dbProxy) {
		_dbGetter = dbProxy;
	}

	@Override
	public void setDaoHandler(IDaoHandler<?> daoHandler) {
		_daoHandler = (IDaoHandler<ClientIdToEmailMapping>)daoHandler;
		
	}
	@Override
	public boolean isCompletlyDigested() {
		return _isCompletlyDigested;
	}
	/**
	 * Writes the flag as soon as it is set, so a caller marking an email digested needs no
	 * separate save.
	 */
	public void setCompletlyDigested(boolean isCompletlyDigested) {
		_isCompletlyDigested = isCompletlyDigested;
		_daoHandler.update(this, IS_EMAIL_COMPLETLY_DIGESTED_FIELD_NAME, _isCompletlyDigested);
	}
	
}
