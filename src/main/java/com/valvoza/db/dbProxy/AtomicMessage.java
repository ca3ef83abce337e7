/*
 * Persists one atomic message as an ORMLite row in "atomic_messages". Most related objects
 * (conversation, emails, contacts, parents, children, suffixes, metadata, parsing and HTML
 * wrappers) are stored only as integer ids or serialized lists of ids, and getters resolve them on
 * demand through _dbGetter. Most setters assign a field and then immediately write that single
 * column through _daoHandler.update; setHtml is the exception and stays in memory. Because of
 * this, setDaoHandler and setDBProxy must both be called before any setter or resolving getter.
 * setEpt, setEptEndHash and setFrom also keep a separate contact-plus-EPT-end-hash mapping row in
 * step, and isAncestorOf walks the parent graph iteratively with cycle and depth protection.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valvoza.commons.dataModel.EmailClientID;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IAtomicMessageHtmlData;
import com.valvoza.commons.dataModel.IAtomicMessageMetadata;
import com.valvoza.commons.dataModel.IAtomicMessageToEmailMapping;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IContactIdAndEptEndHashToAtomicMessageMapping;
import com.valvoza.commons.dataModel.IContentObject;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IImageToSourceMapping;
import com.valvoza.commons.dataModel.IParsingDataContentDBWrapper;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IDigestionContext;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.utils.CalculationDepthProtector;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.ContentObjectData;
import com.valvoza.commons.utils.DataModelUtil;
import com.valvoza.commons.utils.EPTContentHashCalculatorUtil;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.SpecificContact;
import com.valvoza.commons.utils.htmlUtils.HtmlDataObject;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollectionUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.db.utils.AtomicMessageToEmailMappingComparatorForMessage;
import com.valvoza.db.utils.CleanString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Implementation of the {@link IAtomicMessage} data interface, to be used with ORMlite layer.
 */
@DatabaseTable(tableName="atomic_messages")
public class AtomicMessage implements IAtomicMessage, IPceDBProxyUser
{
	/**
	 * Three loggers are used: _log for normal diagnostics, _performanceLog for timing traces, and
	 * _userDataLog for messages that print contact data, so that contact data stays out of the
	 * main log.
	 */
	private static final Logger _log = Logger.getLogger(AtomicMessage.class);
	private static final Logger _performanceLog = Logger.getLogger("performance." + _log.getName());
	private static final Logger _userDataLog = Logger.getLogger("userdata." + _log.getName());

	/**
	 * Column names passed to _daoHandler.update must match the column ORMLite uses for each field.
	 * Where a field declares an explicit columnName, the constant must equal that name rather than
	 * the Java field name.
	 */
	private static final String ATOMIC_MESSAGE_HTML_DATA_WRAPPER_FIELD_NAME = "_atomicMessageHtmlDataWrapper";
	private static final String ATOMIC_MESSAGE_TO_EMAILS_MAPPING_FIELD_NAME = "_atomicMessagesToEmailMapping";
	private static final String PRIMARY_IN_EMAILS_FIELD_NAME = "_primaryInEmails";
	private static final String ATOMIC_MESSAGE_METADATA_ID_FIELD_NAME = "_atomicMessageMetadataId";
	private static final String CONVERSATION_FIELD_NAME = "_conversation";
	private static final String EMBEDDED_OBJECTS_FIELD_NAME = "_embeddedObjects";
	private static final String NON_EMBEDDED_OBJECTS_FIELD_NAME = "_nonEmbeddedObjects";
	private static final String EPT_FIELD_NAME = "_ept";
	private static final String EPT_END_HASH_FIELD_NAME = "_eptEndHash";
	private static final String HAS_NON_EMBEDDED_OBJECTS_FIELD_NAME = "_hasNonEmbeddedObjects";
	private static final String FIRST_EMAIL_DIGESTED_WITH_MESSAGE_FIELD_NAME = "_firstEmailDigestedWithMessage";
	private static final String EMAIL_CONTAINING_ACTUAL_CONTENT_FIELD_NAME = "_emailContainingActualContent";
	private static final String PARENTS_FIELD_NAME = "_parents";
	private static final String CHILDERN_FIELD_NAME = "_children";
	private static final String RECIEVED_TIME_FIELD_NAME = "_receivedTime";
	private static final String RECIEVED_TIMESTAMP_FIELD_NAME = "_receivedTimestamp";
	private static final String FROM_FIELD_NAME = "_from";
	private static final String VIA_FIELD_NAME = "_via";
	private static final String TO_FIELD_NAME = "_to";
	private static final String CC_FIELD_NAME = "_cc";
	private static final String BCC_FIELD_NAME = "_bcc";
	private static final String CLEAN_SUBJECT_FIELD_NAME = "_cleanSubject";
	private static final String EMAIL_CLIENT_ID_FIELD_NAME = "_emailClientID";
	private static final String IS_PARENT_IMMEDIATE_FIELD_NAME = "_isParentImmediate";
	private static final String VALID_FOR_SUFFIX_LEARNING_FIELD_NAME = "_validForSuffixLearning";
	private static final String CONTAINED_SUSPECTED_SUFFIXES_FIELD_NAME = "_containedSuspecetdSuffixes";
	private static final String HAS_EMBEDDED_IMAGES = "_hasEmbeddedImages";
	private static final String PARSING_DATA_DB_WRAPPER_ID_FIELD_NAME = "_parsingDataDBWrapperId";
	private static final String UPDATE_TO_TIME_FIELD_NAME = "_updatedToTime";
	private static final String FROM_CONTACT_DATA_FIELD_NAME = "_fromContactData";
	private static final String VIA_CONTACT_DATA_FIELD_NAME = "_viaContactData";
	private static final String TO_CONTACT_DATA_FIELD_NAME = "_toContactData";
	private static final String CC_CONTACT_DATA_FIELD_NAME = "_ccContactData";
	private static final String BCC_CONTACT_DATA_FIELD_NAME = "_bccContactData";
	
