/*
 * Persisted conversation row that stores its messages, emails, top-level messages, contacts and
 * subject mapping as serialized lists of ids, and turns them back into objects through the
 * injected DB proxy on each read. Every setter follows the same order: convert objects to ids,
 * assign the field, then push that one field through the DAO handler by name, so setDaoHandler and
 * setDBProxy must both be called before the entity is used. A ConversationRoot built per instance
 * acts as a synthetic top message whose children are read and written through getRootChildren and
 * setRootChildren. Ordered views of the messages come from a separate conversation structure row
 * referenced by id.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IConversationStructure;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.utils.DataModelUtil;
import com.valvoza.commons.utils.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

@DatabaseTable(tableName = "conversations")
public class Conversation implements IConversation,
		IConversationRootUtil,IPceDBProxyUser {
	/**
	 * Each constant must equal the name of the Java field it updates, because update calls
	 * identify the column by these strings.
	 */
	private static final String MESSAGES_FIELD_NAME = "_messages";
	private static final String ROOT_MESSAGES_FIELD_NAME = "_rootMessages";
	private static final String EMAILS_FIELD_NAME = "_emails";
	private static final String LATEST_EMAIL_TIMESTAMP_FIELD_NAME = "_latestEmailTimestamp";
	private static final String LATEST_EMAIL_ID_FIELD_NAME = "_latestEmailId";
	private static final String LAST_CHANGE_GENERATION_FIELD_NAME = "_lastChangeGeneration";
	private static final Logger _log = Logger.getLogger(Conversation.class);
	private static final String SUBJECT_MAPPING_FIELD_NAME = "_subjectMapping";
	private static final String CONVERSATION_STRUCTURE_ID_FIELD_NAME = "_conversationStructureId";
	private static final String CAN_MERGE_MORE_MESSAGES_INTO_CONVERSATION_FIELD_NAME = "_canMergeMoreMessagesIntoConversation";
    private static final String CONVERSATION_CONTACTS_FIELD_NAME = "_conversationContacts";

	@DatabaseField(generatedId = true)
	private int _id;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<Integer> _messages = new ArrayList<Integer>(1);
    @DatabaseField(dataType=DataType.SERIALIZABLE)
    private ArrayList<Integer> _conversationContacts;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<Integer> _emails = new ArrayList<Integer>(1);
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<Integer> _rootMessages = new ArrayList<Integer>(1);
	@DatabaseField
	private Integer _latestEmailId = null;
	@DatabaseField
	private long _latestEmailTimestamp = -1;
	@DatabaseField
	private long _lastChangeGeneration;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<Integer> _subjectMapping;
	@DatabaseField(dataType=DataType.INTEGER)
	private int _conversationStructureId;
	@DatabaseField(dataType=DataType.BOOLEAN)
	private boolean _canMergeMoreMessagesIntoConversation = true;
	/**
	 * Built with this conversation so the root can delegate its children back to the _rootMessages
	 * field.
	 */
	private final ConversationRoot _root = new ConversationRoot(this);

	IDaoHandler<Conversation> _daoHandler;
	IInternalDBProxy _dbGetter;

	/**
	 * Package-private no-argument constructor, which the ORM needs to build instances from rows.
	 */
	Conversation() {
	}

	@Override
	public String toString() {
		return "Conversation [_id=" + _id + "]";
	}

	@Override
	public int getId() {
		return _id;
	}

	@Override
	public List<IAtomicMessage> getMessages() {
		return _dbGetter.getAtomicMessages(_messages);
	}
	

	@Override
	public IAtomicMessage getRoot() {
		return _root;
	}

	@Override
	public void setMessages(List<IAtomicMessage> messages) {
		_messages = DataModelUtil.toIdsList(messages);
		_daoHandler.update(this, MESSAGES_FIELD_NAME, _messages);
	}

	@Override
	public List<IEmail> getEmails() {
		return _dbGetter.getEmails(_emails);
	}
	
	@Override
	public List<String> getEmailClientIds() {
		return _dbGetter.getClientIdsByEmailIds(_emails);
	}

	@Override
	public void setEmails(List<IEmail> emails) {
		_emails = DataModelUtil.toIdsList(emails);
		_daoHandler.update(this, EMAILS_FIELD_NAME, _emails);
	}

	@Override
	public String getSubject() {
		// The mapping ids are resolved into subject strings: an empty result gives an empty
		// subject, and when several come back a warning is logged and the first is used, e.g.
		// ["A","B"] yields "A".
		List<String> conversationSubjects = _dbGetter
				.getSubjectsOfConversationByMappingId(_subjectMapping);
		if (ListUtil.isEmpty(conversationSubjects)) {
			return "";
		} else if (conversationSubjects.size() > 1) {
			LogMF.warn(_log,
					"Conversation {0} has multiple subjects : {1}",
					getId(), conversationSubjects);
		}
		return conversationSubjects.get(0);
	}

	@Override
	public String getDisplayableSubject() {
		// Same selection rule as getSubject, applied to the displayable form of the subjects.
		List<String> conversationSubjects = _dbGetter
				.getDisplayableSubjectsOfConversationByMappingId(_subjectMapping);
		if (ListUtil.isEmpty(conversationSubjects)) {
			return "";
		} else if (conversationSubjects.size() > 1) {
			LogMF.warn(_log,
					"Conversation {0} has multiple subjects : {1}",
					getId(), conversationSubjects);
		}
		return conversationSubjects.get(0);
	}
	

	@Override
	public void setSubject(String subject) {
		// The proxy records the subject against this conversation's id and returns mapping ids,
		// which are wrapped in a new ArrayList to fit the field's type before being persisted.
		_subjectMapping = new ArrayList<Integer>(_dbGetter.setSubjectsToConversationMapping(getId(), Collections.singletonList(subject)));
		_daoHandler.update(this, SUBJECT_MAPPING_FIELD_NAME,
				_subjectMapping);

	}

	@Override
	public List<Integer> getMessageIds() {
		// Returns the field list itself, so changes made by a caller alter this entity's state
		// without any update call.
		return _messages;
	}

	List<Integer> getEmailIds() {
		return _emails;
	}

	@Override
	public List<IAtomicMessage> getRootChildren() {
		// Top-level messages of the tree, returned as the root's children.
		return _dbGetter.getAtomicMessages(_rootMessages);
	}

	@Override
	public void setRootChildren(List<IAtomicMessage> children) {
		_rootMessages = DataModelUtil.toIdsList(children);
		_daoHandler.update(this, ROOT_MESSAGES_FIELD_NAME, _rootMessages);
	}

	public ArrayList<Integer> getRootMessagesIds() {
		return _rootMessages;
	}

	/**
	 * Hash and equality depend only on the database id, so two instances loaded for the same row
	 * compare equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + _id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Conversation other = (Conversation) obj;
		if (_id != other._id)
			return false;
		return true;
	}

	@Override
	public void refresh() {
		_dbGetter.refresh(this);

	}

	@Override
	public Integer getLatestEmailId() {
		return _latestEmailId;
	}

	@Override
	public IEmail getLatestEmail() {
		return _dbGetter.getEmail(_latestEmailId);
	}
	
	@Override
	public long getLatestEmailTimestamp() {
		return _latestEmailTimestamp;
	}

	@Override
	public void setLatestEmail(IEmail email) {
		// Both the id and the received timestamp are cached so the timestamp can be read without
		// loading the email; each is written by its own update call.
		_latestEmailId = email.getId();
		_latestEmailTimestamp = email.getReceivedTimestamp();
		_daoHandler.update(this, LATEST_EMAIL_ID_FIELD_NAME, _latestEmailId);
		_daoHandler.update(this, LATEST_EMAIL_TIMESTAMP_FIELD_NAME,
				_latestEmailTimestamp);

	}

	@Override
	public IConversation getConversation() {
		return this;
	}

	@Override
	public long getLastChangeGeneration() {
		return _lastChangeGeneration;
	}

	@Override
	public void setLastChangeGeneration(long generation) {
		_lastChangeGeneration = generation;
		_daoHandler.update(this, LAST_CHANGE_GENERATION_FIELD_NAME,
				_lastChangeGeneration);
	}

	@Override
	public void setDBProxy(IInternalDBProxy dbProxy) {
		_dbGetter = dbProxy;

	}

	@Override
	public int getMessageCount() {
		// A null message list counts as zero messages.
		if(_messages==null){
			return 0;
		}
		return _messages.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setDaoHandler(IDaoHandler<?> daoHandler) {
		_daoHandler = (IDaoHandler<Conversation>) daoHandler;
	}

	@Override
	public int getNumberOfEmails() {
		return _emails.size();
	}

    @Override
    public void setConversationContacts(List<IContact> conversationContacts) {
        _conversationContacts = DataModelUtil.toIdsList(conversationContacts);
        _daoHandler.update(this,CONVERSATION_CONTACTS_FIELD_NAME,_conversationContacts);
    }

    @Override
    public List<IContact> getConversationContacts() {
        return _dbGetter.getContacts(_conversationContacts);
    }

	@Override
	public IConversationStructure getConversationStructure() {
		return _dbGetter.getConversationStructure(_conversationStructureId);
	}

	@Override
	public List<Integer> getOrderedMessagesIds() {
		// The order comes from the linked structure row rather than from _messages; the structure
		// is fetched by its stored id on each call.
		IConversationStructure conversationStructure = getConversationStructure();
		return conversationStructure.getAllMessageIds();
	}
	
	@Override
	public List<IAtomicMessage> getOrderedMessages() {
		return _dbGetter.getAtomicMessages(getOrderedMessagesIds());
	}

	@Override
	public IAtomicMessage getMessageAtIndex(int index) {
		// An out-of-range index, e.g. 3 when there are 3 messages (valid 0 to 2), logs a warning
		// and returns null instead of throwing.
		List<Integer> messageIds = getOrderedMessagesIds();
		if (index >= 0 && index < messageIds.size()) {
			return _dbGetter.getAtomicMessage(
					messageIds.get(index));
		}
		LogMF.warn(_log, "Requested invalid index for message in conversation {0}. Requested index : {1}. Number of messages: {2}", getId(), index, messageIds.size());		
		return null;
	}

	@Override
	public void setConversationStructure(
			IConversationStructure conversationStructure) {
		// Only the structure's id is stored, and later reads look the structure up again through
		// the proxy.
		_conversationStructureId = conversationStructure.getId();
		_daoHandler.update(this, CONVERSATION_STRUCTURE_ID_FIELD_NAME, _conversationStructureId);
	}

	@Override
	public boolean canMergeMoreMessagesIntoConversation() {
		return _canMergeMoreMessagesIntoConversation;
	}

	@Override
	public void setCanMergeMoreMessagesIntoConversation(boolean canMergeMoreMessagesIntoConversation) {
		// The flag starts true for new conversations and is persisted on each change.
		_canMergeMoreMessagesIntoConversation = canMergeMoreMessagesIntoConversation;
		_daoHandler.update(this, CAN_MERGE_MORE_MESSAGES_INTO_CONVERSATION_FIELD_NAME, _canMergeMoreMessagesIntoConversation);
	}
}
