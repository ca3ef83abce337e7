/*
 * Stores one row linking a conversation id to its subject, and keeps the subject in three forms.
 * The forms are a sanitized plain string in an indexed column for searching, a serialized
 * CleanString of the raw text that getSubject reads, and a serialized CleanString of a
 * display-stripped form that getDisplayableSubject reads. Each setter writes its changed column
 * straight away through the injected DAO handler, one update per column. A DB proxy must be
 * injected before the display subject or the conversation can be derived.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IConversationToSubjectMapping;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IDataModelToStringMappingElement;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.db.utils.CleanString;
import com.valvoza.db.utils.DBDataUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@DatabaseTable(tableName = "conversationToSubjectMapping")
public class ConversationToSubjectMapping implements IConversationToSubjectMapping, IPceDBProxyUser {

	private static final Logger _log = Logger.getLogger(ConversationToSubjectMapping.class);
	
	/**
	 * The fields for _conversationId and _cleanSubject set no columnName, so those constants rely
	 * on ORMLite using the Java field name as the column name. Renaming either field breaks its
	 * update call.
	 */
	private static final String CLEAN_SUBJECT_NAME_FIELD_NAME = "_cleanSubject";
	private static final String SEARCHABLE_SUBJECT_FIELD_NAME = "_subject";	
	private static final String CONVERSATION_ID_FIELD_NAME = "_conversationId";
	private static final String CLEAN_DISPLAYABLE_SUBJECT_NAME_FIELD_NAME = "_cleanDisplayableSubject";

	@DatabaseField(columnName = SEARCHABLE_SUBJECT_FIELD_NAME, dataType = DataType.STRING, index = true)
	String _subject;
	
	/**
	 * Assigned by the database when the row is created, so it is 0 on an object that has not been
	 * created yet.
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	
	@DatabaseField(dataType = DataType.INTEGER)
	int _conversationId;
	
	@DatabaseField(dataType = DataType.SERIALIZABLE, index = true)
	CleanString _cleanSubject;
	
	@DatabaseField(dataType = DataType.SERIALIZABLE, index = false)
	CleanString _cleanDisplayableSubject;	
	
	@Override
	public int getId() {
		return _id;
	}
	
	IInternalDBProxy _dbProxy;
	
	@Override
	public void setDBProxy(IInternalDBProxy dbProxy) {
		_dbProxy = dbProxy;
	}
	
	IDaoHandler<ConversationToSubjectMapping> _daoHandler;
	
	@Override
	public void setDaoHandler(IDaoHandler<?> daoHandler) {
		_daoHandler = (IDaoHandler<ConversationToSubjectMapping>)daoHandler;
	}
	
	@Override
	public void refresh() {
		_dbProxy.refresh(this);
	}
	
	@Override
	public IConversation getConversation() {
		// Fetches the conversation through the proxy on every call; no reference is kept here.
		return _dbProxy.getConversation(_conversationId);
	}

	@Override
	public int getConversationId() {
		return _conversationId;
	}

	
	public void setConversation(IConversation conversation) {
		// Only the id is copied, and the update writes that single column, so a DAO handler must
		// already be set.
		_conversationId = conversation.getId();
		_daoHandler.update(this, CONVERSATION_ID_FIELD_NAME, _conversationId);
	}	
	
	@Override
	public String getDisplayableSubject() {
		return _cleanDisplayableSubject.getString();
	}
	
	@Override
	public String getSubject() {
		return _cleanSubject.getString();
	}

	
	public void setSubject(String subject) {
		// defaultString turns a null result into an empty string, so the indexed search column
		// never holds null. The CleanString fields below are built from the raw argument, not from
		// this sanitized value.
		_subject = StringUtils.defaultString(DBDataUtils.sanitizeStringForDB(subject));
		_daoHandler.update(this, SEARCHABLE_SUBJECT_FIELD_NAME, _subject);
		_cleanSubject = new CleanString(subject);
		_daoHandler.update(this, CLEAN_SUBJECT_NAME_FIELD_NAME, _cleanSubject);
		
		// The display form comes from the proxy's email subject utility, so setSubject needs both
		// the proxy and the handler set.
		_cleanDisplayableSubject = new CleanString(
				_dbProxy.getEmailSubjectUtil().stripSubjectForDisplay(subject));
		_daoHandler.update(this, CLEAN_DISPLAYABLE_SUBJECT_NAME_FIELD_NAME, _cleanDisplayableSubject);
	}

	@Override
	public Integer getElementId() {
		// For the generic string-mapping interface, the element is the conversation, so the
		// conversation id doubles as the element id.
		return _conversationId;
	}

	@Override
	public void setElementId(int elementId) {
		_conversationId = elementId;
		_daoHandler.update(this, CONVERSATION_ID_FIELD_NAME, _conversationId);
	}

	@Override
	public String getStringValue() {
		return getSubject();
	}

	@Override
	public void setStringValue(String stringValue) {
		setSubject(stringValue);
	}

	@Override
	public IDataModelToStringMappingElement getNewObject() {
		// The new instance has no proxy or handler yet; both must be set before any setter or
		// getConversation is used.
		return new ConversationToSubjectMapping();
	}	
}