	/**
	 * The column for _contactIdAndEptEndHashToMessageIdMappingId, written by
	 * setContactIdAndEptEndHashToMessageIdMappingId.
	 */
	private static final String CONTACT_ID_AND_EPT_END_HASH_TO_MESSAGE_ID_MAPPING_ID_FIELD_NAME = "_contactIdAndEptEndHashToMessageIdMappingId";
	
	/**
	 * Id of the parsing-data wrapper row. It is resolved by getParsingData, getParsingDataWrapper,
	 * setParsingData and refresh, and linked at init by setParsingDataWrapper.
	 */
	@DatabaseField(columnName = PARSING_DATA_DB_WRAPPER_ID_FIELD_NAME, dataType=DataType.INTEGER)
	private int _parsingDataDBWrapperId;
	
	/**
	 * Id of the HTML-data wrapper row. Its column name is the constant without the "Id" suffix, so
	 * update calls must use ATOMIC_MESSAGE_HTML_DATA_WRAPPER_FIELD_NAME.
	 */
	@DatabaseField(columnName = ATOMIC_MESSAGE_HTML_DATA_WRAPPER_FIELD_NAME, dataType=DataType.INTEGER)
	private int _atomicMessageHtmlDataWrapperId;
	
	/**
	 * Id of the contact-plus-EPT-end-hash mapping row that setFrom and setEptEndHash update
	 * whenever the sender or the hash changes.
	 */
	@DatabaseField(dataType=DataType.INTEGER)
	private int _contactIdAndEptEndHashToMessageIdMappingId;
	
	@DatabaseField(dataType=DataType.INTEGER)
	int _atomicMessageMetadataId;
	
	/**
	 * Assigned by ORMLite when the row is created, and 0 before that.
	 * addAtomicMessageToEmailMapping rejects id 0, and equals and hashCode depend only on this
	 * value.
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	
	/**
	 * Holds the trimmed EPT passed to setEpt, or null after setEpt(null).
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private EPT _ept = EPT.empty();
	
	/**
	 * Indexed for lookups by hash. It is -1 until setEptEndHash runs, and setEpt(null) stores 0.
	 */
	@DatabaseField(index=true)
	private int _eptEndHash = -1;
	
	@DatabaseField(dataType=DataType.BOOLEAN)
	boolean _hasNonEmbeddedObjects = false;
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ArrayList<ContentObjectData> _embeddedObjects;
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ArrayList<ContentObjectData> _nonEmbeddedObjects;
	
	/**
	 * Conversation id; -1 means no conversation. setConversation(null) writes -1.
	 */
	@DatabaseField
	private int _conversation = -1;

	@DatabaseField
	private int _firstEmailDigestedWithMessage;
	
	@DatabaseField
	private int _emailContainingActualContent;
	
	/**
	 * Ids of emails (not mapping ids) in which this message is primary. The list is final and
	 * mutated in place, then rewritten whole through the DAO.
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private final ArrayList <Integer> _primaryInEmails = new ArrayList<Integer>();
	
	/**
	 * Ids of IAtomicMessageToEmailMapping rows. Its size is what
	 * getNumberOfEmailsAssociatedWithThisMessage reports.
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private final ArrayList <Integer> _atomicMessagesToEmailMapping = new ArrayList<Integer>();
	
	@DatabaseField
	private boolean _isParentImmediate;
	
	/**
	 * Child message ids. The list can be null, which hasChildren treats as having no children.
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ArrayList<Integer> _children;

	// Parents can be null. A null or zero parent id stands for the conversation's root as parent.
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ArrayList<Integer> _parents;
	
	@DatabaseField
	private long _updatedToTime;
	
	@DatabaseField(dataType=DataType.LONG_STRING)
	private String _receivedTime = "";
	
	/**
	 * -1 means no timestamp has been set.
	 */
	@DatabaseField
	private long _receivedTimestamp = -1;
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ContactData _fromContactData;
	
	/**
	 * Sender contact id, indexed. 0 means no sender, and getFrom returns null for it.
	 */
	@DatabaseField(index=true)
	private int _from = 0;
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ContactData _viaContactData;
	
	@DatabaseField
	private int _via = 0;

	/**
	 * Parallel to _to by index. getTo pairs the two lists element by element and returns an empty
	 * list when their sizes differ; _cc/_ccContactData and _bcc/_bccContactData follow the same
	 * rule.
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ArrayList<ContactData> _toContactData;
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ArrayList<Integer> _to;
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ArrayList<ContactData> _ccContactData;
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ArrayList<Integer> _cc;
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ArrayList<ContactData> _bccContactData;
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ArrayList<Integer> _bcc;
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	CleanString _cleanSubject;
	
	@DatabaseField
	private EmailClientID _emailClientID = EmailClientID.UNKNOWN;
	
	@DatabaseField(columnName=VALID_FOR_SUFFIX_LEARNING_FIELD_NAME, dataType=DataType.BOOLEAN)
	private boolean _validForSuffixLearning;
	
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	private ArrayList<Integer> _containedSuspecetdSuffixes;
	
	/**
	 * Tri-state flag read by hasEmbeddedImages: -1 unknown, 0 false, 1 true. The byte type allows
	 * the unknown state that a boolean column could not hold.
	 */
	@DatabaseField(dataType=DataType.BYTE)
	byte _hasEmbeddedImages = -1;

	/**
	 * Must be injected through setDaoHandler before any persisting setter is called, because each
	 * of them writes through it.
	 */
	IDaoHandler<AtomicMessage> _daoHandler; 

