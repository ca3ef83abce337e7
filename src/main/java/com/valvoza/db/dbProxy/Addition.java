/*
 * ORMLite-mapped row of the additions table that holds extracted prefix text, a classification,
 * status, score, type, flags, html text, and lists of contact and atomic-message ids. Every setter
 * assigns its field and then writes just that column through _daoHandler.update, naming it with a
 * constant equal to the Java field name. The contact and not-updated-message getters resolve the
 * stored ids through _dbGetter on each call. Both collaborators arrive through setDaoHandler and
 * setDBProxy, which must run before any setter, id-resolving getter or refresh. Identity is the
 * generated id alone.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.AdditionClassification;
import com.valvoza.commons.dataModel.AdditionStatus;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IContentObject;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IPrefix;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.ISimpleDBGetter;
import com.valvoza.commons.utils.AdditionCertaintyLevel;
import com.valvoza.commons.utils.AdditionScoringTool;
import com.valvoza.commons.utils.AdditionType;
import com.valvoza.commons.utils.ContentObjectType;
import com.valvoza.commons.utils.DataModelUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@DatabaseTable(tableName = "additions")
	public class Addition implements IContentObject,IPrefix,ISuffix,IPceDBProxyUser
{
	private static final Logger _log            = Logger.getLogger( Addition.class );

	/**
	 * Set through setDaoHandler; every setter uses it, so calling a setter on an instance that was
	 * not wired up throws a NullPointerException.
	 */
	IDaoHandler<Addition> _daoHandler;
	ISimpleDBGetter _dbGetter;

	/**
	 * These strings name the column passed to update; they must match the field names, which
	 * ORMLite also uses as column names by default.
	 */
	private static final String  CLASSIFICATION_FIELD_NAME =   "_classification";
	private static final String  EPT_FIELD_NAME            =   "_ept";
	private static final String  CONTACTS_FIELD_NAME	   =   "_contacts";
	private static final String  TIME_UPDATED_FIELD_NAME   =   "_timeUpdated";
	private static final String  IS_MULTI_CONTACT_FIELD_NAME = "_isMultiContact";
	private static final String  TYPE_FIELD_NAME			=	"_type";
	private static final String  IS_EMAIL_SUFFIX_FIELD_NAME	= "_isEmailSuffix";
	private static final String  SCORE_FIELD_NAME = "_score";
	private static final String  STATUS_FIELD_NAME = "_status";
	/**
	 * Names the _containingNotUpdatedMessages column, even though the constant itself is named
	 * differently.
	 */
	private static final String  NOT_UPDATED_AMS = "_containingNotUpdatedMessages";
	private static final String  HTML_STRING_FIELD_NAME = "_htmlString";
	
	/**
	 * Assigned by the database on insert and 0 until then, which matters for equals and hashCode.
	 */
	@DatabaseField( generatedId = true )
	private int 				  _id;
	
	/**
	 * Extracted Prefix Text
	 */
	@DatabaseField( dataType = DataType.SERIALIZABLE )
	private EPT  				  _ept = EPT.empty();
	
	/** Classification of the Addition */
	@DatabaseField 
	private AdditionClassification _classification = AdditionClassification.UNKNOWN;
	
	@DatabaseField 
	private AdditionStatus _status = AdditionStatus.NORMAL;
	
	/** List of contacts (stored as their ID's)*/
	@DatabaseField( dataType = DataType.SERIALIZABLE )
	private ArrayList<Integer> _contacts = new ArrayList<Integer>(1);

	@DatabaseField
	private AdditionType     _type = AdditionType.PREFIX;
	
	@DatabaseField
	private boolean _isMultiContact;
	
	/** Time of the last update. */
	@DatabaseField
	private long _timeUpdated;
	
	@DatabaseField
	private boolean _isEmailSuffix = false;

	@DatabaseField
	private int _score;

	/**
	 * Ids are serialized rather than message objects; getContainingNotUpdatedMessages loads the
	 * messages from them.
	 */
	@DatabaseField( dataType = DataType.SERIALIZABLE )
	private ArrayList<Integer> _containingNotUpdatedMessages = new ArrayList<Integer>(2);
	
	@DatabaseField
	private String _htmlString = "";
	
	/**
	 * ORMLite uses this no-argument constructor to build rows read from the database.
	 */
	Addition()                                                      {}
	 
	/**
	 * Converts the contacts to their ids; nothing is written here, and the DAO handler is not yet
	 * set.
	 */
	Addition( AdditionType type ,List<IContact> contacts )
	{
		_type = type;	
		_contacts = DataModelUtil.toIdsList(contacts);
	}

	
	public  int         		 getId()                  {  return _id;                    }

	public  EPT         getEpt()                 {  return _ept;                   }
	
	public  void setEpt( EPT ept ) {  	_ept = ept; _daoHandler.update(this, EPT_FIELD_NAME, _ept); };
	
	public AdditionClassification getClassification() {return _classification;   }

	public void setClassification(AdditionClassification classification){ _classification = classification; _daoHandler.update(this, CLASSIFICATION_FIELD_NAME, _classification); };
	
	public AdditionStatus getStatus() { return _status; }

	public void setStatus(AdditionStatus additionStatus){_status = additionStatus; _daoHandler.update(this, STATUS_FIELD_NAME, _status); }
	
	public int getScore() { return _score; }
	
	public void setScore(int additionScore){ _score = additionScore; _daoHandler.update(this, SCORE_FIELD_NAME, _score); }
	
	@Override
	public List<  IContact  >  getContacts()
	{
		// Resolves the stored ids through the DB getter on each call; no contact objects are held
		// by this instance.
		return _dbGetter.getContacts(_contacts);		
	}

	public void setContacts( List<IContact> contacts ){  _contacts = DataModelUtil.toIdsList( contacts); _daoHandler.update(this, CONTACTS_FIELD_NAME, _contacts); }
	
	public boolean isMultiContact() { return _isMultiContact; }

	public void setMultiContact(boolean isMultiContact){ _isMultiContact = isMultiContact;  _daoHandler.update(this, IS_MULTI_CONTACT_FIELD_NAME, _isMultiContact); };
		
	public long getTimeUpdated(){ return _timeUpdated; }

	public void setTimeUpdated(long timeUpdated){ _timeUpdated = timeUpdated; _daoHandler.update(this, TIME_UPDATED_FIELD_NAME, _timeUpdated);};
	
	@Override 
    public int hashCode()                         
	{ 
		final int prime = 31; 
		// Derived from the id alone, so id 5 gives 36; equal ids give equal hashes, which matches
		// equals.
		return _id+prime; 
	}

	@Override
	public boolean equals( Object obj )
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses getClass rather than instanceof, so an instance of a subclass never equals an
		// Addition.
		if (getClass() != obj.getClass())
			return false;
		
		Addition other =  (Addition)obj;
		// Only ids are compared, so two instances not yet inserted, both with id 0, are equal.
		if (_id != other._id)
			return false;
		return true;
	}


	@Override
	public boolean isEmailSuffix() {
		return _isEmailSuffix;
	}
	
	@Override
	public void setEmailSuffix(boolean isEmailSuffix) {
		_isEmailSuffix = isEmailSuffix; _daoHandler.update(this, IS_EMAIL_SUFFIX_FIELD_NAME, _isEmailSuffix);
	}


	@Override
	public ContentObjectType getContentobjectType() {
		return ContentObjectType.ADDITION;
	}


	public AdditionType getType() {
		return _type;
	}


	public void setType(AdditionType type) {
		_type = type;  _daoHandler.update(this, TYPE_FIELD_NAME, _type);
	}
	
	@Override
	public AdditionCertaintyLevel getCertainty(){
		// Computed on each call by passing this object to AdditionScoringTool; the result is not
		// stored in any field.
		return AdditionScoringTool.getCertainty(this);
	}
	
	@Override
	public void refresh() {
		// Delegates to the DB getter with this instance, so setDBProxy must have been called
		// first.
		_dbGetter.refresh(this);
	}


	@Override
	public String toString() {
		return "Addition [" + "_id=" + _id + ", " + "_contacts=" + _contacts + ", " + "_isEmailSuffix=" + _isEmailSuffix + "]";
	}

	
	public List< IAtomicMessage > getContainingNotUpdatedMessages(){
		return _dbGetter.getAtomicMessages(_containingNotUpdatedMessages);
	}
	

	@Override
	public void setContainingNotUpdatedMessages(List<IAtomicMessage> messages) {
		// Only the message ids are kept, not the list passed in.
		this._containingNotUpdatedMessages = DataModelUtil.toIdsList(messages);
		_daoHandler.update(this, NOT_UPDATED_AMS, _containingNotUpdatedMessages);
	}

	public String getHtmlString() {
		return _htmlString;
	}


	public void setHtmlString(String htmlString) {
		_htmlString = htmlString; _daoHandler.update(this, HTML_STRING_FIELD_NAME, _htmlString);
	}


	@Override
	public void setDBProxy(IInternalDBProxy dbProxy) {
		_dbGetter = dbProxy;
		
	}


	@Override
	public void setDaoHandler(IDaoHandler<?> daoHandler) {
		// The cast is unchecked: because of erasure, the handler's type parameter is not verified
		// here.
		_daoHandler = (IDaoHandler<Addition>) daoHandler;

	}
}
