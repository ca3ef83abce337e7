/*
 * Persisted ordering of a conversation's messages, stored as a serialized list of message ids plus
 * a serialized map from email id to per-email structure data. The list stored by setMessages is
 * what Conversation returns as its ordered message ids. Each setter replaces the whole list or map
 * and writes that single field through the DAO handler, so setDaoHandler must come before them and
 * setDBProxy before getAllMessages or refresh.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IConversationStructure;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;
import com.valvoza.commons.utils.DataModelUtil;
import com.valvoza.commons.utils.EmailSpecificConversationStructureData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

@DatabaseTable(tableName="conversationstructures")
public class ConversationStructure implements IConversationStructure, IPceDBProxyUser {
	
	private static final Logger _log = Logger.getLogger(ConversationStructure.class);
	
	private static final Logger _performanceLog = Logger.getLogger("performance." + _log.getName());

	@DatabaseField(generatedId = true)
	private int _id;
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ArrayList<Integer> _messages = new ArrayList<Integer>(1);
	
	ISimpleDBGetter _dbGetter;
	IDaoHandler<ConversationStructure> _daoHandler;
	
	/**
	 * Must equal the field name, since it selects the column on update.
	 */
	private static final String MESSAGES_FIELD_NAME = "_messages";
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private HashMap<Integer, EmailSpecificConversationStructureData> _emailSpecificStructureDatas = new HashMap<Integer,EmailSpecificConversationStructureData>();
	
	private static final String EMAIL_SPECIFIC_STRUCTURE_DATAS_FIELD_NAME = "_emailSpecificStructureDatas";
	
	ConversationStructure() {
	}

	@Override
	public void setMessages(List<IAtomicMessage> messages) {
		_messages = DataModelUtil.toIdsList(messages);
		_daoHandler.update(this,MESSAGES_FIELD_NAME, _messages);
	}

	@Override
	public List<IAtomicMessage> getAllMessages() {
		return _dbGetter.getAtomicMessages(_messages);
	}
	
	@Override
	public List<Integer> getAllMessageIds() {
		// Returns the stored list itself, so changes made by a caller are not persisted.
		return _messages;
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
	public void setDaoHandler(IDaoHandler<?> daoHandler) {
		_daoHandler = (IDaoHandler<ConversationStructure>)daoHandler;		
	}

	@Override
	public void setDBProxy(IInternalDBProxy dbProxy) {
		_dbGetter = dbProxy;		
	}

	@Override
	public EmailSpecificConversationStructureData getEmailSpecificStructureData(int emailId) {
		// A null map, for example after null is passed to setEmailSpecificStructureDatas, yields
		// null just as a missing email id does.
		if (_emailSpecificStructureDatas == null) {
			return null;
		}
		return _emailSpecificStructureDatas.get(emailId);
	}

	@Override
	public HashMap<Integer, EmailSpecificConversationStructureData> getEmailSpecificStructureDatas() {
		// Returns the live map, so changes made through it are not written unless the map is
		// passed back to setEmailSpecificStructureDatas.
		return _emailSpecificStructureDatas;
	}

	@Override
	public void setEmailSpecificStructureDatas(HashMap<Integer, EmailSpecificConversationStructureData> emailSpecificStructureDatas) {
		_emailSpecificStructureDatas = emailSpecificStructureDatas;
		_daoHandler.update(this, EMAIL_SPECIFIC_STRUCTURE_DATAS_FIELD_NAME, _emailSpecificStructureDatas);
	}

}