	/** Not persistent. */
	private String _html = "";
	
	/**
	 * Bound passed to the CalculationDepthProtector in isAncestorOf. It caps the number of DFS
	 * loop iterations, not the tree depth alone.
	 */
	private static final int MAXIMAL_CALCULATION_DEPTH_FOR_MESSAGE_TREE = 1000;
	
	/**
	 * Resolves stored ids into objects and refreshes rows. It is injected through setDBProxy.
	 */
	IInternalDBProxy _dbGetter;
	
	@Override
	public int getId()
	{
		return _id;
	}

	@Override
	public EPT getEpt()
	{
		return _ept;
	}

	@Override
	public void setEpt(EPT ept)
	{
		// A null EPT clears the field and forces the end hash to 0. Otherwise the EPT is trimmed
		// first and the hash is computed on the trimmed value, so the stored hash matches the
		// stored EPT.
		if (ept == null)
		{
			if (_log.isTraceEnabled())
			{
				LogMF.trace(_log, "Message id {0}. Ept end hash is set to {1}, because ept is null.", getId(), 0);
			}
			_ept = null;
			setEptEndHash(0);
		}
		else
		{
			_ept = ept.trim();
			
			// Calc hash of end of EPT
			int eptEndHash = EPTContentHashCalculatorUtil.calculateOnTail(_ept);
			if (_log.isTraceEnabled())
			{
				LogMF.trace(_log, "Message id {0}. Ept end hash is set to {1}, bacause it was calculated as such.", getId(), eptEndHash);
			}
			// setEptEndHash persists the hash and updates the mapping row before the EPT column
			// itself is written below.
			setEptEndHash(eptEndHash);
			
		}
		_daoHandler.update(this, EPT_FIELD_NAME, _ept);
	}

	@Override
	public List<IContentObject> getEmbeddedObjects()
	{
		// The stored list holds serializable ContentObjectData, which the proxy turns back into
		// IContentObject instances on each call.
		return _dbGetter.getContentObjects(_embeddedObjects);
	}

	@Override
	public void setEmbeddedObjects(List<IContentObject> embeddedObjects)
	{
		// The whole stored list is replaced, not merged with the previous content.
		_embeddedObjects = DataModelUtil.toContentDatas(embeddedObjects);
		_daoHandler.update(this, EMBEDDED_OBJECTS_FIELD_NAME, _embeddedObjects);
	}

	@Override
	public Boolean hasNonEmbeddedObjects()
	{
		return _hasNonEmbeddedObjects;
	}

	@Override
	public void setHasNonEmbeddedObjects(Boolean hasNonEmbeddedObjects)
	{
		// The Boolean argument is unboxed here, so passing null throws NullPointerException before
		// anything is persisted.
		_hasNonEmbeddedObjects = hasNonEmbeddedObjects;
		_daoHandler.update(this, HAS_NON_EMBEDDED_OBJECTS_FIELD_NAME, _hasNonEmbeddedObjects);		
	}

	@Override
	public List<IContentObject> getNonEmbeddedObjects()
	{
		return _dbGetter.getContentObjects(_nonEmbeddedObjects);
	}

	@Override
	public void setNonEmbeddedObjects(List<IContentObject> nonEmbeddedObjects)
	{
		_nonEmbeddedObjects = DataModelUtil.toContentDatas(nonEmbeddedObjects);
		_daoHandler.update(this, NON_EMBEDDED_OBJECTS_FIELD_NAME, _nonEmbeddedObjects);
	}
	
	@Override
	public IConversation getConversation()
	{
		return _dbGetter.getConversation(_conversation);
	}

	@Override
	public void setConversation(IConversation conversation)
	{
		// A null conversation is stored as -1, the same value a fresh message has.
		if (conversation == null)
		{
			_conversation = -1;
		}
		else
		{
			_conversation = conversation.getId();
		}
		_daoHandler.update(this, CONVERSATION_FIELD_NAME, _conversation);
		
	}

	@Override
	public IEmail getFirstEmailDigestedWithMessage()
	{
		return _dbGetter.getEmail(_firstEmailDigestedWithMessage);
	}

	@Override
	public IEmail getEmailContainingActualContent()
	{
		return _dbGetter.getEmail(_emailContainingActualContent);
	}

	@Override
	public void setFirstEmailDigestedWithMessage(
			IEmail firstEmailDigestedWithMessage)
	{
		// Only the email id is stored. The argument must be non-null, because its id is read with
		// no null check.
		_firstEmailDigestedWithMessage = firstEmailDigestedWithMessage.getId();
		_daoHandler.update(this, FIRST_EMAIL_DIGESTED_WITH_MESSAGE_FIELD_NAME, _firstEmailDigestedWithMessage);
	}

	@Override
	public void setEmailContainingActualContent(
			IEmail emailContainingActualContent)
	{
		_emailContainingActualContent = emailContainingActualContent.getId();
		_daoHandler.update(this, EMAIL_CONTAINING_ACTUAL_CONTENT_FIELD_NAME, _emailContainingActualContent);
	}

	@Override
	public IEmail getEmailAsPrimary()
	{
		// Returns null when this message is not primary in any email.
		if (ListUtil.isEmpty(_primaryInEmails))
		{
			return null;
		}
		
		// Returns the first listed email whose primary message really is this one. Emails that
		// disagree are logged and skipped, so the result can be null even when isPrimary is true.
		for (int emailId : _primaryInEmails)
		{
			IEmail email = _dbGetter.getEmail(emailId);
			if (email.getPrimaryMessage().getId() == _id)
			{
				return email;
			}
			
			LogMF.warn(_log, "Message {0} is marked as primary on email {1} but is not the first message on this email.", getId(), email.getId());
		}
		
		return null;
	}

