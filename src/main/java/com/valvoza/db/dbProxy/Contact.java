/*
 * A persisted contact that stores ids of rows in other tables rather than the values themselves:
 * ids for its name mappings, its email mapping, its client-id mapping, its prefixes and its
 * suffixes. Getters turn these ids into values through the proxy on every call. Setters either
 * replace an id list and write that column, or edit the referenced mapping row, which is how
 * setEmailAddress and setClientId work. Both the proxy and the DAO handler must be injected before
 * any of this is used. Equality and hashing depend only on the generated id.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.IClientIdToContactIdMapping;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IContactToEmailAddressMapping;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IPrefix;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.utils.DataModelUtil;
import com.valvoza.commons.utils.ListUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@DatabaseTable(tableName = "contacts")
public class Contact implements IContact, IPceDBProxyUser {

	private final static String CONTACT_NAMES_MAPPING_IDS_FIELD_NAME = "_contactNamesMappingIds";
	private static final String EMAIL_ADDRESS_MAPPING_ID_FIELD_NAME = "_emailAddressMappingId";
	private static final Logger _log = Logger.getLogger(Contact.class);


	@DatabaseField(generatedId = true)
	private int _id;
	/**
	 * The list is stored as one serialized value, so every set rewrites the whole list.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<Integer> _contactNamesMappingIds;
	@DatabaseField(dataType = DataType.INTEGER)
	private int _emailAddressMappingId;
	@DatabaseField(dataType = DataType.LONG_STRING)
	private String _clientId;
	IDaoHandler<Contact> _daoHandler;
	IInternalDBProxy _dbGetter;
	@DatabaseField
	private long _updatedToTime;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<Integer> _prefixes;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<Integer> _suffixes;
	@DatabaseField(dataType=DataType.BOOLEAN)
	private boolean _shouldHaveSuffixes;
	@DatabaseField(dataType = DataType.INTEGER)
	private int _clientIdToContactIdMappingId;
	/**
	 * Empty lists keep the lookups and isNameCertain from meeting null, and -1 marks that no email
	 * mapping is attached yet.
	 */
	Contact() {
		_clientId = "";
		_prefixes = new ArrayList<Integer>();
		_suffixes = new ArrayList<Integer>();
		_contactNamesMappingIds = new ArrayList<Integer>();
		_emailAddressMappingId=-1;

	}

	@Override
	public int getId() {
		return _id;
	}

	@Override
	public List<String> getNames() {
		
		// Names are not stored on this row; the proxy resolves them from the stored mapping ids.
		return _dbGetter.getContactNamesByMappingFromContactId(_contactNamesMappingIds);
	}

	@Override
	public void setNames(List<String> names) {
		// getId() is passed as the contact key for the new name mappings, so the generated id must
		// already be assigned. The returned ids are copied into an ArrayList to match the
		// serializable field type.
		_contactNamesMappingIds = new ArrayList<Integer>(_dbGetter.setContactNamesToContactMapping(getId(),
				names));
		_daoHandler.update(this, CONTACT_NAMES_MAPPING_IDS_FIELD_NAME, _contactNamesMappingIds);
	}

	@Override
	public String getEmailAddress() {
		// With the sentinel -1 this returns "" without querying the database.
		if (_emailAddressMappingId == -1)
			return "";
		return _dbGetter.getContactToEmailAddressMappingById(_emailAddressMappingId).getStringValue();

	}

	@Override
	public void setEmailAddress(String emailAddress) {
		// A null address becomes "".
		String s = StringUtils.defaultString(emailAddress);
		// Only the linked mapping row changes; no column of the contact itself is written, so an
		// email mapping must already be attached through setEmailAddressMappingId.
		IContactToEmailAddressMapping mapping = _dbGetter.getContactToEmailAddressMappingById(_emailAddressMappingId);
		mapping.setStringValue(s);
	}

	@Override
	public List<IPrefix> getPrefixes() {
		return _dbGetter.getPrefixes(_prefixes);
	}

	@Override
	public void setPrefixes(List<IPrefix> prefixes) {
		// Only the ids of the given prefixes are kept; getPrefixes loads the objects again from
		// those ids.
		_prefixes = DataModelUtil.toIdsList(prefixes);
		_daoHandler.update(this, PREFIXES_FIELD_NAME, _prefixes);
	}

	@Override
	public List<ISuffix> getSuffixes() {
		return _dbGetter.getSuffixes(_suffixes);
	}

	@Override
	public void setSuffixes(List<ISuffix> suffixes) {
		_suffixes = DataModelUtil.toIdsList(suffixes);
		_daoHandler.update(this, SUFFIXES_FIELD_NAME, _suffixes);
	}

	@Override
	public long getUpdatedToTime() {
		return _updatedToTime;
	}

	@Override
	public void setUpdatedToTime(long updatedToTime) {
		_updatedToTime = updatedToTime;
		_daoHandler.update(this, UPDATED_TO_TIME_FIELD_NAME, _updatedToTime);

	}

	@Override
	public String toString() {
		// Building this string runs database lookups for the names and the email address.
		return "Contact [_id=" + _id + ", _names=" + getNames() + ", _emailAddresses=" + getEmailAddress()
				+ ", _clientId=" + _clientId + "]";
	}

	@Override
	public String getClientId() {
		return _clientId;
	}

	@Override
	public void setClientId(String clientId) {
		// A null client id is stored as "". The new value is then copied to the linked client-id
		// mapping row so both tables agree, which requires setClientIdToContactIdMappingId to have
		// been called earlier.
		_clientId = StringUtils.defaultString(clientId);
		_daoHandler.update(this, CLIENT_ID_FIELD_NAME, _clientId);
		IClientIdToContactIdMapping mapping = _dbGetter.getClientIdToContactIdMappingById(getClientIdToContactIdMappingId());
		mapping.setClientId(_clientId);
	}

	@Override
	public int hashCode() {
		// Only _id is hashed, which is consistent with equals, so the hash stays the same when
		// other fields change.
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
		// The exact runtime class must match; a subclass instance is never equal to a Contact.
		if (getClass() != obj.getClass())
			return false;
		Contact other = (Contact) obj;
		// Two contacts with the same _id are equal, including two that still hold the default 0.
		if (_id != other._id)
			return false;
		return true;
	}

	@Override
	public void refresh() {
		_dbGetter.refresh(this);

	}

	@Override
	public boolean shouldHaveSuffixes() {
	
		return _shouldHaveSuffixes;
	}

	@Override
	public void setShouldHaveSuffixes(boolean shouldHaveSuffixes) {
		_shouldHaveSuffixes=shouldHaveSuffixes;
		_daoHandler.update(this, SHOULD_HAVE_SUFFIXES_FIELD_NAME, _shouldHaveSuffixes);

	}

	@Override
	public void setDBProxy(IInternalDBProxy dbProxy) {
		_dbGetter = dbProxy;
		
	}

	@Override
	public void setDaoHandler(IDaoHandler<?> daoHandler) {
		_daoHandler = (IDaoHandler<Contact>)daoHandler;
		
	}

	public int getClientIdToContactIdMappingId() {
		return _clientIdToContactIdMappingId;
	}



	public Integer getEmailAddressMappingId() {
		return _emailAddressMappingId;
	}

	public void setEmailAddressMappingId(Integer emailAddressMappingId) {
		_emailAddressMappingId = emailAddressMappingId;
		_daoHandler.update(this, EMAIL_ADDRESS_MAPPING_ID_FIELD_NAME,_emailAddressMappingId);
	}

	public void setClientIdToContactIdMappingId(int clientIdToContactIdMappingId) {
		_clientIdToContactIdMappingId=clientIdToContactIdMappingId;
		_daoHandler.update(this, CLIENT_ID_TO_CONTACT_ID_MAPPING_ID_FIELD_NAME, _clientIdToContactIdMappingId);
		
	}
/**
 * These column-name constants are used by the setters above and must match their fields' names.
 */
private static final String SHOULD_HAVE_SUFFIXES_FIELD_NAME = "_shouldHaveSuffixes";
private static final String UPDATED_TO_TIME_FIELD_NAME = "_updatedToTime";
private static final String SUFFIXES_FIELD_NAME = "_suffixes";
private static final String PREFIXES_FIELD_NAME = "_prefixes";
private static final String CLIENT_ID_FIELD_NAME = "_clientId";
	private static final String CLIENT_ID_TO_CONTACT_ID_MAPPING_ID_FIELD_NAME = "_clientIdToContactIdMappingId";

	@Override
	public boolean isNameCertain() {
		// A name counts as certain only when exactly one name mapping exists: [4] gives true,
		// while [] or [4, 9] give false.
		if (ListUtil.isEmpty(_contactNamesMappingIds))
			return false;
		return (_contactNamesMappingIds.size() == 1);
	}

	@Override
	public boolean isEmailAddressCertain() {
		// The email counts as certain as soon as any mapping id other than -1 is attached.
		return _emailAddressMappingId != -1;
	}

}
