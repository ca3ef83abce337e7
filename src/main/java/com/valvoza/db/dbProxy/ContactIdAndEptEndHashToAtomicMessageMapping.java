/*
 * Persists a link from an atomic message to a contact id and an integer hash value. It also keeps
 * a combined hash column derived from those two, which is indexed so a query can match both values
 * through one integer column. The atomic message id is unique, so each message has at most one
 * row. Changing the contact id or the hash value recomputes and writes the combined column as
 * well, which keeps it in step with its two inputs. The DAO handler and proxy must be injected
 * before the setters, refresh or getAtomicMessage are used.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IContactIdAndEptEndHashToAtomicMessageMapping;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = "contactIdAndEptEndHashToAtomicMessageMapping")
public class ContactIdAndEptEndHashToAtomicMessageMapping implements IContactIdAndEptEndHashToAtomicMessageMapping, IPceDBProxyUser {
	private static final Logger _log = Logger.getLogger(ContactIdAndEptEndHashToAtomicMessageMapping.class);

	private static final String ATOMIC_MESSAGE_ID_FIELD_NAME = "_atomicMessageId";
	private static final String COMBINED_HASH_VALUE_FOR_QUERIES_FIELD_NAME = "_combinedHashValue";
	private static final String EPT_END_HASH_VALUE_FIELD_NAME = "_eptEndHashValue";
	private static final String CONTACT_ID_FIELD_NAME = "_contactId";
	
	@DatabaseField(generatedId = true)
	private int _id;
	@DatabaseField(dataType = DataType.INTEGER, index=true)
	int _contactId;
	@DatabaseField(dataType = DataType.INTEGER)
	int _eptEndHashValue;
	/**
	 * The unique index allows only one row per atomic message.
	 */
	@DatabaseField(dataType = DataType.INTEGER, uniqueIndex=true)
	int _atomicMessageId;
	@DatabaseField(dataType = DataType.INTEGER, index=true)
	int _combinedHashValue;
	IDaoHandler<ContactIdAndEptEndHashToAtomicMessageMapping> _daoHandler;

	private ISimpleDBGetter _dbGetter;

	ContactIdAndEptEndHashToAtomicMessageMapping() {

	}

	/**
	 * Only the field is assigned; nothing is written, because no DAO handler has been injected at
	 * construction.
	 */
	ContactIdAndEptEndHashToAtomicMessageMapping(int atomicMessageId) {
		_atomicMessageId = atomicMessageId;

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
	public void setDBProxy(IInternalDBProxy dbProxy) {
		_dbGetter = dbProxy;

	}

	@Override
	public void setDaoHandler(IDaoHandler<?> daoHandler) {
		_daoHandler = (IDaoHandler<ContactIdAndEptEndHashToAtomicMessageMapping>) daoHandler;

	}

	@Override
	public int getContactId() {
		return _contactId;
	}

	@Override
	public void setContactId(int contactId) {
		_contactId = contactId;
		_daoHandler.update(this, CONTACT_ID_FIELD_NAME, _contactId);
		// The contact column is written first and the combined value after it; setEptEndHashValue
		// uses the opposite order, but both leave all three fields consistent.
		setCombinedHashValue();
	}

	@Override
	public int getEptEndHashValue() {
		return _eptEndHashValue;
	}

	@Override
	public void setEptEndHashValue(int eptEndHashValue) {
		_eptEndHashValue = eptEndHashValue;
		setCombinedHashValue();
		_daoHandler.update(this, EPT_END_HASH_VALUE_FIELD_NAME, _eptEndHashValue);
	}

	@Override
	public int getAtomicMessageId() {
		return _atomicMessageId;
	}
	
	public void setAtomicMessageId(int atomicMessageId) {
		_atomicMessageId = atomicMessageId;
		_daoHandler.update(this, ATOMIC_MESSAGE_ID_FIELD_NAME, _atomicMessageId);
	}
	
	private void setCombinedHashValue(){
		// The value is recomputed from the current fields, so it always reflects the latest
		// contact id and hash value.
		_combinedHashValue = calculateHashForQuery(_contactId, _eptEndHashValue);
		_daoHandler.update(this, COMBINED_HASH_VALUE_FOR_QUERIES_FIELD_NAME, _combinedHashValue);
	}
	

	/**
	 * Static so query code can compute the same key from a pair without a row. For example,
	 * contact 2 and hash 5 give 171719*2 + 3*5 = 343453. The arithmetic is int and wraps on
	 * overflow. Distinct pairs can share a value, for instance (3, 0) and (0, 171719), which both
	 * give 515157.
	 */
	public static int calculateHashForQuery(int contactId, int eptEndHashValue) {
		return 171719 * contactId + 3 * eptEndHashValue;
	}

	@Override
	public IAtomicMessage getAtomicMessage() {
		
		// The message is loaded through the proxy on each call, not cached.
		return _dbGetter.getAtomicMessage(_atomicMessageId);
	}

}