	@Override
	public boolean isPrimary()
	{
		// Checks only that the id list is non-empty, without the cross-check that
		// getEmailAsPrimary performs.
		return !ListUtil.isEmpty(_primaryInEmails);
	}

	@Override
	public List<IEmail> getContainingEmails()
	{
		return _dbGetter.getEmails(getIdsOfContainingEmails());
	}

	@Override
	public List<Integer> getIdsOfContainingEmails()
	{
		// The email ids come out in the comparator order produced by
		// getSortedAtomicMessageToEmailMapping, not in insertion order.
		List<IAtomicMessageToEmailMapping> atomicMessageToEmailMappingList = getSortedAtomicMessageToEmailMapping();
		List<Integer> emailIds = new ArrayList<Integer>();
		for (IAtomicMessageToEmailMapping atomicMessageToEmailMapping : atomicMessageToEmailMappingList)
		{
			emailIds.add(atomicMessageToEmailMapping.getEmailId());
		}
		
		return emailIds;
	}

	@Override
	public List<IAtomicMessageToEmailMapping> getSortedAtomicMessageToEmailMapping()
	{
		// Fetches the mapping rows by id, then sorts them with
		// AtomicMessageToEmailMappingComparatorForMessage. The image mapping and the
		// containing-email lists both rely on this order.
		List<IAtomicMessageToEmailMapping> atomicMessageToEmailMapping = _dbGetter.getAtomicMessageToEmailMappingByIds(_atomicMessagesToEmailMapping);
		Collections.sort(atomicMessageToEmailMapping, new AtomicMessageToEmailMappingComparatorForMessage());
		
		return atomicMessageToEmailMapping;
	}

	@Override
	public void addAtomicMessageToEmailMapping(
			IAtomicMessageToEmailMapping appearsInEmail)
	{
		// Both rows must already exist in the database (non-zero ids). Otherwise
		// IllegalArgumentException is thrown.
		if (this.getId() == 0 || appearsInEmail.getId() == 0)
		{
			throw new IllegalArgumentException("Trying to add addAtomicMessageToEmailMapping for invalid messageId [" + getId() + "] or emailId [" + appearsInEmail.getId() + "]");
		}
		
		// A mapping id that is already present makes the call a no-op. This check runs before the
		// message-id check, so an already-linked mapping is not validated again.
		if (_atomicMessagesToEmailMapping.contains(appearsInEmail.getId()))
		{
			//already exists, do nothing
			return;
		}
		else if (appearsInEmail.getAtomicMessageId() != this.getId())
		{
			LogMF.warn(_log, "Trying to set atomic message to email {0} mapping for message {1} on message {2}. Not setting.",
					appearsInEmail.getEmailId(), appearsInEmail.getAtomicMessageId(), this.getId());
			throw new IllegalArgumentException("Mismatching message id between mapping and object");
		}
		
		// The mapping list is persisted before the primary list. If the mapping is primary, both
		// columns end up written.
		_atomicMessagesToEmailMapping.add(appearsInEmail.getId());
		_daoHandler.update(this, ATOMIC_MESSAGE_TO_EMAILS_MAPPING_FIELD_NAME, _atomicMessagesToEmailMapping);
		
		if (appearsInEmail.isPrimary())
		{
			// Stores the mapping's email id, not the mapping id, so _primaryInEmails can be
			// resolved directly by getEmailAsPrimary.
			_primaryInEmails.add(appearsInEmail.getEmailId());
			_daoHandler.update(this, PRIMARY_IN_EMAILS_FIELD_NAME, _primaryInEmails);
		}
	}

	@Override
	public List<IAtomicMessage> getParents()
	{
		// A null parent list yields a fresh empty list rather than null.
		if (_parents == null)
		{
			return new ArrayList<IAtomicMessage>();
		}
		
		ArrayList<IAtomicMessage> ret = new ArrayList<IAtomicMessage>(_parents.size());
		
		for (Integer parentId : _parents)
		{
			// A null or 0 parent id resolves to the conversation root. It is dropped when the
			// message has no conversation.
			if (parentId == null || parentId == 0)
			{
				IConversation conversation = getConversation();
				if (conversation == null)
				{
					continue;
				}
				
				ret.add(conversation.getRoot());
				continue;
			}
			
			// Ids that no longer resolve are logged and skipped, so the result can be shorter than
			// _parents.
			IAtomicMessage parent = _dbGetter.getAtomicMessage(parentId);
			if (parent == null)
			{
				LogMF.warn(_log, "Encountered null parent for message: {0}. parent Id: {1}", getId(), parentId);
				continue;
			}
			
			ret.add(parent);
		}
		
		return ret;
	}

	@Override
	public void setParents(List<IAtomicMessage> parents)
	{
		ArrayList<Integer> newParentsIds = DataModelUtil.toIdsList(parents);
		
		// Statistics compare the old and new parent ids, so this call must run before _parents is
		// overwritten.
		StatisticsCollectionUtil.collectParentingStatisticsForAM(_parents, newParentsIds);
		
		_parents = newParentsIds;
		
		_daoHandler.update(this, PARENTS_FIELD_NAME, _parents);
	}

	@Override
	public boolean isParentImmediate()
	{
		return _isParentImmediate;
	}
	
	@Override
	public void setParentImmediate(boolean isParentImmediate)
	{
		_isParentImmediate = isParentImmediate;
		_daoHandler.update(this, IS_PARENT_IMMEDIATE_FIELD_NAME, _isParentImmediate);
	}

	@Override
	public List<IAtomicMessage> getChildren()
	{
		return _dbGetter.getAtomicMessages(_children);
	}

	@Override
	public void setChildren(List<IAtomicMessage> children)
	{
		// Only ids are kept; the children are resolved again by getChildren on every call.
		_children = DataModelUtil.toIdsList(children);
		_daoHandler.update(this, CHILDERN_FIELD_NAME, _children);
	}

	@Override
	public long getUpdatedToTime()
	{
		return _updatedToTime;
	}
	
	@Override
	public void setUpdatedToTime(long updatedToTime)
	{
		_updatedToTime = updatedToTime;
		_daoHandler.update(this, UPDATE_TO_TIME_FIELD_NAME, _updatedToTime);
	}
	
	@Override
	public String getReceivedTime()
	{
		return _receivedTime;
	}

	@Override
	public void setReceivedTime(String receivedTime)
	{
		// A null argument is stored as an empty string.
		_receivedTime = StringUtils.defaultString(receivedTime);
		_daoHandler.update(this, RECIEVED_TIME_FIELD_NAME, _receivedTime);
	}

	@Override
	public long getReceivedTimestamp()
	{
		return _receivedTimestamp;
	}

	@Override
	public void setReceivedTimestamp(long receivedTimestamp)
	{
		_receivedTimestamp = receivedTimestamp;
		_daoHandler.update(this, RECIEVED_TIMESTAMP_FIELD_NAME, _receivedTimestamp);
	}

	@Override
	public IContact getFrom()
	{
		if (_from == 0)
		{
			return null;
		}
		// A SpecificContact combines the contact id with the ContactData stored on this message.
		// This is why a separate _fromContactData is kept.
		return new SpecificContact(_dbGetter, _from, _fromContactData);
	}
	
	@Override
	public void setFrom(IContact from)
	{
		if (from == null)
		{
			_from = 0;
		}
		else
		{
			_from = from.getId();
		}
		
		// The sender column is persisted first. If the mapping row is missing, the error return
		// leaves the column updated but the mapping stale.
		_daoHandler.update(this, FROM_FIELD_NAME, _from);
		
		IContactIdAndEptEndHashToAtomicMessageMapping mapping = _dbGetter.getContactIdAndEptEndHashToAtomicMessageMappingById(getContactIdAndEptEndHashToMessageIdMappingId());
		if(mapping == null)
		{
			_log.error("Culd not find ContactIdAndEptEndHashToAtomicMessageMapping for AM: " + getId() + " skipping setFrom");
			return;
		}
		// Keeps the mapping row's contact id equal to _from, so lookups by sender plus EPT end
		// hash find this message.
		mapping.setContactId(_from);
	}
	
	@Override
	public IContact getVia()
	{
		if (_via == 0)
		{
			return null;
		}
		return new SpecificContact(_dbGetter, _via, _viaContactData);
	}
	
	@Override
	public void setVia(IContact via)
	{
		if (via == null)
		{
			_via = 0;
		}
		else
		{
			_via = via.getId();
		}
		
		// Unlike setFrom, the via contact does not touch the contact-plus-hash mapping.
		_daoHandler.update(this, VIA_FIELD_NAME, _via);
	}

	@Override
	public List<IContact> getTo()
	{
		return createSpecificContactsList(_dbGetter.getContacts(_to), _toContactData);
	}
	
	@Override
	public void setTo(List<IContact> to)
	{
		// Writes ids only. setToContactDatas must supply a list of the same length, or getTo
		// returns an empty list.
		_to = DataModelUtil.toIdsList(to);
		
		_daoHandler.update(this, TO_FIELD_NAME, _to);
	}
	
	@Override
	public List<IContact> getCc()
	{
		return createSpecificContactsList(_dbGetter.getContacts(_cc), _ccContactData);
	}
	
	@Override
	public void setCc(List<IContact> cc)
	{
		_cc = DataModelUtil.toIdsList(cc);

		_daoHandler.update(this, CC_FIELD_NAME, _cc);
	}
	
	@Override
	public List<IContact> getBcc()
	{
		return createSpecificContactsList(_dbGetter.getContacts(_bcc), _bccContactData);
	}

	@Override
	public void setBcc(List<IContact> bcc)
	{
		_bcc = DataModelUtil.toIdsList(bcc);
		
		_daoHandler.update(this, BCC_FIELD_NAME, _bcc);
	}

	@Override
	public String getSearchableSubject()
	{
		// Reads the raw subject from the metadata row, whereas getSubject returns the cleaned copy
		// stored on this row.
		return getAtomicMessageMetadata().getSubject();
	}

	@Override
	public String getSubject()
	{
		// Returns an empty string until setSubject has run.
		if (_cleanSubject == null)
		{
			return "";
		}
		
		return _cleanSubject.getString();
	}
	
	private List<IContact> createSpecificContactsList(List<IContact> contacts, ArrayList<ContactData> contactDatas)
	{
		// A null or empty list is returned as it is, so callers may receive null from getTo, getCc
		// or getBcc.
		if (ListUtil.isEmpty(contacts))
		{
			return contacts;
		}
		
		// On a size mismatch, details go only to the user-data logger and an empty list is
		// returned instead of a guessed pairing.
		if (contacts.size() != contactDatas.size())
		{
			_log.warn("Requesting contacts list for inconsistant contact datas. See private logs for details.");
			LogMF.warn(_userDataLog, "Requesting contacts list for inconsistant contact datas. Contacts : [{0}]. Contacts data : [{1}]", contacts, contactDatas);
			return Collections.emptyList();
		}
		
		List<IContact> specificContactsList = new ArrayList<IContact>();
		// Pairs by index and skips null contacts without shifting the pairing. For example,
		// contacts [A, null, C] with data [a, b, c] give [A+a, C+c].
		for (int i=0; i<contacts.size(); i++)
		{
			IContact contact = contacts.get(i);
			if (contact != null)
			{
				specificContactsList.add(new SpecificContact(_dbGetter, contact.getId(), contactDatas.get(i)));
			}
		}
		
		return specificContactsList;
	}

	@Override
	public void setSubject(String subject)
	{
		// The raw subject goes to the metadata row, which must therefore be set first. The cleaned
		// form is stored on this row.
		getAtomicMessageMetadata().setSubject(subject);
		_cleanSubject = new CleanString(subject);
	
		_daoHandler.update(this, CLEAN_SUBJECT_FIELD_NAME, _cleanSubject);
	}

	@Override
	public EmailClientID getEmailClientID()
	{
		return _emailClientID;
	}

	@Override
	public void setEmailClientID(EmailClientID emailClientID)
	{
		_emailClientID = emailClientID;
		_daoHandler.update(this, EMAIL_CLIENT_ID_FIELD_NAME, _emailClientID);
	}

	@Override
	public boolean isAncestorOf(IAtomicMessage other)
	{
		// A null result from the DFS is treated as false.
		Boolean isAncestorRes = isAncestorOfProtectedAgainstCycles(other);
		return isAncestorRes == null ? false : isAncestorRes;
	}

	/**
	 * Walks upward from other through its parents and returns true as soon as this message's id
	 * appears among them.
	 */
	private Boolean isAncestorOfProtectedAgainstCycles(IAtomicMessage other)
	{
		List<IAtomicMessage> ancestors = other.getParents();
		// A message with no parents has no ancestors, so the search ends immediately with false.
		if (ListUtil.isEmpty(ancestors))
		{
			return false;
		}
		
		// Entered once per loop iteration with the 1000 limit, which bounds the work on very large
		// or corrupted parent graphs.
		CalculationDepthProtector calculationDepthProtector = new CalculationDepthProtector("isAncestorOf", MAXIMAL_CALCULATION_DEPTH_FOR_MESSAGE_TREE);
		Set<Integer> encounteredIds = new HashSet<Integer>();
		
		LinkedList<Integer> idsInHierarchy = new LinkedList<Integer>();
		LinkedList<IAtomicMessage> stack = new LinkedList<IAtomicMessage>();
		
		// other is pre-marked as seen, so a cycle back to it is never pushed again. As a result,
		// isAncestorOf(self) returns false.
		encounteredIds.add(other.getId());
		stack.push(other);
		
		// DFS on parents
		while (!stack.isEmpty())
		{
			calculationDepthProtector.enterSection("DFS on parents");
			
			IAtomicMessage currentMsg = stack.peek();
			Integer currentMsgId = currentMsg.getId();
			
			// idsInHierarchy is the current DFS path. When the stack top equals the path top, all
			// of that message's parents have been handled, so it is removed from both. Example: O
			// with parent P, where P has no parents, runs as stack [O] path [], then [P,O] [O],
			// then [O] [O], then empty and false.
			Integer lastMsgIdInHierarchy = idsInHierarchy.peek();
			
			if (currentMsgId.equals(lastMsgIdInHierarchy))
			{
				// We finished "processing" this message (i.e. this was last time we hit it during DFS)
				idsInHierarchy.pop();
				stack.pop();
				continue;
			}
			
			// This is the first time we reach this message in the DFS
			List<IAtomicMessage> parents = currentMsg.getParents();
			// A message without parents is popped at once and never enters the path.
			if (ListUtil.isEmpty(parents))
			{
				stack.pop();
				continue;
			}
			
			// Add this message ID to the path
			idsInHierarchy.push(currentMsgId);
			
			// Iterate over parents, add to stack and check for cycles. 
			for (IAtomicMessage parent : parents)
			{
				// Each message id is pushed at most once, which guarantees termination on cyclic
				// parent graphs.
				if ((parent == null) || encounteredIds.contains(parent.getId()))
				{
					continue;
				}

				// Encountered the message itself: report TRUE
				if (parent.getId() == this.getId())
				{
					return true;
				}
				
				encounteredIds.add(parent.getId());
				
				stack.push(parent);
			}
		}
		
		// Reached exhaustion of search - we are not an ancestor.
		return false;
	}

	@Override
	public int hashCode()
	{
		// Derived only from the id, consistent with equals. All unsaved instances share id 0, so
		// they hash alike and compare equal.
		return _id+31;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Requires the exact class, so no subclass instance is ever equal to an AtomicMessage.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		AtomicMessage other = (AtomicMessage) obj;
		
		return (_id == other._id);
	}

	@Override
	public String toString()
	{
		return "AtomicMessage [_id=" + _id + "]";
	}

	@Override
	public boolean isRoot()
	{
		// This class always returns false for isRoot.
		return false;
	}

	@Override
	public void refresh()
	{
		// Reloads this row and also its parsing-data wrapper row, so both reflect the database.
		_dbGetter.refresh(this);
		_dbGetter.refresh(_dbGetter.getParsingDataWrapper(_parsingDataDBWrapperId));
	}

	@Override
	public int getNumberOfEmailsAssociatedWithThisMessage()
	{
		// Counts stored mapping ids without loading the mapping rows.
		return _atomicMessagesToEmailMapping.size();
	}

	@Override
	public int getEptEndHash()
	{
		return _eptEndHash;
	}

	@Override
	public void setEptEndHash(int eptEndHash)
	{
		// The statistics count only real changes, with changes to zero counted separately. The
		// value is persisted even when it is unchanged.
		if (_eptEndHash != eptEndHash)
		{
			// Statistics collection - count the number of times the hash changed;
			StateCounterUtil statisticsCounter = StatisticsCollector.getStateCounterUtilByName("Ept content hash value changed");
			statisticsCounter.addToValue("Changes count", 1);
			
			if (eptEndHash == 0)
			{
				statisticsCounter.addToValue("Changed to Zero", 1);
			}
		}
		
		_eptEndHash = eptEndHash;
		// The hash column is written before the mapping lookup, so a missing mapping leaves the
		// column updated but the mapping stale.
		_daoHandler.update(this, EPT_END_HASH_FIELD_NAME, eptEndHash);
		
		//update the contact+hash to message id mapping 
		IContactIdAndEptEndHashToAtomicMessageMapping mapping = _dbGetter.getContactIdAndEptEndHashToAtomicMessageMappingById(getContactIdAndEptEndHashToMessageIdMappingId());
		if(mapping == null)
		{
			_log.error("Culd not find ContactIdAndEptEndHashToAtomicMessageMapping for AM: " + getId() + " skipping setEptEndHash");
			return;
		}
		mapping.setEptEndHashValue(_eptEndHash);
	}
	
	@Override
	public void setHtml(String html)
	{
		// Stored in memory only; nothing is written to the database.
		_html = html;
	}
	
	@Override
	public String getHtml()
	{
		return _html;
	}

	@Override
	public boolean isValidForSuffixLearning()
	{
		return _validForSuffixLearning;
	}

	@Override
	public void setValidForSuffixLearning(boolean validForSuffixLearning)
	{
		_validForSuffixLearning = validForSuffixLearning;
		_daoHandler.update(this, VALID_FOR_SUFFIX_LEARNING_FIELD_NAME, _validForSuffixLearning);
	}

	@Override
	public List<ISuffix> getContainedSuspecetdSuffixes()
	{
		return _dbGetter.getSuffixes(_containedSuspecetdSuffixes);
	}

	@Override
	public void setContainedSuspecetdSuffixes(List<ISuffix> suffixes)
	{
		_containedSuspecetdSuffixes = DataModelUtil.toIdsList(suffixes);
		_daoHandler.update(this, CONTAINED_SUSPECTED_SUFFIXES_FIELD_NAME, _containedSuspecetdSuffixes);
	}

	@Override
	public ParsingContentData getParsingData()
	{
		// The timer covers only the wrapper lookup, not the unwrapping below.
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("Requesting parsing data for message.");
		
		IParsingDataContentDBWrapper parsingDataWrapper = _dbGetter.getParsingDataWrapper(_parsingDataDBWrapperId);

		LogMF.trace(_performanceLog, "Requested parsing data for message id {0}. Total processing time is {1} milliseconds.", getId(), perfUtil.stop());
		
		// Returns null when no wrapper row resolves for the stored id.
		if (parsingDataWrapper == null)
		{
			return null;
		}
		
		return parsingDataWrapper.getParsingData();
	}

	/**
	 * Return the wrapper object of the parsing data, without unwrapping it.
	 */
	public IParsingDataContentDBWrapper getParsingDataWrapper()
	{
		return _dbGetter.getParsingDataWrapper(_parsingDataDBWrapperId);
	}
	
	
	@Override
	public void setParsingData(ParsingContentData parsingData)
	{
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("Updating parsing data for message.");

		// The wrapper must exist; its own setter persists the parsing data.
		IParsingDataContentDBWrapper parsingDataWrapper = _dbGetter.getParsingDataWrapper(_parsingDataDBWrapperId);

		parsingDataWrapper.setParsingData(parsingData);
		
		parsingData.setCurrentMessage(getId(), null);
		
		// The digestion context is marked so that the change is handled later. Outside digestion
		// only an error is logged and nothing is scheduled.
		IDigestionContext digestionContext = _dbGetter.getDigestionContext();
		if (digestionContext == null)
		{
			_log.error("Setting Parsing Data on atomic message not during digestion. The HTML on the message will probably not be updated.");
		}
		else
		{
			digestionContext.markAMForParsingDataChangeHandling(getId());
		}
		
		LogMF.trace(_performanceLog, "Setting parsing data for message id {0}. Total processing time is {1} milliseconds.", getId(), perfUtil.stop());
	}

	
	
	public IAtomicMessageHtmlData getHtmlDataWrapper()
	{
		// Returns the HTML wrapper row itself, or whatever the proxy returns for the stored id.
		return _dbGetter.getAtomicMessageHtmlData(_atomicMessageHtmlDataWrapperId);
	}

	@Override
	public void setHtmlData(HtmlDataObject htmlDataObject)
	{
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("Updating html data for message.");
		
		// The wrapper must exist; it persists the HTML data itself.
		IAtomicMessageHtmlData atomicMessageHtmlData = _dbGetter.getAtomicMessageHtmlData(_atomicMessageHtmlDataWrapperId);
				
		atomicMessageHtmlData.setHtml(htmlDataObject);
		
		LogMF.trace(_performanceLog, "Setting html data for message id {0}. Total processing time is {1} milliseconds.", getId(), perfUtil.stop());
	}

	
	
	//package level access for dbproxy init
	void setParsingDataWrapper(ParsingDataContentDBWrapper parsingContentDBWrapper)
	{
		// Only the wrapper's id is kept. The wrapper row must therefore already be created so that
		// its id is non-zero.
		_parsingDataDBWrapperId = parsingContentDBWrapper.getId();
		_daoHandler.update(this, PARSING_DATA_DB_WRAPPER_ID_FIELD_NAME, _parsingDataDBWrapperId);
	}
	
	//package level access for dbproxy init
	void setHtmlDataWrapper(AtomicMessageHtmlDataWrapper atomicMessageHtmlDataWrapper)
	{
		_atomicMessageHtmlDataWrapperId = atomicMessageHtmlDataWrapper.getId();
		_daoHandler.update(this, ATOMIC_MESSAGE_HTML_DATA_WRAPPER_FIELD_NAME, _atomicMessageHtmlDataWrapperId);
	}
	
	@Override
	public HtmlDataObject getHtmlData()
	{
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("Requesting html data for message.");
		
		IAtomicMessageHtmlData atomicMessageHtmlData = _dbGetter.getAtomicMessageHtmlData(_atomicMessageHtmlDataWrapperId);
		
		LogMF.trace(_performanceLog, "Requested html data for message id {0}. Total processing time is {1} milliseconds.", getId(), perfUtil.stop());
			
		// A missing wrapper is logged with both ids, and null is returned.
		if (atomicMessageHtmlData == null)
		{
			LogMF.warn(_log, "Requested html data for message without html data (wrapper) in it. Message id {0}. Wrapper id {1}.", getId(), _atomicMessageHtmlDataWrapperId);
			return null;
		}
		return atomicMessageHtmlData.getHtml();
	}


	@Override
	public boolean hasChildren()
	{
		// Checks only the stored id list, without resolving any child rows.
		return !ListUtil.isEmpty(_children);
	}

	@Override
	public IAtomicMessageMetadata getAtomicMessageMetadata()
	{
		return _dbGetter.getAtomicMessageMetadata(_atomicMessageMetadataId);
	}

	@Override
	public void setAtomicMessageMetadata(
			IAtomicMessageMetadata atomicMessageMetadata)
	{
		// Only the metadata id is stored. getSubject does not need the metadata, but setSubject
		// and getSearchableSubject resolve it.
		_atomicMessageMetadataId = atomicMessageMetadata.getId();
		
		_daoHandler.update(this, ATOMIC_MESSAGE_METADATA_ID_FIELD_NAME, atomicMessageMetadata.getId());		
	}

	@Override
	public void setDBProxy(IInternalDBProxy dbProxy)
	{
		_dbGetter = dbProxy;
	}

	@Override
	public ContactData getFromContactData()
	{
		return _fromContactData;
	}

	@Override
	public void setFromContactData(ContactData fromContactData)
	{
		_fromContactData = fromContactData;
		_daoHandler.update(this, FROM_CONTACT_DATA_FIELD_NAME, _fromContactData);
	}

	@Override
	public ContactData getViaContactData()
	{
		return _viaContactData;
	}

	@Override
	public void setViaContactData(ContactData viaContactData)
	{
		_viaContactData = viaContactData;
		_daoHandler.update(this, VIA_CONTACT_DATA_FIELD_NAME, _viaContactData);
	}

	@Override
	public ArrayList<ContactData> getToContactDatas()
	{
		return _toContactData;
	}

	@Override
	public void setToContactDatas(List<ContactData> toContactData)
	{
		// A copy of the argument is stored, so later changes to the caller's list are not
		// persisted. A null argument throws NullPointerException. The getters return the internal
		// list, so in-place edits to it are not written until a setter runs.
		_toContactData = new ArrayList<ContactData>(toContactData);
		_daoHandler.update(this, TO_CONTACT_DATA_FIELD_NAME, _toContactData);
	}

	@Override
	public ArrayList<ContactData> getCcContactDatas()
	{
		return _ccContactData;
	}

	@Override
	public void setCcContactDatas(List<ContactData> ccContactData)
	{
		_ccContactData = new ArrayList<ContactData>(ccContactData);
		_daoHandler.update(this, CC_CONTACT_DATA_FIELD_NAME, _ccContactData);
	}

	@Override
	public ArrayList<ContactData> getBccContactDatas()
	{
		return _bccContactData;
	}

	@Override
	public void setBccContactDatas(List<ContactData> bccContactData)
	{
		_bccContactData = new ArrayList<ContactData>(bccContactData);
		_daoHandler.update(this, BCC_CONTACT_DATA_FIELD_NAME, _bccContactData);
	}

	@Override
	public boolean canMergeWithOtherMessages()
	{
		// A message with no conversation can always be merged; otherwise the conversation decides.
		IConversation conversation = getConversation();
		if (conversation == null)
		{
			return true;
		}
		return conversation.canMergeMoreMessagesIntoConversation();
	}

	@Override
	public void setDaoHandler(IDaoHandler<?> daoHandler)
	{
		// The cast is unchecked, so the handler passed must actually be one for AtomicMessage.
		_daoHandler = (IDaoHandler<AtomicMessage>)daoHandler;
		
	}

	public int getContactIdAndEptEndHashToMessageIdMappingId()
	{
		return _contactIdAndEptEndHashToMessageIdMappingId;
	}

	/**
	 * Links the mapping row that setFrom and setEptEndHash look up, so it must be set before they
	 * can update the mapping.
	 */
	public void setContactIdAndEptEndHashToMessageIdMappingId(int clientIdAndEptEndHashToMessageIdMappingId)
	{
		_contactIdAndEptEndHashToMessageIdMappingId = clientIdAndEptEndHashToMessageIdMappingId;
		_daoHandler.update(this, CONTACT_ID_AND_EPT_END_HASH_TO_MESSAGE_ID_MAPPING_ID_FIELD_NAME, _contactIdAndEptEndHashToMessageIdMappingId);	
	}

	@Override
	public IImageToSourceMapping getImageToSourceMapping()
	{
		// Rebuilt from the sorted mappings on every call, not cached.
		return new ImageToSourceMapping(getSortedAtomicMessageToEmailMapping());
	}

	@Override
	public Boolean hasEmbeddedImages()
	{
		// Maps the tri-state byte to null, false or true. Any other stored value is logged and
		// treated as unknown (null).
		switch (_hasEmbeddedImages)
		{
		case -1:
			return null;
		case 0:
			return false;
		case 1:
			return true;
		}
		_log.error("Invalid hasEmbeddedImages value="+_hasEmbeddedImages+" ignoring value");
		return null;
	}
}
