/*
 * Acts as the engine's database gateway. It creates, loads, links and deletes data model elements,
 * such as emails, atomic messages, contacts, conversations, additions and string mappings, through
 * the ORMLite DAOs and handlers held in a DaoSet; batch loads by id go through a DbProxyListGetter
 * that calls back into this proxy. Most elements that are created or loaded pass through
 * registerElement, which gives them a DAO handler, hands this proxy to elements that accept it
 * and, while reference keeping is on, pins them in a set until release. New elements are built in
 * memory, passed to createElement so the DAO gives them an id, and only then linked to child rows
 * by that id, so the order of steps inside each factory matters. Contact lookups try client id,
 * then email address, then name, and the lookup variants fill in missing fields on the contact
 * they find. Deletion first collects every dependent row of an email, conversation or atomic
 * message into a set and then deletes each one.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IAtomicMessageHtmlData;
import com.valvoza.commons.dataModel.IAtomicMessageMetadata;
import com.valvoza.commons.dataModel.IAtomicMessageToEmailMapping;
import com.valvoza.commons.dataModel.IClientIdToContactIdMapping;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IContactIdAndEptEndHashToAtomicMessageMapping;
import com.valvoza.commons.dataModel.IContactToContactNameMapping;
import com.valvoza.commons.dataModel.IContactToEmailAddressMapping;
import com.valvoza.commons.dataModel.IContentObject;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IConversationStructure;
import com.valvoza.commons.dataModel.IConversationToSubjectMapping;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.dataModel.IDataModelToStringMappingElement;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IEmailMetadata;
import com.valvoza.commons.dataModel.IEmailSuffixContext;
import com.valvoza.commons.dataModel.IExternalObject;
import com.valvoza.commons.dataModel.IIntext;
import com.valvoza.commons.dataModel.IParsingDataContentDBWrapper;
import com.valvoza.commons.dataModel.IPrefix;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.interfaces.IDigestionContext;
import com.valvoza.commons.interfaces.IEmailSubjectUtil;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.utils.AdditionCertaintyLevel;
import com.valvoza.commons.utils.AdditionType;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.ContentObjectData;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.DataModelUtil;
import com.valvoza.commons.utils.ExternalObjectData;
import com.valvoza.commons.utils.ExternalObjectType;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.PCEEmailData;
import com.valvoza.commons.utils.StringFieldMatchType;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollectionUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.db.utils.CleanString;
import com.valvoza.db.utils.ConversationByLastEmailTimeComparator;
import com.valvoza.db.utils.DBDataUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Implements IInternalDBProxy over a single DaoSet. Per-instance state is the digestion context,
 * the reference-keeping flag and the pinned element set, so one instance carries the state of
 * whichever digestion is using it. Static helpers at the end manage EngineUser rows through a DAO
 * or handler passed in, and they do not touch that state.
 */
public class InternalDBProxy implements IInternalDBProxy {
	private static final Logger log = Logger.getLogger(InternalDBProxy.class);
	private static final Logger userDataLog = Logger.getLogger("userdata." + log.getName());
	private static final Logger performanceLog = Logger.getLogger("performance." + log.getName());
	private static final Logger structureInfoLog = Logger.getLogger("structureInfo." + log.getName());
	private static final Logger structurePrivateLog = Logger.getLogger("structurePrivate." + log.getName());
	/**
	 * Lower-cased once here so that the lookup by address and the address stored on first creation
	 * are in the same form.
	 */
	private static final String globalEmailSuffixAddress  = "GLOBAL_EMAIL_SUFFIXES@CONTACT_EMAIL_ADDRESS.COM".toLowerCase();
	/**
	 * Carries only an address, with no name and no client id. isValidContactData accepts that
	 * because the address is not blank, so getGlobalEmailSuffixContact can create the shared
	 * contact on its first call.
	 */
	private static final ContactData globalEmailSuffixContactData = new ContactData(null, globalEmailSuffixAddress, null);
	/**
	 * Stays null until setDigestionContext is called. getParsingDataWrapper and
	 * getEmailSubjectUtil check it for null; the multi-result branch of getEmailsByMessageId uses
	 * it directly.
	 */
	private IDigestionContext digestionContext;
	/**
	 * References to data model elements that are kept while processing an email, so that the same in-memory objects are used.
	 */
	private final HashSet<IDataModelElement> dataModelReferences = new HashSet<>(100);
	/**
	 * False by default, so nothing is pinned until setShouldKeepDataModelReferences(true) is
	 * called.
	 */
	private boolean shouldKeepDataModelReferences = false;
	/**
	 * Source of every DAO, DAO handler, the connection source used for transactions, and the
	 * commit, clear and cache-flush operations.
	 */
	private final DaoSet daoSet;
	/**
	 * Used for every batch load by a list of ids. The constructor gives it a back-reference to
	 * this proxy.
	 */
	private final DbProxyListGetter listGetter;
	
	/**
	 * The list getter is wired to this proxy before the DaoSet field is assigned. It only needs
	 * the proxy reference at this point; its loads run later through the public methods.
	 */
	public InternalDBProxy(DaoSet daoSet) {
        super();
        this.listGetter = new DbProxyListGetter();
        this.listGetter.setDbGetter(this);
        this.daoSet = daoSet;
    }
	
	
	@Override
	public void save() {
	}

	/**
	 * Central hook for every element this proxy hands out or creates. A null element is ignored,
	 * so callers can pass query results straight in. Several factories call it twice on the same
	 * object, once on the bare instance and again after createElement. Pinned elements go into a
	 * HashSet, so an element already present is not added again according to its equals method.
	 */
	private void registerElement(IDataModelElement element){
		if(element == null) { return; }
		if (element instanceof IPceDBProxyUser) {
			((IPceDBProxyUser)element).setDBProxy(this);
		}
		// Attaches the DAO handler before the element is used, which createElement and the
		// element's own lazy loads go through.
		daoSet.setDaoHandler(element);
		if(shouldKeepDataModelReferences){
			LogMF.trace(log, "Adding element to cache references. Element id is [{0}]", element.getId());
			this.dataModelReferences.add(element);
		}
	}
	
	/**
	 * Registers each element in list order. An empty list returns at once.
	 */
	private void registerElements(List<? extends IDataModelElement> elements){
		if(ListUtil.isEmpty(elements)){ return; }
		for (IDataModelElement element : elements) {
			registerElement(element);
		}
	}
	
	@Override
	public void markAtomicMessageAsDuplicate(IAtomicMessage duplicated, IAtomicMessage duplicator) {
	}
	@Override
	public IDigestionContext getDigestionContext() {
		return digestionContext;
	}
	@Override
	public void setDigestionContext(IDigestionContext digestionContext) {
		this.digestionContext = digestionContext;
	}
	
	/**
	 * The timer covers only creation of the email, its metadata, its external objects and its
	 * primary message. It is stopped before registration.
	 */
	@Override
	public IEmail newEmail(PCEEmailData emailData){
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DBProxy: newEmail");
		IEmail res = createEmail(emailData);
		perfUtil.stop();
		registerElement(res);
		return res;
	}

	/**
	 * buildEmail handles null and failed data. A primary atomic message is added only when data
	 * exist and are not marked failed; createPrimaryMessage then checks the email's own
	 * failed-parsing flag as well.
	 */
	private IEmail createEmail(PCEEmailData emailData) {
		log.debug("Generating new email by recieved email Data.");
		Email ret = buildEmail(emailData);
		if(emailData != null && !emailData.failed) {
			createPrimaryMessage(emailData, ret);
		}
		return ret;
	}
	
	/**
	 * The email is built from null data, so it is marked as not received and completely digested,
	 * and that branch of buildEmail never calls createElement. Only the subject and conversation
	 * are copied from the source email; messages, metadata and ids are not.
	 */
	@Override
	public IEmail newEmptyEmailClone(IEmail email){
		log.debug("Generating new clone of email object.");
		Email ret = buildEmail((PCEEmailData)null);
		ret.setSubject(email.getSubject());
		ret.setConversation(email.getConversation());
		registerElement(ret);
		return ret;
	}

	/**
	 * Builds the first message of a received email. It is inserted at position zero of the email's
	 * message ids because newAtomicMessage(email) passes no predecessor. Each recipient list is
	 * resolved to stored contacts, and the raw ContactData is kept next to the resolved contacts.
	 */
	private void createPrimaryMessage(PCEEmailData emailData, Email email) {
		// This covers emails whose data were not flagged failed but whose email object still
		// reports failed parsing. In that case no message rows are created at all.
		if(email.hasFailedParsing()) {
			LogMF.debug(log, "Email [{0}] has encountered an error while pre-processing. a primary message should not be created for it.", email.getId());
			return;
		}
		if(log.isTraceEnabled()) { log.trace(String.format("Creating primary message for email %s", email.getId())); }
		IAtomicMessage message = newAtomicMessage(email);
		log.debug("Created new (primary) atomic message. Setting data on it.");
		message.setEpt(emailData.ept);
		message.setHtml(emailData.html);
		// Returns null for null or invalid contact data. The sender and its raw data are then left
		// unset on the message instead of being set to null.
		IContact from = getOrCreateContactByContactData(emailData.from);
		if(from != null) {
			message.setFrom(from);
			message.setFromContactData(emailData.from);
		}
		IContact via = getOrCreateContactByContactData(emailData.via);
		if(via != null) {
			message.setVia(via);
			message.setViaContactData(emailData.via);
		}
		// emailData.to, cc and bcc must be non-null lists, because
		// getOrCreateContactsByContactDatas reads their size. Entries that cannot be resolved are
		// dropped, so a resolved list can be shorter than its raw list.
		message.setTo(getOrCreateContactsByContactDatas(emailData.to));
		message.setToContactDatas(emailData.to);
		message.setCc(getOrCreateContactsByContactDatas(emailData.cc));
		message.setCcContactDatas(emailData.cc);
		message.setBcc(getOrCreateContactsByContactDatas(emailData.bcc));
		message.setBccContactDatas(emailData.bcc);
		
		message.setReceivedTime(emailData.receivedTime);
		message.setReceivedTimestamp(emailData.receivedTimestamp);
		message.setSubject(emailData.subject);
		// Statistics are collected only after all fields are set, so they see the complete
		// message.
		StatisticsCollectionUtil.collectStatisticsOnNewMessage(message);
		log.trace("Finished updating data on atomic message.");
	}
	
	/**
	 * Follows one of three paths. Null data give an in-memory email that is not received, counts
	 * as completely digested and gets no row or id. Failed data give a stored email with only a
	 * corrected status. Normal data fill every field, create the external objects first so that
	 * their ids can be stored, create the email row, and then build metadata linked to the new
	 * email id.
	 */
	private Email buildEmail(PCEEmailData eMailData) {
		Email ret = new Email();
		// Registered before any setter runs, so the new object already has its DAO handler and
		// proxy when setEmailData is called.
		registerElement(ret);
		ret.setEmailData(eMailData);
	
		if(eMailData == null) {
			ret._isRecievedEmail = false;
			ret._isCompletelyDigested = true;
		}
		else
		{
			ret._digestionStatus = eMailData.digestionStatus;

			if(eMailData.failed)
			{
				// For example, failed data with status OK are stored as UNKNOWN_ERROR, while
				// failed data that already carry a non-OK status keep that status unchanged.
				if(eMailData.digestionStatus == ExternalResultsStatus.OK){  
					// a failed email must not keep an OK status
					ret._digestionStatus = ExternalResultsStatus.UNKNOWN_ERROR;
				}
				else{
					ret._digestionStatus = eMailData.digestionStatus;
				}

				// createElement returns the same instance, now with its id. Registering it again
				// ensures the persisted instance is the one pinned.
				ret = createElement(ret);
				registerElement(ret);

			}
			else
			{
				ret._digestionStatus = eMailData.digestionStatus;
				ret._isRecievedEmail = true;
				ret._isCompletelyDigested = false;
				// defaultString turns null into an empty string, so these fields are stored as
				// empty strings rather than null.
				ret._clientConversationID = StringUtils.defaultString(eMailData.clientConversationId);
				ret._clientThreadID = StringUtils.defaultString(eMailData.clientThreadId);
				// Each external object is created and persisted by newExternalObject before the
				// email exists, and the email keeps only their ids.
				List<IExternalObject> embeddedObjects = createExternalObjects(eMailData.embeddedObjects);
				ret._embeddedObjects = DataModelUtil.toIdsList(embeddedObjects);
				List<IExternalObject> nonEmbeddedObjects = createExternalObjects(eMailData.nonEmbeddedObjects);
				ret._ept = eMailData.ept;
				ret._headerFields = "";
				ret._nonEmbeddedObjects = DataModelUtil.toIdsList(nonEmbeddedObjects);
				// Derived from the id list instead of the input array, so it reflects only the
				// objects that were actually created.
				ret._hasNonEmbeddedObjects = !ListUtil.isEmpty(ret._nonEmbeddedObjects);
				// The stored subject is sanitized for the database. The CleanString is built from
				// the raw subject as received.
				ret._subject = sanitizeString(eMailData.subject);
				ret._cleanSubject = new CleanString(eMailData.subject);
				ret._receivedTime = StringUtils.defaultString(eMailData.receivedTime);


				// The email id is assigned here, and buildEmailMetadata needs that id, so the
				// metadata must be built after this call.
				ret = createElement(ret);
				registerElement(ret);

				EmailMetadata emailMetadata = buildEmailMetadata(ret.getId(), eMailData);
				ret.setEmailMetadata(emailMetadata);
			}
		}
		return ret;
	}
	
	/**
	 * Creates the email's metadata row. Missing strings become empty strings before sanitizing,
	 * and the references are attached only once the row exists.
	 */
	private EmailMetadata buildEmailMetadata(int emailId, PCEEmailData eMailData) {
		EmailMetadata ret = new EmailMetadata();
		registerElement(ret);
		ret._emailId = emailId;
		ret._inReplyTo = sanitizeString(StringUtils.defaultString(eMailData.inReplyTo));
		ret._messageId = sanitizeString(StringUtils.defaultString(eMailData.messageId));
		ret._isMessageIdCertain = eMailData.isMessageIdCertain;
		if(eMailData.threadIndex == null){
			// This writes back into the caller's PCEEmailData, so later readers of
			// emailData.threadIndex see an empty string instead of null.
			eMailData.threadIndex = "";
		}
		ret._threadIndex = eMailData.threadIndex;
		ret._threadTopic = StringUtils.defaultString(eMailData.threadTopic);

		EmailMetadata databaseConnectedObject = createElement(ret); // so the ID will be set
		registerElement(databaseConnectedObject);
		databaseConnectedObject.setReferences(sanitizeStrings(eMailData.references));
		return databaseConnectedObject;
	}
	
	/**
	 * Returns an immutable empty list for empty input. Otherwise it returns a new list of the same
	 * size and order with each entry passed through sanitizeString.
	 */
	private List<String> sanitizeStrings(List<String> list) {
		if(ListUtil.isEmpty(list)) { return Collections.emptyList(); }
		List<String> sanitizedList = new ArrayList<>();
		for (String string : list) {
			sanitizedList.add(sanitizeString(string));
		}
		return sanitizedList;
	}
	

	
	
	/**
	 * queryById returns null for an id of zero or less and on SQL errors, and registerElement
	 * ignores null, so callers must handle a null email.
	 */
	@Override
	public IEmail getEmail(int id) {
		IEmail email = queryById(daoSet.emailDao, id);
		registerElement(email);
		return email;
	}
	
	/**
	 * Adds a message as the email's first message. The inner overload registers it too; the timer
	 * measures creation only.
	 */
	@Override
	public IAtomicMessage newAtomicMessage(IEmail firstAppearsInEmail) {
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DBProxy: newAtomicMessage");
		IAtomicMessage res = newAtomicMessage(firstAppearsInEmail, null);
		perfUtil.stop();
		registerElement(res);
		return res;
	}
	
	@Override
	public IAtomicMessage newAtomicMessage(IEmail firstAppearsInEmail, IAtomicMessage predecessorInThisEmail) throws IllegalArgumentException {
		IAtomicMessage res = createAtomicMessage(firstAppearsInEmail, predecessorInThisEmail);
		registerElement(res);
		return res;
	}

	/**
	 * Chooses the insertion slot first, so an unknown predecessor throws before any row is
	 * created. Then it creates the message and its four companion rows, metadata, parsing data
	 * wrapper, HTML data wrapper and contact/ept hash mapping, each linked by id. It inserts the
	 * id into the email's list, adds it to the email's conversation if there is one, reloads the
	 * email's message objects in the new order and persists both. firstAppearsInEmail must be an
	 * Email and its conversation, if set, a Conversation, because both are cast.
	 */
	private IAtomicMessage createAtomicMessage(IEmail firstAppearsInEmail, IAtomicMessage predecessorInThisEmail) {
		Email emailConcrete = (Email) firstAppearsInEmail;
		// This list is changed in place below and then used to reload the email's message objects,
		// so it defines the final message order.
		List<Integer> currentAMsInEmailIds = emailConcrete.getMessageIds();
		int insertAt;
		if(predecessorInThisEmail == null) {
			log.debug("newAtomicMessage: predecessorInThisEmail is null, will add the new AM as primary.");
			insertAt = 0;
		}
		else {
			int predecessorInThisEmailId = predecessorInThisEmail.getId();
			LogMF.debug(log, "newAtomicMessage: predecessorInThisEmail != null, will find its index (currently, there are {0} AMs in the email)", currentAMsInEmailIds.size());
			int index = currentAMsInEmailIds.indexOf(predecessorInThisEmailId);
			// For example, with email message ids [10, 11, 12] and predecessor 11, index is 1, so
			// insertAt is 2 and the list becomes [10, 11, new, 12]. With no predecessor the list
			// becomes [new, 10, 11, 12]. A predecessor that is not in the list gives index -1 and
			// the check below throws.
			insertAt = index + 1;
			if(index == -1) {
				throw new IllegalArgumentException("newAtomicMessage: supplied predecessorInThisEmail " + predecessorInThisEmail + 
						" does not appear in email" + firstAppearsInEmail);
			}
		}
		// The message row is created before its companions because each companion needs the
		// message id.
		AtomicMessage ret = createElement(new AtomicMessage());
		registerElement(ret);

		int atomicMessageId = ret.getId();
		// Update meta data.
		AtomicMessageMetaData atomicMessageMetadata = createAtomicMessageMetaData(atomicMessageId);
		ret.setAtomicMessageMetadata(atomicMessageMetadata);

		// Update Parsing data wrapper.
		ParsingDataContentDBWrapper dbWrapper = createParsingDataWrapper();
		ret.setParsingDataWrapper(dbWrapper);

		//Update html data wrapper.
		AtomicMessageHtmlDataWrapper atomicMessageHtmlDataWrapper = createHtmlDataWrapper();
		ret.setHtmlDataWrapper(atomicMessageHtmlDataWrapper);

		//Create contact & eptHash Mapping
		ContactIdAndEptEndHashToAtomicMessageMapping  contactIdAndEptEndHashToMessageIdMapping = createContactIdAndEptEndHashMapping(ret.getId());
		// The link is kept in both directions: the message stores the mapping's id and the mapping
		// stores the message id.
		ret.setContactIdAndEptEndHashToMessageIdMappingId(contactIdAndEptEndHashToMessageIdMapping.getId());
		contactIdAndEptEndHashToMessageIdMapping.setAtomicMessageId(atomicMessageId);
		
		// New messages start as not valid for suffix learning.
		ret.setValidForSuffixLearning(false);
		
		// The message is inserted only after all rows exist, so the email's list never holds an id
		// without a row.
		currentAMsInEmailIds.add(insertAt, atomicMessageId);
		IConversation conv = firstAppearsInEmail.getConversation();
		if(conv != null){
			Conversation convConcrete = (Conversation)conv;
			List<Integer> msgsInConv = convConcrete.getMessageIds();
			
			LogMF.debug(log, "#msgs in conv (when creating new message with id {0}): {1}", ret.getId(), msgsInConv.size());

			// add the new message to the conversation
			if(!msgsInConv.contains(atomicMessageId)){
				msgsInConv.add(atomicMessageId);
				ret.setConversation(conv);
			}
			
			//persist changes
			updateEntity(convConcrete, daoSet.conversationDao);
		}

		// update the email collection
		emailConcrete.setMessages(getAtomicMessages(currentAMsInEmailIds));

		ret.setFirstEmailDigestedWithMessage(firstAppearsInEmail);

		ret.setEmailContainingActualContent(firstAppearsInEmail);
		ret.setEmailContainingActualContent(firstAppearsInEmail);
		// Only a primary message takes over the email's non-embedded-objects flag; any other
		// message gets false.
		ret.setHasNonEmbeddedObjects(ret.isPrimary() && firstAppearsInEmail.hasNonEmbeddedObjects());

		// Persists the email after its id list and messages were updated above.
		updateEntity(emailConcrete, daoSet.emailDao);
		return ret;
	}

	private ContactIdAndEptEndHashToAtomicMessageMapping createContactIdAndEptEndHashMapping(int atomicMessageId) {
		ContactIdAndEptEndHashToAtomicMessageMapping ret = createElement(new ContactIdAndEptEndHashToAtomicMessageMapping(atomicMessageId));
		registerElement(ret);
		return ret;
	}
	
	/**
	 * Created empty. newContact then links it to the contact by id in both directions.
	 */
	private ClientIdToContactIdMapping createClientIdToContactIdMapping() {
		ClientIdToContactIdMapping ret = createElement(new ClientIdToContactIdMapping());
		registerElement(ret);
		return ret;
	}

	/**
	 * Created empty. newContact stores its id on the contact and sets the contact on it.
	 */
	private ContactToEmailAddressMapping createContactToEmailAddressMapping() {
		ContactToEmailAddressMapping ret = createElement(new ContactToEmailAddressMapping());
		registerElement(ret);
		return ret;
	}

	@Override
	public IAtomicMessage getAtomicMessage(int atomicMessageID) {
		IAtomicMessage am = queryById(daoSet.atomicMessageDao, atomicMessageID);
		registerElement(am);
		return am;
	}

	/**
	 * Suffixes and prefixes are both stored as Addition rows, so getSuffix and getPrefix both load
	 * through this method.
	 */
	private Addition getAddition(int id) {
		Addition addition = queryById(daoSet.additionDao, id);
		registerElement(addition);
		return addition;
	}

	/**
	 * Creates a SUFFIX addition tied to the given contact, then appends it to the contact's suffix
	 * list and sets the list back. contact must not be null, because its suffix list is read.
	 */
	@Override
	public ISuffix newSuffix(IContact contact) {
		
		Addition ret = new Addition(AdditionType.SUFFIX, Arrays.asList(contact));
		registerElement(ret);
		
		// The id is needed before the suffix is added to the contact's list.
		Addition databaseConnectedObject = createElement(ret); // so the ID will be set
		registerElement(databaseConnectedObject);
		List<ISuffix> contactSuffixes = contact.getSuffixes();
		contactSuffixes.add(databaseConnectedObject);
		contact.setSuffixes(contactSuffixes);

		return databaseConnectedObject;
	}

	/**
	 * Finds the shared contact by its fixed address through getOrCreateContactByContactData; the
	 * first call creates it and later calls find the same contact.
	 */
	@Override
	public IContact getGlobalEmailSuffixContact() {
		IContact contact = getOrCreateContactByContactData(globalEmailSuffixContactData);
		registerElement(contact);
		return contact;
	}
	
	@Override
	public ISuffix getSuffix(int id) {
		ISuffix suffix = getAddition(id);
		registerElement(suffix);
		return suffix;
	}

	@Override
	public IPrefix newPrefix(IContact contact) {
		Addition ret = new Addition(AdditionType.PREFIX, null);
		registerElement(ret);
		Addition databaseConnectedObject = createElement(ret); // so the ID will be set
		registerElement(databaseConnectedObject);
		return databaseConnectedObject;		
	}

	@Override
	public IPrefix getPrefix(int id) {
		IPrefix prefix = getAddition(id);
		registerElement(prefix);
		return prefix;
	}

	/**
	 * The current generation is stamped before the row is created, so the stored row already
	 * carries it. With no engine state row the generation is -1.
	 */
	@Override
	public IConversation newConversation() {
		Conversation ret = new Conversation();
		registerElement(ret);
		ret.setLastChangeGeneration(getCurrentGeneration());
		Conversation databaseConnectedObject = createElement(ret);
		registerElement(databaseConnectedObject);
		return databaseConnectedObject;
	}

	@Override
	public IConversation getConversation(int id) {
		IConversation conversation = queryById(daoSet.conversationDao, id);
		registerElement(conversation);
		return conversation;
	}

	private ParsingDataContentDBWrapper createParsingDataWrapper() {
		ParsingDataContentDBWrapper ret = createElement(new ParsingDataContentDBWrapper());
		registerElement(ret);
		return ret;
	}

	private AtomicMessageHtmlDataWrapper createHtmlDataWrapper() {
		AtomicMessageHtmlDataWrapper ret = createElement(new AtomicMessageHtmlDataWrapper());
		registerElement(ret);
		return ret;
	}

	/**
	 * The message id is set on the bare instance before creation, so the metadata row is stored
	 * already linked to its message.
	 */
	private AtomicMessageMetaData createAtomicMessageMetaData(int atomicMessageId) {
		AtomicMessageMetaData ret = new AtomicMessageMetaData();
		registerElement(ret);
		ret.setAtomicMessageId(atomicMessageId);
		AtomicMessageMetaData databaseConnectedObject = createElement(ret); // so the ID will be set
		registerElement(databaseConnectedObject);
		return databaseConnectedObject;
	}

	/**
	 * get an existing mapping object or create one if does not exist
	 * @param atomicMessageId
	 * @param email
	 * @return
	 */
	private IAtomicMessageToEmailMapping getOrCreateAtomicMessageToEmailMapping(int atomicMessageId, IEmail email) {
		IAtomicMessageToEmailMapping atomicMessageToEmailMapping = findAtomicMessageToEmailMapping(atomicMessageId, email.getId());
		if(atomicMessageToEmailMapping != null) { return atomicMessageToEmailMapping; }
		
		AtomicMessageToEmailMapping databaseConnectedObject = createElement(new AtomicMessageToEmailMapping(atomicMessageId, email));
		registerElement(databaseConnectedObject);
		return databaseConnectedObject;
	}

	@Override
	public IAtomicMessageToEmailMapping getAtomicMessageToEmailMapping(int atomicMessageId, IEmail email) {
		return findAtomicMessageToEmailMapping(atomicMessageId, email.getId());
	}
	
	/**
	 * Matches rows on both the message id and the email id. When several rows match, a warning is
	 * logged and the first is used. A SQL error is logged and returns null, so callers cannot tell
	 * a failure from a missing mapping.
	 */
	private IAtomicMessageToEmailMapping findAtomicMessageToEmailMapping(Integer atomicMessageId, Integer emailId){
		Map<String, Object> fieldValues = new HashMap<>();
		fieldValues.put("_atomicMessageId", atomicMessageId);
		fieldValues.put("_emailId", emailId);
		try {
			List<AtomicMessageToEmailMapping> res = daoSet.atomicMessageToEmailMappingDao.queryForFieldValuesArgs(fieldValues);
			if(ListUtil.isEmpty(res)) { return null; }
			if(res.size() > 1) {
				LogMF.warn(log, "More than one mapping exists between message {0} and email {1}.", atomicMessageId, emailId);
			}
			return res.get(0);
		}
		catch (SQLException exception) {
			log.error("caught exception: ", exception);
			return null;
		}
	}

	/**
	 * After each load, the digestion context's stopIfNeeded is called when a context is set. Any
	 * effect it has happens inside this call, after the wrapper has been loaded and registered.
	 */
	@Override
	public IParsingDataContentDBWrapper getParsingDataWrapper(int id) {
		IParsingDataContentDBWrapper ret = queryById(daoSet.parsingDataContentDBWrapperDao, id);
		registerElement(ret);
		IDigestionContext digestionContext = getDigestionContext();
		if(digestionContext != null)
		{
			digestionContext.stopIfNeeded();
		}
		return ret;
	}

	@Override
	public IEmailSuffixContext newEmailSuffixContext() {
		EmailSuffixContext ret = createElement(new EmailSuffixContext());
		registerElement(ret);
		return ret;
	}

	@Override
	public IEmailSuffixContext getEmailSuffixContext(int id) {
		IEmailSuffixContext suffixContext = queryById(daoSet.emailSuffixContextDao, id);
		registerElement(suffixContext);
		return suffixContext;
	}

	/**
	 * Only the name is sanitized. The client id and content id are stored exactly as given, and
	 * the id is assigned by createElement.
	 */
	@Override
	public IExternalObject newExternalObject(String clientId, String name, String contentId, ExternalObjectType objectType) {
		ExternalObject ret = new ExternalObject();
		registerElement(ret);
		ret.setObjectType(objectType);
		ret.setClientId(clientId);
		ret.setName(sanitizeString(name));
		ret.setContentId(contentId);
		ExternalObject databaseConnectedObject = createElement(ret); // so the ID will be set
		registerElement(databaseConnectedObject);
		return databaseConnectedObject;
	}

	@Override
	public IExternalObject getExternalObject(int id) {
		IExternalObject externalObject = queryById(daoSet.externalObjectDao, id);
		registerElement(externalObject);
		return externalObject;
	}

	@Override
	public IIntext newIntext() {
		Intext ret = createElement(new Intext());
		registerElement(ret);
		return ret;
	}

	@Override
	public IIntext getIntext(int id) {
		IIntext intext = queryById(daoSet.intextDao, id);
		registerElement(intext);
		return intext;
	}

	/**
	 * Returns null for null data or data that fail isValidContactData after trimming. The contact
	 * row is created first so its id can be linked to two new mapping rows, client-id-to-contact
	 * and contact-to-address, each pointing both ways. Only a non-blank address is set, and it is
	 * sanitized; the client id becomes an empty string when null; a non-blank name becomes a
	 * one-entry name list.
	 */
	@Override
	public IContact newContact(ContactData contactData) {
        if(contactData == null){ return null;}
        ContactData data = trimContactData(contactData);
        if (!isValidContactData(data)) {
            userDataLog.error("newContact: Contact data supplied is illegal: " + data);
            return null;
        }
		Contact ret = createElement(new Contact());
		registerElement(ret);
		ClientIdToContactIdMapping clientIdToContactIdMapping = createClientIdToContactIdMapping(); 
		ret.setClientIdToContactIdMappingId(clientIdToContactIdMapping.getId());
		clientIdToContactIdMapping.setContactId(ret.getId());
		ContactToEmailAddressMapping contactToEmailAddressMapping = createContactToEmailAddressMapping();
		ret.setEmailAddressMappingId(contactToEmailAddressMapping.getId());
		contactToEmailAddressMapping.setContact(ret);
		if(!StringUtils.isBlank(data.getEmailAddress())) {
			ret.setEmailAddress(sanitizeString(data.getEmailAddress())); 
		}
		ret.setClientId(StringUtils.defaultString(data.getClientId()));
		if(!StringUtils.isBlank(data.getName())){
			ret.setNames(Arrays.asList(data.getName()));
		}
		ret.setShouldHaveSuffixes(true);
		

		LogMF.debug(structurePrivateLog, "Created new contact: [{0}]", ret);
		LogMF.debug(structureInfoLog, "Created new contact with Id: [{0}]", ret.getId());
		registerElement(ret);
		return ret;
	}

	/**
	 * Really just a trim
	 * @param contactData
	 * @return
	 */
	private ContactData trimContactData(ContactData contactData) {
		if(contactData == null){ return null; }
		return new ContactData(StringUtils.trim(contactData.getName()), StringUtils.trim(contactData.getEmailAddress()), StringUtils.trim(contactData.getClientId()));
	}
	
	/**
	 * Checks that the contact data carries enough information to create a contact. <br/>
	 * Data without any information, or with only a client id, is not valid. <br/>
	 * @param contactData
	 * @return
	 */
	private boolean isValidContactData(ContactData contactData){
		if(contactData == null) { return false; }
		if(StringUtils.isBlank(contactData.getEmailAddress())){
			if(StringUtils.isBlank(contactData.getClientId())) {
				if(StringUtils.isBlank(contactData.getName())) {
					log.error("trying to create a contact record for contact without any information. Not creating.");
				}
				else {
					// just a name... strange, but not yet illegal
					return true;
				}
				return false;
			}
			else // we have at least a client id!
			{ 
				if(StringUtils.isBlank(contactData.getName())) {
					log.error("trying to create a contact record for contact with only client id. Not creating. See private logs for more information.");
					userDataLog.error("trying to create a contact record for contact with only client id [" + contactData.getClientId() +". Not creating.");
					return false;
				}
				else {
					// strange, in fact the client id SHOULD always come together with address
					log.warn("Creating contact with a client id and name but without email address. The contact will be created, but this is not supposed to happen. " +
							"See private log for more information " + contactData);
					userDataLog.warn("Creating contact with a client id and name but without email address. The contact will be created, but this is not supposed to happen. " +
							"Contact Data:" + contactData);
					return true;
				}
			}
		}
		else{
			return true;
		}
	}

	@Override
	public IContact getContact(int id) {
		IContact contact = queryById(daoSet.contactDao, id);
		registerElement(contact);
		return contact;
	}
		
	@Override
	public Collection<IContact> getContactsByContactData(ContactData contactData){
		if(contactData == null){ return Collections.emptyList();}
		
		// don't have client id or address? return all contacts by name
		if(StringUtils.isBlank(contactData.getClientId()) && StringUtils.isBlank(contactData.getEmailAddress()))
		{
			return getContactsByName(contactData.getName());
		}
		
		// A blank client id makes this return null, so the code moves on to the address lookup.
		IContact ret = getContactByClientId(contactData.getClientId());
		
		if(ret!=null)
		{
			// the contact matches only if its address and names do not conflict with the contact data
			if(!StringUtils.isBlank(contactData.getEmailAddress()) && !StringUtils.isEmpty(ret.getEmailAddress()))
			{
				String address = ret.getEmailAddress();
				String sanitizedString = sanitizeString(contactData.getEmailAddress());
				String sanitizedAddress = sanitizeString(address);
				// Both sides are sanitized before a case-insensitive comparison, so only a real
				// difference counts as a conflict.
				if (!sanitizedAddress.equalsIgnoreCase(sanitizedString))
				{
					return Collections.emptyList();	
				}
			}
			if(!StringUtils.isBlank(contactData.getName()) && !ListUtil.isEmpty(ret.getNames()))
			{
				List<String> names = ret.getNames();
				boolean found = containsName(contactData.getName(), names);
				if(!found)
				{
					return Collections.emptyList();	
				}
				
			}
			
			return Collections.singleton(ret);
		}
		
		
		ret = getContactByEmailAddress(contactData.getEmailAddress());
		if(ret == null) { return Collections.emptyList(); }
		// Client ids are compared ignoring case, and only when both are present; a missing id on
		// either side is not a conflict.
		if (!StringUtils.isBlank(contactData.getClientId()) && !StringUtils.isBlank(ret.getClientId()))
		{
			if (!ret.getClientId().equalsIgnoreCase(contactData.getClientId()))
			{
				return Collections.emptyList();	
			}			
		}

		if(!StringUtils.isBlank(contactData.getName()) && !ListUtil.isEmpty(ret.getNames()))
		{
			List<String> names = ret.getNames();
			boolean found = containsName(contactData.getName(), names);
			if(!found)
			{
				return Collections.emptyList();
			}
		}

		return Collections.singleton(ret);					
	}
	
	/**
	 * Both the searched name and each stored name are sanitized and compared ignoring case, and
	 * the loop stops at the first match. For example, "ANN LEE" matches a stored "Ann Lee".
	 */
	private boolean containsName(String string, List<String> stringList) {
		boolean found = false;
		String sanitizedString = sanitizeString(string);
		for (String name : stringList) {
			String sanitizedName = sanitizeString(name);
			if (sanitizedName.equalsIgnoreCase(sanitizedString))
			{
				found = true;
				break;
			}
		}
		return found;
		
	}

	@Override
	public IContact getContactByAddressOrClientId(ContactData contactData) {
		if(contactData == null){ return null;}
		ContactData data = trimContactData(contactData);
		
		// don't have client id or address? query is useless...
		if(StringUtils.isBlank(data.getClientId()) && StringUtils.isBlank(data.getEmailAddress()))
		{
			LogMF.trace(userDataLog, "getContactByAddressOrClientId got contact data without either client id or address. Ignoring. Data is [{0}]" , data);
			return null;
		}
		
		IContact ret = getContactByClientId(data.getClientId());
		if(ret != null){
			updateEmailAddress(ret, data.getEmailAddress());
			addContactName(ret, data.getName());
			LogMF.debug(log, "Got contact for contact client id. Contact is [{0}]", ret.getId());
			registerElement(ret);
			return ret;
		}
		
		ret = getContactByEmailAddress(data.getEmailAddress());
		if(ret != null){
			addContactName(ret, data.getName());
			updateClientId(ret, data.getClientId());
			LogMF.debug(log, "Got contact for contact email address. Contact is [{0}]", ret.getId());
			registerElement(ret);
			return ret;
		}
		
		log.debug("Found no conctacts with received emailAddress \\ client id. Returning null.");
		return null;
	}
	
	@Override
	public IContact getOrCreateContactByContactData(ContactData contactData) {
		if(contactData == null){ 
			log.debug("Could not find or create contact for null contact data.");
			return null;
		}
		ContactData data = trimContactData(contactData);
		IContact ret = getAndUpdateContactByContactData(data);
		if(ret != null) {
			registerElement(ret);
			return ret;
		}
		ret = newContact(data);
		LogMF.trace(userDataLog, "Could not find an existing contact that matches {0}. A new contact has been created: {1}", data != null? data : "null", ret == null? "null" : ret);
		if(ret == null){
			LogMF.warn(userDataLog, "Could not find or create contact for {0}.", (data != null? data : "null"));
		}
		registerElement(ret);
		return ret;
	}
	
	@Override
	public IContact getAndUpdateContactByContactData(ContactData contactData) {
		if(contactData == null){ return null;}
		LogMF.trace(userDataLog, "Getting a contact matching {0}", contactData);
		ContactData data = trimContactData(contactData);
		
		// first, look for a contact with the same address / client id
		IContact ret = getContactByAddressOrClientId(data);
		if(ret != null) { registerElement(ret); return ret; }
	
		List<IContact> contactsByName = getContactsByNameFiltered(data);
		ret = pickBestContact(contactsByName);
		if(ret != null){
			LogMF.trace(log, "Found a matching contact {0}. updating contact info", ret.getId());
			// updateEmailAddress and updateClientId only fill empty fields, so an existing value
			// on the chosen contact is kept.
			updateEmailAddress((Contact)ret, data.getEmailAddress());
			updateClientId((Contact)ret, data.getClientId());
			registerElement(ret);
		}
		return ret;
	}

	/**
	 * Returns the contacts with the given name that do not conflict with the contact data
	 * @param contactData
	 * @return
	 */
	private List<IContact> getContactsByNameFiltered(ContactData contactData) {
		List<IContact> contactsByName = getContactsByName(contactData.getName());
		if(ListUtil.isEmpty(contactsByName)) { return new ArrayList<>(0); }
		ArrayList<IContact> ret = new ArrayList<>(contactsByName.size());
		for (IContact contact : contactsByName) {
			if (!isConflictingContact(contactData, contact)) {
				ret.add(contact);
			}
		}
		registerElements(ret);
		return ret;
	}

	/**
	 * A contact that has a client id conflicts with data whose client id differs, and also with
	 * data that have no client id at all. For example, a contact with client id "c1" and data
	 * without a client id are treated as conflicting. The client-id comparison here is
	 * case-sensitive.
	 */
	private boolean isConflictingContact(ContactData contactData, IContact contact) {
		if(hasConflictingAddress(contactData, contact)) { return true; } 
		if(StringUtils.isEmpty(contact.getClientId())) { return false; } // no client id - no conflict
		if(contact.getClientId().equals(contactData.getClientId())){ return false; } // if this is the same id, no problem
		
		LogMF.trace(userDataLog, "contact {0} does not match contact data {1}, although the name is the same.", contact, contactData);
		return true;
	}

	/**
	 * Only the data address is sanitized; the stored address is compared as stored, ignoring case.
	 * Blank data or an empty stored address never count as a conflict.
	 */
	private boolean hasConflictingAddress(ContactData contactData, IContact contact) {
		String contactDataAddress = sanitizeString(contactData.getEmailAddress());
		String contactAddress = contact.getEmailAddress();
		if(StringUtils.isBlank(contactDataAddress)) { return false; } // bad data doesn't conflict
		if(StringUtils.isEmpty(contactAddress)) { return false; } // recieved data is trustworthy comapred to empty address
		if(contactAddress.equalsIgnoreCase(contactDataAddress)) { return false; } // same addresses are not conflicting
		LogMF.trace(userDataLog, "contact {0} does not match contact data {1}, although the name is the same.", contact, contactData);
		return true;
	}

	/**
	 * Takes the first contact that has an email address, or the first contact if none has one
	 * @param contacts
	 * @return
	 */
	private IContact pickBestContact(List<IContact> contacts){
		if(ListUtil.isEmpty(contacts)) { return null; }
		for (IContact contactCandidate : contacts) {
			String contactAddress = contactCandidate.getEmailAddress();
			if(!StringUtils.isEmpty(contactAddress))  {
				LogMF.trace(log, "Best contact on the list (==the first on with an email address) is {0}", contactCandidate.getId());
				LogMF.trace(userDataLog, "Best contact on the list (==the first on with an email address) is {0}", contactCandidate);
				registerElement(contactCandidate);
				return contactCandidate;
			}
		}
		IContact ret = contacts.get(0);
		LogMF.trace(log, "Couldn't find a contact with an email address. Arbitrarily returning the 1st: {0}", ret.getId());
		registerElement(ret);
		return ret;
	}


	/**
	 * Fills the address only when the contact has none. A different existing address is kept and
	 * the conflict is only logged; two addresses that differ only in case are treated as equal.
	 */
	private void updateEmailAddress(IContact contact, String emailAddress)
	{
		if(StringUtils.isBlank(emailAddress)) { return; } // nothing to do
		String existingAddress = contact.getEmailAddress();
		if(StringUtils.isEmpty(existingAddress)) { 
			contact.setEmailAddress(emailAddress);
			return; 
		}
		if(!existingAddress.equalsIgnoreCase(emailAddress))
		{
			LogMF.warn(userDataLog, "Encountered conflicting email addresses for contact {0}. Original address : {1}. Conflicting address: {2}",contact.getId() ,existingAddress, emailAddress);
			LogMF.warn(log, "Encountered conflicting email addresses for contact {0}. See private log for more info", contact.getId());
		}
	}


	/**
	 * Skips a blank name or one already present under containsName's sanitized, case-insensitive
	 * comparison. Otherwise it appends to the list from getNames and sets that list back. For
	 * example, names ["Ann Lee"] plus "ann lee" leave the list unchanged.
	 */
	private void addContactName(IContact contact, String name)
	{
		if(StringUtils.isBlank(name)) { return; } // nothing to do
		List<String> existingNames = contact.getNames();
		if(containsName(name, existingNames)) { return ; }
		
		LogMF.trace(structurePrivateLog, "updating contact [{0}]. Adding name [{1}]", contact, name);
		existingNames.add(name);
		contact.setNames(existingNames);
	}
	
	/**
	 * Like updateEmailAddress, this fills the client id only when it is blank. A differing
	 * existing id is kept and an error is logged.
	 */
	private void updateClientId(IContact contact, String clientId)
	{
		if(StringUtils.isBlank(clientId)) { return; } // nothing to do
		String existingClientId = contact.getClientId();
		if(!StringUtils.isBlank(existingClientId))
		{
			if(!existingClientId.equalsIgnoreCase(clientId)) {
				log.error("Trying to update contact [" + contact.getId() + "] with existing client id, but the received client id is incompatible! Not updating");
			}
			return;
		}
		
		contact.setClientId(clientId);
	}
	
	
	/**
	 * Looks up the sanitized address in the contact-to-address mapping table and loads the
	 * contacts those rows point to. A null or empty address returns null without a query. Several
	 * matches log an error and return the first loaded contact; a SQL error returns null. A
	 * whitespace-only address is not caught here; callers pass trimmed data.
	 */
	private Contact getContactByEmailAddress(String emailAddress){
		if(emailAddress == null || (emailAddress.isEmpty())) { 
			log.trace("Trying to get contact by empty email address... Returning null");
			return null; 
		}
		LogMF.trace(userDataLog, "Getting contact for email address [{0}]", emailAddress);
		try {
			List<ContactToEmailAddressMapping> contactToEmailMapping = daoSet.contactToEmailAddressDao.queryForEq("_emailAddress", sanitizeString(emailAddress));
			if(ListUtil.isEmpty(contactToEmailMapping)) { return null; }
			
			List<Integer> contactIds = new ArrayList<>();
			for (ContactToEmailAddressMapping mapping : contactToEmailMapping) {
				contactIds.add(mapping.getContactId());
			}
			List<IContact> res = listGetter.getContacts(contactIds);
			if(res.size() > 1) {
				Contact first = (Contact)res.get(0);
				log.error("Found " + res.size() + " contacts with given email address, although there is supposed to be only one! contact ids: " + contactIds
						+ ". Using the first of the found contacts");
				userDataLog.error("Found " + res.size() + " contacts with email address [" + emailAddress +"], although there is supposed to be only one! contact ids: " + contactIds
						+ ". Using the first of the found contacts");
				registerElement(first);
				return first;
			}
			if(res.size() == 0)
			{
				log.trace("Found no conctacts with received emailAddress.");
				return null;
			}
			Contact ret = ((Contact)res.get(0));

			LogMF.trace(log, "Found a single contact with email address. Contact id [{0}]" , ret.getId());
			registerElement(ret);
			return ret;
		} catch (SQLException exception) {
			log.error("Failed getting contact for given email address, returning null.", exception);
			return null;
		}
	}

	/**
	 * The client id is queried exactly as given, without sanitizing, against the
	 * client-id-to-contact mapping table. Several mappings log an error and the first mapping's
	 * contact is used; none or a SQL error return null.
	 */
	private IContact getContactByClientId(String clientId) {
		if(StringUtils.isBlank(clientId)) { 
			log.trace("Trying to get contact by empty clientId... Returning null");
			return null; 
		}
		
		LogMF.trace(userDataLog, "Getting contact for clientId [{0}]", clientId);
		try 
		{
			List<ClientIdToContactIdMapping> res = daoSet.clientIdToContactIdMappingDao.queryForEq("_clientId", clientId);
			registerElements(res);
			if (res.size() > 1) 
			{
				StringBuilder emailIds = new StringBuilder("[");
				for (ClientIdToContactIdMapping curr : res)
				{
					// Each id is preceded by a comma, so two ids 3 and 7 print as "[,3,7]". The
					// string is used only in the log message.
					emailIds.append(",").append(curr.getContactId());
				}
				emailIds.append("]");
				IContact first = res.get(0).getContact();
				log.error("Found " + res.size() + " contacts with client id " + clientId
						+ ", although there is supposed to be only one! ids: " + emailIds
						+ ". Using the first of the found contacts.");
				registerElement(first);
				return first;
			}
			if (res.size() == 0)
			{
				log.debug("Found no contacts with received id. Returning null.");
				return null;
			}
			IContact ret = res.get(0).getContact();
			LogMF.debug(log, "Found a single contact with client id [{0}]. Contact id [{1}]" ,clientId, ret.getId());
			registerElement(ret);
			return ret;
		} catch (SQLException exception) {
			log.error("Failed getting contact for client id " + clientId + ", returning null.", exception);
			return null;
		}
	}

	@Override
	public List<IContact> getOrCreateContactsByContactDatas(List<ContactData> contactDatas) {
		ArrayList<IContact> ret = new ArrayList<>(contactDatas.size());
		for (ContactData contactData : contactDatas) {
			contactData = trimContactData(contactData);
			if(contactData == null || contactData.isEmpty()){ continue; }
			IContact curr = getOrCreateContactByContactData(contactData);
			if(curr != null)
			{
				ret.add(curr);
			}
		}
		registerElements(ret);
		return ret;
	}

	@Override
	public List<IContact> getContactsByName(String name) {
		if(StringUtils.isBlank(name)) {
			log.debug("Trying to get contact by empty name... Returning null");
			return null; 
		}

		LogMF.debug(userDataLog, "Getting contact for name [{0}]", name);
		try {
			name = sanitizeString(name).toLowerCase();
			List<ContactToContactNameMapping> contactToNamesMapping = daoSet.contactToContactNameDao.queryForEq("_searchableContactName", sanitizeString(name));
			if(ListUtil.isEmpty(contactToNamesMapping)) { return null; }
			
			List<Integer> contactIds = new ArrayList<>();
			for (ContactToContactNameMapping mapping : contactToNamesMapping) {
				contactIds.add(mapping.getContactId());
			}
			List<IContact> res = listGetter.getContacts(contactIds);
			registerElements(res);
			return res;
		} catch (SQLException exception) {
			log.error("Failed getting contact for requested name, returning null.",exception);
			userDataLog.error("Failed getting contact for name [" + name + "], returning null.", exception);
			return null;
		}
	}

	
		
	@Override
	public IContentObject getContentObject(ContentObjectData data) {
		switch(data.contentObjectType){
		case ADDITION:
			return getAddition(data.idInTable);
		case EXTERNAL_REFERENCE:
			return getExternalObject(data.idInTable);
		case INTEXT:
			return getIntext(data.idInTable);
		default:
			return null;
		}
	}
	
	@Override
	public IEmail getEmailByThreadIdx(String threadIdx,
			StringFieldMatchType matchType) {
		return null;
	}


	
	/**
	 * Finds the emails whose thread index starts with the given prefix.
	 */
	@Override
	public List<IEmail> getEmailByThreadIdxPrefix(String threadIdx) {
		LogMF.debug(log, "Querying for emails strating with thread index {0}", threadIdx);
		try {
			QueryBuilder<EmailMetadata, Integer> queryBuilder = daoSet.emailMetadataDao.queryBuilder();
			queryBuilder.where().like("_threadIndex", new SelectArg(threadIdx+"%"));
			PreparedQuery<EmailMetadata> preparedQuery = queryBuilder.prepare();
			List<EmailMetadata> ret = daoSet.emailMetadataDao.query(preparedQuery);
			Set<Integer> emailIds = getEmailIds(ret);
			LogMF.debug(log, "Retrieved {0} emails with thread index starting with {1}", emailIds.size(), threadIdx);
			List<IEmail> emails = getEmails(emailIds);
			registerElements(emails);
			return emails;
		} catch (SQLException exception) {
			log.error("Failed running query. Returning null.", exception);
			return null;
		}
	}

	@Override
	public List<IEmail> getEmailsThatIncludeReference(String messageId) {
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DBProxy: getEmailsThatIncludeReference");
		List<IEmail> res = queryEmailsByReference(messageId);
		perfUtil.stop();
		registerElements(res);
		return res;
	}
	
	/**
	 * Exact match on the stored reference string. Mapping rows whose email id is -1 are skipped.
	 * An empty id returns an empty list, while a SQL error returns null.
	 */
	private List<IEmail> queryEmailsByReference(String messageId){
		LogMF.debug(log, "Querying for emails containing reference to message-id {0}", messageId);
		if(StringUtils.isEmpty(messageId)){
			return Collections.emptyList();
		}
		
		List<IEmail> emails;
		try {
			List<EmailToReferenceMapping> emailReferences = daoSet.emailToReferenceMappingDao.queryForEq("_referenceString", messageId);
			Set<Integer> emailIds = new HashSet<>();
			for (EmailToReferenceMapping reference : emailReferences) {
				if(reference.getEmailId() == -1){
					LogMF.warn(log, "Skipping invalid Email ID for Reference:{0}", reference.getReferenceString());
					continue;
				}
				emailIds.add(reference.getEmailId());
			}
			LogMF.debug(log, "Retrieved {0} email ids with references containing {1}", emailIds.size(), messageId);
			emails = getEmails(emailIds);
		} catch (SQLException exception) {
			log.error("Failed running query. Returning null.", exception);
			return null;
		}
		return emails;
	}


	@Override
	public IEmail getEmailByClientId(String id)
	{
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DBProxy: getEmailByClientId");
		IEmail res = findEmailByClientId(id);
		perfUtil.stop();
		registerElement(res);
		return res;
	}
	
	/**
	 * With several mappings for the client id, the email of the first mapping marked completely
	 * digested is returned, or the first mapping's email when none is. With exactly one mapping,
	 * its email is loaded by id. Empty id, no mapping and SQL errors all return null.
	 */
	private IEmail findEmailByClientId(String id) {
		if(id == null || id.isEmpty()) {
			log.debug("Querying for email with empty client id. Returning null");
			return null;
		}
		LogMF.debug(log, "Querying for email with client id [{0}]", id);
		try {
			List<ClientIdToEmailMapping> res = getClientIdToEmailMappings(id);
			if (res.size() > 1)
			{
				StringBuilder emailIds = new StringBuilder("[");
				for (ClientIdToEmailMapping curr : res)
				{
					emailIds.append(",").append(curr.getEmailId());
				}
				emailIds.append("]");
				IEmail first = selectCompletelyDigestedEmail(res);
				log.error("Found " + res.size() + " emails with clientId " + id
						+ ", although there is supposed to be only one! email ids: " + emailIds
						+ ". Using the first of the found emails which was completely digested");
				return first;
			}
			if (res.size() == 0)
			{
				log.debug("Found no emails with received clientId. Returning null.");
				return null;
			}
			ClientIdToEmailMapping emailToClientIdMapping = res.get(0);
			LogMF.debug(log, "Found a single email with clientId. Email id {0}", emailToClientIdMapping.getEmailId());
			emailToClientIdMapping.setDBProxy(this);
			return getEmail(emailToClientIdMapping.getEmailId());
		} catch (SQLException exception) {
			log.error("Failed running query for email by message id. No emails will be returned.",exception);
			return null;
		}
	}

	private List<ClientIdToEmailMapping> getClientIdToEmailMappings(String id) throws SQLException {
		Dao<ClientIdToEmailMapping, Integer> emailToClientIdMappingDao = daoSet.clientIdToEmailMappingDao;
		List<ClientIdToEmailMapping> res = emailToClientIdMappingDao.queryForEq("_clientId", id);
		registerElements(res);
		return res;
	}

	/**
	 * After a logged SQL error this returns an empty list.
	 */
	private List<ConversationToSubjectMapping> getConversationToSubjectMappings(Conversation conversation) {
		Dao<ConversationToSubjectMapping, Integer> conversationToSubjectIdMappingDao = daoSet.conversationToSubjectMappingDao;
		List<ConversationToSubjectMapping> res = Collections.emptyList();
		try {
			res = conversationToSubjectIdMappingDao.queryForEq("_conversationId", conversation.getId());
		} catch (SQLException exception) {
			log.error("caught exception: ", exception);
		}
		registerElements(res);
		return res;
	}

	/**
	 * Walks the mappings in query order, so when several emails are completely digested the
	 * earliest mapping wins.
	 */
	private IEmail selectCompletelyDigestedEmail(List<ClientIdToEmailMapping> res) {
		if(ListUtil.isEmpty(res)) { return null; }
		for (ClientIdToEmailMapping emailToClientIdMapping : res) {
			if(!emailToClientIdMapping.isCompletlyDigested()) { continue; }
			return getEmail(emailToClientIdMapping.getEmailId());
		}
		log.warn("No email was completely digested for this entryId. Returning first");
		return getEmail(res.get(0).getEmailId());
	}

	@Override
	public IEmail getEmailByEmailHash(String emailHash)
	{
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DBProxy: getEmailByEmailHash");
		IEmail res = findEmailByHash(emailHash);
		perfUtil.stop();
		registerElement(res);
		return res;
	}
	
	/**
	 * Exact match on the metadata hash column. Several matches log an error and return the first
	 * row's email; none, an empty hash or a SQL error return null.
	 */
	private IEmail findEmailByHash(String emailHash){
		if(emailHash == null || emailHash.isEmpty()) {
			log.debug("Querying for email with empty emailHash. Returning null");
			return null;
		}
		LogMF.debug(log, "Querying for email with emailHash [{0}]", emailHash);
		try {
			List<EmailMetadata> res = daoSet.emailMetadataDao.queryForEq("_emailHash", emailHash);
			registerElements(res);
			if (res.size() > 1)
			{
				StringBuilder emailIds = new StringBuilder("[");
				for (EmailMetadata curr : res)
				{
					emailIds.append(",").append(curr.getEmailId());
				}
				emailIds.append("]");
				IEmail first = res.get(0).getEmail();
				registerElement(first);
				log.error("Found " + res.size() + " emails with emailHash " + emailHash
						+ ", although there is supposed to be only one! email ids: " + emailIds
						+ ". Using the first of the found emails");
				return first;
			}
			if (res.size() == 0)
			{
				log.debug("Found no emails with received emailHash. Returning null.");
				return null;
			}
			IEmail ret = res.get(0).getEmail();
			LogMF.debug(log, "Found a single email with emailHash. Email id {0}", ret.getId());
			registerElement(ret);
			return ret;
		} catch (SQLException exception) {
			log.error("Failed running query for email by client. No emails will be returned.",exception);
			return null;
		}
	}

	@Override
	public boolean emailWithClientIdExistsAndCompletelyHandled(String id)
	{
		if(StringUtils.isEmpty(id)) {
			log.debug("Checking if email exists by client id that is empty. Returning false.");
			return false;
		}
		
		try
		{
			List<ClientIdToEmailMapping> emailMappingsWithMatchingClientIds = getClientIdToEmailMappingsByClientId(id);
			if(emailMappingsWithMatchingClientIds.size() == 0) {
				LogMF.trace(log, "Email with client id [{0}] does not exist in db.", id);
				return false;
			}
			if(emailMappingsWithMatchingClientIds.size() > 1) {
				LogMF.warn(log, "Found [{0}] emails with client id [{1}] in db, although only one is expected to exist. Will check if one of them is completely digested.", 
						emailMappingsWithMatchingClientIds.size(), id );
			}
			for (ClientIdToEmailMapping matchingMapping : emailMappingsWithMatchingClientIds) {
				if(matchingMapping.isCompletlyDigested()){
					return true;
				}
			}
			return false;
		}
		catch(Exception exception)
		{
			log.error("Failed checking if email with id " + id + " exists: ", exception);
			return false;
		}
	}

	private List<ClientIdToEmailMapping> getClientIdToEmailMappingsByClientId(String id) throws SQLException {
		List<ClientIdToEmailMapping> ret = daoSet.clientIdToEmailMappingDao.queryForEq("_clientId", id);
		registerElements(ret);
		return ret;
	}


	@Override
	public List<IAtomicMessage> getAtomicMessagesBySenderContact(IContact contact) {
		int id = contact.getId();
		LogMF.debug(log, "Querying for atomic messages with contact {0}", id);
		
		try 
		{
			List<ContactIdAndEptEndHashToAtomicMessageMapping> contactIdToAmMapping = daoSet.contactIdAndEptEndHashToAtomicMessageMappingDao.queryForEq("_contactId", id);
			LogMF.debug(log, "got {0} AMs on contact [{1}]", contactIdToAmMapping.size(), id);
			registerElements(contactIdToAmMapping);
			ArrayList<IAtomicMessage> ams = new ArrayList<>(contactIdToAmMapping.size());
			for (ContactIdAndEptEndHashToAtomicMessageMapping mapping : contactIdToAmMapping) {
				IAtomicMessage atomicMessage = mapping.getAtomicMessage();
				if(atomicMessage == null){ continue; }
				ams.add(atomicMessage);
			}
			registerElements(ams);
			return ams;
		} catch (SQLException exception) {
			log.error("Failed running query for atomic message by contact. Returning null.",exception);
			return null;
		}
	}
	
	@Override
	public List<IAtomicMessage> getAtomicMessagesBySenderContactAndEndHashValue(IContact contact, int endHashValue) {
		if(contact == null){ 
			log.warn("No contact passed to getAtomicMessageByContactAndEndHashValue. This should only happen in tests. returning empty list.");
			return Collections.emptyList();
		}
		LogMF.debug(log, "Querying for atomic messages with contact {0} and end hash value: {1}", contact.getId(), endHashValue);
		int id = contact.getId();
		
		StateCounterUtil stats = StatisticsCollector.getStateCounterUtilByName("getAtomicMessagesBySenderAndEndHashValue");
		try {
			int combinedHash = ContactIdAndEptEndHashToAtomicMessageMapping.calculateHashForQuery(id, endHashValue);

			List<ContactIdAndEptEndHashToAtomicMessageMapping> possibleAtomicMessages = 
					daoSet.contactIdAndEptEndHashToAtomicMessageMappingDao.queryForEq("_combinedHashValue", combinedHash);
			registerElements(possibleAtomicMessages);
			if(ListUtil.isEmpty(possibleAtomicMessages)){ return Collections.emptyList(); }
			List<IAtomicMessage> atomicMessages = new ArrayList<>();
			for (ContactIdAndEptEndHashToAtomicMessageMapping contactIdAndEptEndHashToAtomicMessageMapping : possibleAtomicMessages) {
				if(contactIdAndEptEndHashToAtomicMessageMapping.getContactId() != id) { continue; }
				if(contactIdAndEptEndHashToAtomicMessageMapping.getEptEndHashValue() != endHashValue) { continue; }
				IAtomicMessage atomicMessage = contactIdAndEptEndHashToAtomicMessageMapping.getAtomicMessage();
				if(atomicMessage == null) { continue; }
				atomicMessages.add(atomicMessage);
			}
			registerElements(atomicMessages);
			
			LogMF.debug(log, "got {0} AMs on contact [{1}] with end hash value [{2}]", atomicMessages.size(), contact.getId(), endHashValue);
			LogMF.trace(log, "First filter returned {0} AMs. Found {1} AMs.", possibleAtomicMessages.size(), atomicMessages.size()); 
			stats.addToValue("Returned AMS", atomicMessages.size());
			stats.addToValue("Found matches by combined hash", possibleAtomicMessages.size());
			return atomicMessages;
		} catch (Exception exception) {
			log.error("Failed running query for atomic message by contact and end hash. Returning null.",exception);
			return null;
		}		
	}


	@Override
	public List<IEmail> getEmailsByMessageId(String messageId) {
		if(StringUtils.isEmpty(messageId)) {
			log.debug("Querying for email with empty messagId. Returning null");
			return null;
		}
		LogMF.debug(log, "Querying for email with messagId {0}", messageId);
		try 
		{
			List<EmailMetadata> res = daoSet.emailMetadataDao.queryForEq("_messageId", messageId);
			registerElements(res);
			
			if(ListUtil.isEmpty(res))
			{
				log.trace("Found no emails with received messageId. Returning null.");
				return null;
			}

			if(res.size() == 1) {
				EmailMetadata emailMetadata = res.get(0);
				LogMF.trace(log, "Found a single email with messagId. Email id {0}", emailMetadata.getEmailId());
				IEmail ret = emailMetadata.getEmail();
				registerElement(ret);
				return Collections.singletonList(ret);
			} 

			Set<Integer> emailIds = new HashSet<>(res.size());
			for (EmailMetadata emailMetadata : res) {
				emailIds.add(emailMetadata.getEmailId());
			}
			LogMF.debug(log, "Found {0} emails with messagId {1}. Emails {2}", emailIds.size(), messageId, emailIds);
			
			getDigestionContext().markEmailForSpecificInfoRequest("Multiple (different) emails with same message id " + emailIds.toString());
			
			return getEmails(emailIds);
		} catch (SQLException exception) {
			log.error("Failed running query for email by message id. No emails will be returned.",exception);
			return null;
		}
	}
	
	@Override
	public List<IEmail> getEmailsByInReplyTo(String inReplyTo)
	{
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DBProxy: getEmailsByInReplyTo");
		List<IEmail> res = queryEmailsByInReplyTo(inReplyTo);
		perfUtil.stop();
		registerElements(res);
		return res;
	}
	

	/**
	 * Returns null for an empty value, for no match and on SQL error. Matching is exact on the
	 * stored in-reply-to column, and email ids are deduplicated through getEmailIds.
	 */
	private List<IEmail> queryEmailsByInReplyTo(String inReplyTo) {
		if(StringUtils.isEmpty(inReplyTo)) {
			log.debug("Querying for email with empty inReplyTo. Returning null");
			return null;
		}
		LogMF.debug(log, "Querying for email with inReplyTo {0}", inReplyTo);
		try 
		{
			List<EmailMetadata> res = daoSet.emailMetadataDao.queryForEq("_inReplyTo", inReplyTo);
			if (res.size() > 0)
			{
				log.debug("Found " + res.size() + " emails with inReplyTo " + inReplyTo + ".");
				if(log.isTraceEnabled()) {
					StringBuilder emailIds = new StringBuilder("[");
					for (EmailMetadata curr : res)
					{
						emailIds.append(",").append(curr.getEmailId());
					}
					emailIds.append("]");
					log.trace("Email ids found are : " + emailIds + ".");
				}
				Set<Integer> emailIds = getEmailIds(res);
				return getEmails(emailIds);
			}
			if (res.size() == 0)
			{
				log.debug("Found no emails with wanted inReplyTo. Returning null.");
				return null;
			}
		} catch (SQLException exception) {
			log.error("Failed running query for email by inReplyTo. No emails will be returned.",exception);
		}
		return null;
	}
	
	/**
	 * A set, so several metadata rows pointing to one email give that email id once; the order of
	 * ids is not kept.
	 */
	private Set<Integer> getEmailIds(List<EmailMetadata> emailMetadatas) {
		if(ListUtil.isEmpty(emailMetadatas)){ return Collections.emptySet(); }
		Set<Integer> ids = new HashSet<>();
		for (EmailMetadata emailMetadata : emailMetadatas) {
			ids.add(emailMetadata.getEmailId());
		}
		return ids;
	}

	@Override
	public List<IConversation> getConversationsBySubject(String subjectSubString) {
		log.debug("Querying for conversation by subject");
		LogMF.debug(userDataLog, "Querying for conversation with subject {0}", subjectSubString);
		try {
			if(StringUtils.isBlank(subjectSubString)) { return null; }
			
			QueryBuilder<ConversationToSubjectMapping, Integer> queryBuilder = daoSet.conversationToSubjectMappingDao.queryBuilder();
			SelectArg convBySubjectSelectArg = new SelectArg();
			queryBuilder.where().like("_subject", convBySubjectSelectArg); // sql sanitization is good as is.
			PreparedQuery<ConversationToSubjectMapping> preparedQuery = queryBuilder.prepare();

			convBySubjectSelectArg.setValue("%" + subjectSubString + "%");
			List<ConversationToSubjectMapping> conversationToSubjectMapping = daoSet.conversationToSubjectMappingDao.query(preparedQuery);
			
			LogMF.debug(log, "Retrieved {0} conversations with subject compatible to queried subject", conversationToSubjectMapping.size());
			LogMF.debug(userDataLog, "Retrieved {0} conversations with subject compatible to {1}", conversationToSubjectMapping.size(), subjectSubString);
			// now get the  conversation by ids
			List<Integer> conversationIds = new ArrayList<>();
			for (ConversationToSubjectMapping	mapping : conversationToSubjectMapping) {
				conversationIds.add(mapping.getElementId());
			}
			List<IConversation> res = listGetter.getConversationsIfExist(conversationIds);
			registerElements(res);
			return res;
		} catch (SQLException exception) {
			log.error("Failed running query for conversation by subject. No conversations will be returned.",exception);
			return null;
		}
	}

	@Override
	public List<IEmail> getEmails(Collection<Integer> ids) {
		List<IEmail> emails = listGetter.getEmails(ids);
		registerElements(emails);
		return emails;
	}


	@Override
	public IAtomicMessageToEmailMapping getAtomicMessageToEmailMapping(
			Integer id) {
	    AtomicMessageToEmailMapping res = queryById(daoSet.atomicMessageToEmailMappingDao, id);
	    registerElement(res);
	    return res;
	}


	@Override
	public List<IAtomicMessageToEmailMapping> getAtomicMessageToEmailMappingByIds(Collection<Integer> atomicMessagesToEmailMapping) {
		List<IAtomicMessageToEmailMapping> res = listGetter.getAtomicMessageToEmailMapping(atomicMessagesToEmailMapping);
		registerElements(res);
		return res;
	}

	@Override
	public List<IAtomicMessage> getAtomicMessages(List<Integer> ids) {
		List<IAtomicMessage> ams = listGetter.getAtomicMessages(ids);
		registerElements(ams);
		return ams;
	}
	
	@Override
	public List<IAtomicMessage> getAtomicMessagesIfExist(List<Integer> ids) {
		List<IAtomicMessage> ams = listGetter.getAtomicMessagesIfExist(ids);
		registerElements(ams);
		return ams;
	}

	@Override
	public List<ISuffix> getSuffixes(List<Integer> ids) {
		List<ISuffix> suffixes = listGetter.getSuffixes(ids);
		registerElements(suffixes);
		return suffixes;
	}

	@Override
	public List<IPrefix> getPrefixes(List<Integer> ids) {
		List<IPrefix> prefs = listGetter.getPrefixes(ids);
		registerElements(prefs);
		return prefs;
	}

	@Override
	public List<IEmailSuffixContext> getEmailSuffixContexts(List<Integer> ids) {
		List<IEmailSuffixContext> emailSuffixContexts = listGetter.getEmailSuffixContexts(ids);
		registerElements(emailSuffixContexts);
		return emailSuffixContexts;
	}

	@Override
	public List<IExternalObject> getExternalObjects(List<Integer> ids) {
		List<IExternalObject> externalObjects = listGetter.getExternalObjects(ids);
		registerElements(externalObjects);
		return externalObjects;
	}

	@Override
	public List<IIntext> getIntexts(List<Integer> ids) {
		List<IIntext> intexts = listGetter.getIntexts(ids);
		registerElements(intexts);
		return intexts;
	}

	@Override
	public List<IContact> getContacts(List<Integer> ids) {
		List<IContact> contsacts = listGetter.getContacts(ids);
		registerElements(contsacts);
		return contsacts;
	}
	
	@Override
	public List<IContentObject> getContentObjects(List<ContentObjectData> datas) {
		List<IContentObject> contentObjects = listGetter.getContentObjects(datas);
		registerElements(contentObjects);
		return contentObjects;
	}
	
	/**
	 * Ids of zero or below return null without touching the database. ORMLite's queryForId returns
	 * null when no row matches, and SQL errors also return null after logging, so callers see one
	 * null for a bad id, a missing row and a failure.
	 */
	private <T extends IDataModelElement> T queryById(Dao<T, Integer> dao, int id){
		if(id<=0) {return null;} // invalid
		T ret;
		try {
			ret = dao.queryForId(id);
		} catch (SQLException exception) {
			log.error("Caught on exception: ", exception);
			return null;
		}
		
		return ret;
	}

	/**
	 * The handler's create call stores the row and sets the generated id on the same instance,
	 * which is returned so callers can assign and register it. Exceptions from the handler are not
	 * caught here.
	 */
	private <T extends IDataModelElement> T createElement(T obj){
		PerformanceUtil timer = StatisticsCollector.getPerformanceUtilByName("DBProxy: Create");
		IDaoHandler<T> daoSetHandler = daoSet.getDaoHandler(obj);
		daoSetHandler.create(obj); // note that it doesn't return anything, since it sets the update in the table
		timer.stop();
		return obj;
	}
	
	/**
	 * SQL errors are logged and swallowed, so callers continue as if the update had succeeded.
	 */
	private <T> void updateEntity(T t, Dao<T, Integer> dao){
		PerformanceUtil timer = StatisticsCollector.getPerformanceUtilByName("DBProxy: Update");
		try {
			dao.update(t);
		} catch (SQLException exception) {
			log.error("Caught on exception: ", exception);
		}
		timer.stop();
	}
	
	
	private <T extends IDataModelElement> void deleteObject(T obj){
		PerformanceUtil timer = StatisticsCollector.getPerformanceUtilByName("DBProxy: Delete");
		IDaoHandler<T> daoSetHandler = daoSet.getDaoHandler( obj);
		daoSetHandler.delete(obj);
		timer.stop();
	}

	/**
	 * Any exception from the refresh is logged and swallowed, leaving the object as it was in
	 * memory.
	 */
	private <T extends IDataModelElement> void refreshObject(T obj){
		PerformanceUtil timer = StatisticsCollector.getPerformanceUtilByName("DBProxy: Refresh");
		IDaoHandler<T> daoSetHandler = daoSet.getDaoHandler( obj);
		try {
			daoSetHandler.refresh(obj);
		} catch (Exception exception) {
			log.error("Caught on exception: ", exception);
		}
		timer.stop();
	} 

	
	
	
	@Override
	public void addEmailToConversation(IEmail email, IConversation conversation) {
		LogMF.debug(log, "Adding email [{0}] to conversation [{1}]", email.getId(),conversation.getId());
		Conversation convConcrete = (Conversation)conversation;
		List<Integer> emailsInConv = convConcrete.getEmailIds();
		List<Integer> msgsInConv = convConcrete.getMessageIds();
		LogMF.debug(performanceLog, "When adding email [{0}] to conversation [{1}] : # emails in conv: {2}, #msgs in conv: {3}", 
											email.getId(), conversation.getId(), emailsInConv.size(), msgsInConv.size());
		email.setConversation(conversation);
		conversation.setLastChangeGeneration(getCurrentGeneration());
		// The contains check makes a repeated call with the same email leave the id list
		// unchanged.
		if(!emailsInConv.contains(email.getId())) { emailsInConv.add(email.getId()); }
		
		List<IContact> conversationContacts = convConcrete.getConversationContacts();
		if(conversationContacts == null ){ conversationContacts = new ArrayList<>(); }
		boolean conversationContactsChanged = false;
		
		IAtomicMessage lastMessage = null;
		for (IAtomicMessage msg : email.getMessages()) {
			lastMessage = msg;
			
			if(!msgsInConv.contains(msg.getId())){
				msgsInConv.add(msg.getId());
				msg.setConversation(conversation);
				IContact sender = msg.getFrom();
				// The message has already been added at this point; a missing sender only skips
				// the contact step.
				if(sender == null ) { continue; }
				if(!DataModelUtil.containsById(conversationContacts, sender)){
					conversationContacts.add(sender);
					conversationContactsChanged = true;
				}
			}
		}
		
		// Contacts are set back only when something was added, so an unchanged list is not
		// written.
		if(conversationContactsChanged){
			if(log.isDebugEnabled()){
				LogMF.debug(log, "When adding email [{0}] to conversation [{1}]: Setting conversation contacts to {2}.", email.getId(), conversation.getId(), DataModelUtil.toIdsList(conversationContacts));
			}
			convConcrete.setConversationContacts(conversationContacts);
		}
		
		updateLatestEmail(email, conversation);
		// a last message without parents becomes a child of the conversation root
		if(lastMessage != null && lastMessage.getParents().isEmpty())
		{
			// The last message in the email's message order, when it has no parents, becomes a
			// child of the conversation root and is recorded among the root message ids.
			lastMessage.setParents(Arrays.asList(conversation.getRoot()));
			convConcrete.getRootMessagesIds().add(lastMessage.getId());
		}

		updateEntity(convConcrete, daoSet.conversationDao);
	}
	
	/**
	 * Null or identical arguments return the other or the same conversation without changes. The
	 * emails of the conversation with fewer emails move into the other one, which is returned. For
	 * example, with 5 emails in conv1 and 3 in conv2 the call swaps the arguments, moves conv2's 3
	 * emails into conv1 and returns conv1. With equal sizes, conv1's emails move into conv2. The
	 * emptied conversation is persisted but not deleted here.
	 */
	@Override
	public IConversation uniteConversations(IConversation conv1, IConversation conv2) {
		
		if(conv1 == null) { return conv2; }
		if(conv2 == null) { return conv1; }
		if(conv1 == conv2) { return conv1; }
		LogMF.debug(log, "Uniting two conversations. Conversation 1 :{0}. Conversation 2 : {1}.", conv1.getId(), conv2.getId() );
		// always move the emails of the smaller conversation into the bigger one
		List<IEmail> conv1Emails = conv1.getEmails();
		List<IEmail> conv2Emails = conv2.getEmails();
		if(conv1Emails.size() > conv2Emails.size()){
			return uniteConversations(conv2, conv1);
		}
		
		for (IEmail emailInConv1 : conv1Emails) {
			removeEmailFromConversation(emailInConv1, conv1);
			addEmailToConversation(emailInConv1, conv2);
		}
		updateEntity((Conversation)conv1, daoSet.conversationDao);
		updateEntity((Conversation)conv2, daoSet.conversationDao);
		return conv2;
	}

	@Override
	public void removeEmailFromConversation(IEmail email, IConversation conversation){
		LogMF.debug(log, "removing email [{0}] from conversation [{1}]", email.getId(),conversation.getId());
		Conversation convConcrete = (Conversation)conversation;
		List<IEmail> emailsInConv = convConcrete.getEmails();
		List<IAtomicMessage> msgsInConv = convConcrete.getMessages();
		LogMF.debug(log, "# emails in conv: {0}, #msgs in conv: {1}", emailsInConv.size(), msgsInConv.size());
		email.setConversation(null);
		if(emailsInConv.contains(email)) { emailsInConv.remove(email); }
		convConcrete.setEmails(emailsInConv);
		conversation.setLastChangeGeneration(getCurrentGeneration());
		
		IAtomicMessage lastMessage = null;
		for (IAtomicMessage msg : email.getMessages()) {
			lastMessage = msg;
			if(msgsInConv.contains(msg)){
				msgsInConv.remove(msg);
				msg.setConversation(null);
			}
		}
		convConcrete.setMessages(msgsInConv);
		if(lastMessage != null && !lastMessage.getParents().isEmpty())
		{
			List<IAtomicMessage> parents = lastMessage.getParents();
			IAtomicMessage conversationRoot = conversation.getRoot();
			if(parents.contains(conversationRoot))
			{
				parents.remove(conversationRoot);
				lastMessage.setParents(parents);
			}
			ArrayList<Integer> rootMessagesIds = convConcrete.getRootMessagesIds();
			if (rootMessagesIds.contains(lastMessage.getId())){
				List<IAtomicMessage> rootMessages = convConcrete.getRootChildren();
				rootMessages.remove(lastMessage);
				convConcrete.setRootChildren(rootMessages);
			}
		}
		updateEntity(convConcrete, daoSet.conversationDao);
	}
	
	/**
	 * Ties go to the incoming email because of the >= comparison. For example, a latest timestamp
	 * of 1000 and a new email at 1000 make the new email the latest.
	 */
	private void updateLatestEmail(IEmail email, IConversation conversation) {
		long latestEmailInConvTimestamp = conversation.getLatestEmailTimestamp();
		long currEmailTimestamp = email.getReceivedTimestamp();
		
		if(currEmailTimestamp >= latestEmailInConvTimestamp) {
			LogMF.trace(log, "Email id [{0} with timestamp [{1}] is the latest in its conversation. The previous latest timestamp was [{2}]", email.getId(),currEmailTimestamp, latestEmailInConvTimestamp);
			conversation.setLatestEmail(email);
		}
	}
	
	@Override
	public long getCurrentGeneration() {
		EngineState engineState = getEngineState();
		if(engineState == null) { 
			log.warn("Trying to update engine generation but _engineState was null - state information will be unavailable. Returning generation '-1'"); 
			return -1;
		}
		return engineState.getGeneration();
	}
	
	@Override
	public void increaseCurrentGeneration() {
		
		EngineState engineState = getEngineState();
		if(engineState == null) { 
			log.warn("Trying to update engine generation but _engineState was null - state information will be unavailable."); 
			return; 
		}
		long currGen = engineState.getGeneration();
		engineState.setGeneration(currGen + 1);
		LogMF.info(log, "Increased engine generation from [{0}] to [{1}]", currGen, currGen+1);
	}


	/**
	 * Reads the EngineState row with id 1 on every call. A SQL error is logged and returns null.
	 */
	private EngineState getEngineState() {
		EngineState engineState = null;
		try {
			Dao<EngineState, Integer> engineStatesDao = daoSet.engineStateDao;
			engineState = engineStatesDao.queryForId(1);
			registerElement(engineState);
		} catch (SQLException exception) {
			log.error("caught exception while trying to get engine state: ", exception);
		}
		return engineState;
	}
	
	
	@Override
	public void updateToCurrentGeneration(IConversation conversation) {
		if(conversation == null) { log.warn("Trying to update the generation of a null conversation. Nothing will be done."); return; }
		long currGen = getCurrentGeneration();
		LogMF.trace(log, "Updating element [{0}] to current generation - [{1}]", conversation, currGen);
		conversation.setLastChangeGeneration(currGen);
	}
	
	
	@Override
	public void refresh(IDataModelElement element) {
		refreshObject(element);
	}

	
	private void removeElement(IDataModelElement element){
		deleteObject(element);
	}
	
	/**
	 * Values are stored and queried through this one helper, so that lookups compare against the
	 * same sanitized form that was stored.
	 */
	private String sanitizeString(String s)
	{
		return DBDataUtils.sanitizeStringForDB(s);
	}

	@Override
	public <T> T callInTransaction(Callable<T> callable) throws SQLException {
		return TransactionManager.callInTransaction(daoSet.getConnectionSource(), callable);
	}

	@Override
	public IAtomicMessageHtmlData getAtomicMessageHtmlData(int id) {
		AtomicMessageHtmlDataWrapper res = queryById(daoSet.atomicMessageHtmlDataDao, id);
		registerElement(res);
		return res;
	}

	@Override
	public IAtomicMessageHtmlData newAtomicMessageHtmlData() {
		AtomicMessageHtmlDataWrapper ret = createElement(new AtomicMessageHtmlDataWrapper());
		registerElement(ret);
		return ret;
	}

	@Override
	public IEmailMetadata getEmailMetadata(int emailMetadataId) {
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DBProxy: getEmailMetadata");
		EmailMetadata emailMetadata = getEmailMetadataById(emailMetadataId);
		perfUtil.stop();
		registerElement(emailMetadata);
		return emailMetadata;
	}
	
	private EmailMetadata getEmailMetadataById(int emailMetadataId){
		EmailMetadata ret = queryById(daoSet.emailMetadataDao, emailMetadataId);
		registerElement(ret);
		return ret;
	}

	/**
	 * Only the inner lookup registers the metadata; the timer covers the query.
	 */
	@Override
	public IAtomicMessageMetadata getAtomicMessageMetadata(
			int atomicMessageMetadataId) {
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DBProxy: getAtomicMessageMetadata");
		AtomicMessageMetaData atomicMessageMetadata = getAtomicMessageMetaDataById(atomicMessageMetadataId);
		perfUtil.stop();
		return atomicMessageMetadata;
	}
	

	private AtomicMessageMetaData getAtomicMessageMetaDataById(int atomicMessageMetadataId){
		AtomicMessageMetaData ret = queryById(daoSet.atomicMessageMetaDataDao, atomicMessageMetadataId);
		registerElement(ret);
		return ret;
	}

	private AtomicMessageToEmailMapping getAtomicMessageToEmailMappingById(int atomicMessageToEmailMappingId){
		AtomicMessageToEmailMapping ret = queryById(daoSet.atomicMessageToEmailMappingDao, atomicMessageToEmailMappingId);
		registerElement(ret);
		return ret;
	}


	@Override
	public List<String> getReferencesByEmail(long emailId) {
		List<EmailToReferenceMapping> referencesObjects;
		try {
			referencesObjects = daoSet.emailToReferenceMappingDao.queryForEq("_emailId", emailId);
		} catch (SQLException exception) {
			log.error("When getting references for email caught exception: ", exception);
			return Collections.emptyList();
		}
		if(ListUtil.isEmpty(referencesObjects)) { return Collections.emptyList(); }
		
		registerElements(referencesObjects);
		
		List<String> res = new ArrayList<>();
		for (EmailToReferenceMapping reference : referencesObjects) {
			res.add(reference.getReferenceString());
		}
		return res;
	}
	
	private List<EmailToReferenceMapping> getEmailToReferenceMappings(long emailId) {
		try {
			List<EmailToReferenceMapping> ret = daoSet.emailToReferenceMappingDao.queryForEq("_emailId", emailId);
			registerElements(ret);
			return ret;
		} catch (SQLException exception) {
			log.error("While getting reference object for email caught exception: ", exception);
			return Collections.emptyList();
		}
	}

	@Override
	public List<String> getReferencesByAtomicMessage(long atomicMessageId) {
		List<AtomicMessageToReferenceMapping> mappingObjects;
		try {
			mappingObjects = daoSet.atomicMessageToReferenceMappingDao.queryForEq("_atomicMessageId", atomicMessageId);
			registerElements(mappingObjects);
		} catch (SQLException exception) {
			log.error("When getting references for atomic message caught exception: ", exception);
			return Collections.emptyList();
		}
		return getStringValues(mappingObjects);
	}
	
	/**
	 * Empty input gives a new mutable list, not a shared empty one. Each mapping contributes its
	 * string value in order.
	 */
	private  List<String> getStringValues(List<? extends IDataModelToStringMappingElement> mappingObjects) {
		if(ListUtil.isEmpty(mappingObjects)) { return new ArrayList<>(); }
		List<String> res = new ArrayList<>();
		for (IDataModelToStringMappingElement mapping : mappingObjects) {
			res.add(mapping.getStringValue());
		}
		return res;
	}

	private List<AtomicMessageToReferenceMapping> getAtomicMessageToReferenceMappings(long atomicMessageId) {
		try {
			List<AtomicMessageToReferenceMapping> ret = daoSet.atomicMessageToReferenceMappingDao.queryForEq("_atomicMessageId", atomicMessageId);
			registerElements(ret);
			return ret;
		} catch (SQLException exception) {
			log.error("While getting reference objects for atomic messages caught exception: ", exception);
			return Collections.emptyList();
		}
	}

	private List<ContactToEmailAddressMapping> getContactToEmailAddressMappings(long contactId) {
		try {
			List<ContactToEmailAddressMapping> ret = daoSet.contactToEmailAddressDao.queryForEq("_contactId", contactId);
			registerElements(ret);
			return ret;
		} catch (SQLException exception) {
			log.error("While getting email address objects for contact caught exception: ", exception);
			return Collections.emptyList();
		}
	}
	
	private List<ContactToContactNameMapping> getContactToContactNameMappings(long contactId) {
		try {
			List<ContactToContactNameMapping> ret = daoSet.contactToContactNameDao.queryForEq("_contactId", contactId);
			registerElements(ret);
			return ret;
		} catch (SQLException exception) {
			log.error("While getting contact names objects for contact caught exception: ", exception);
			return Collections.emptyList();
		}
	}

	
	private List<ConversationToSubjectMapping> getSubjectMappingsForConversation(long conversationId){
		try {
			List<ConversationToSubjectMapping> ret = daoSet.conversationToSubjectMappingDao.queryForEq("_conversationId", conversationId);
			registerElements(ret);
			return ret;
		} catch (SQLException exception) {
			log.error("While getting subject for conversation caught exception: ", exception);
			return Collections.emptyList();
		}
	}
	
	/**
	 * Ensures the single EngineState row exists. When it is missing, a row is created, registered
	 * and given generation 0. The table is then queried again for id 1, and a warning is logged if
	 * that still finds nothing. A null DAO only logs a warning; any exception is logged and not
	 * rethrown.
	 */
	public void initEngineState()
	{
		try {
			Dao<EngineState, Integer> engineStateDao = daoSet.engineStateDao;
			if(engineStateDao == null) {
				log.warn("Can't init engine state - dao is null. State information will be unavailable.");
				return;
			}
			log.info("Initializing engine state");
			EngineState engineState = engineStateDao.queryForId(1); 
			if(engineState == null)
			{
				engineState = createElement(new EngineState());
				registerElement(engineState);
				engineState.setGeneration(0);
			}
			engineState = engineStateDao.queryForId(1);
			registerElement(engineState);
			if(engineState == null)
			{
				log.warn("Failed to initialize engine state");
			}
		} catch (SQLException exception) {
			log.error("Caught on exception: ", exception);
		}
		catch(Exception exception)
		{
			log.error("Caught a general exception: ", exception);
		}
	}

	@Override
	public void addReferenceToEmail(int emailId, String reference) {
		EmailToReferenceMapping ret = new EmailToReferenceMapping();
		registerElement(ret);
		ret.setEmailId(emailId);
		ret.setReferenceString(reference);
		EmailToReferenceMapping databaseConnectedObject = createElement(ret); // so the ID will be set
		registerElement(databaseConnectedObject);
	}
	
	

	/**
	 * Returns every row without registering it; a SQL error returns null.
	 */
	public List<ParsingDataContentDBWrapper> getAllParsingContentDataWrappers(){
		try {
			return daoSet.parsingDataContentDBWrapperDao.queryForAll();
		} catch (SQLException exception) {
			log.error("caught exception: ", exception);
			return null;
		}
	}
	
	public List<AtomicMessageHtmlDataWrapper> getAllAtomicMessageHtmlDataWrapper(){
		try {
			return daoSet.atomicMessageHtmlDataDao.queryForAll();
		} catch (SQLException exception) {
			log.error("caught exception: ", exception);
			return null;
		}
	}

	@Override
	public List<Integer> setReferencesListToAtomicMessage(int atomicMessageId, List<String> referenceList){
		if(ListUtil.isEmpty(referenceList)) { referenceList = Collections.emptyList(); }
		List<AtomicMessageToReferenceMapping> existingReferences = getAtomicMessageToReferenceMappings(atomicMessageId);
		LogMF.debug(log, "Atomic message {0}. New reference list size is {1}. Old reference list size is {2}", atomicMessageId, referenceList.size(), existingReferences.size());
		
		return setMappings(daoSet.atomicMessageToReferenceMappingDao, new AtomicMessageToReferenceMapping(), atomicMessageId, existingReferences, referenceList);
	}

	@Override
	public List<Integer> setContactNamesToContactMapping(int contactId, List<String> names){
		if(ListUtil.isEmpty(names)) { names = Collections.emptyList(); }
		List<ContactToContactNameMapping> existingReferences = getContactToContactNameMappings(contactId);
		LogMF.debug(log, "Contact {0}. New reference list size is {1}. Old reference list size is {2}", contactId, names.size(), existingReferences.size());
		
		return setMappings(daoSet.contactToContactNameDao, new ContactToContactNameMapping(), contactId, existingReferences, names);
	}
	
	@Override
	public List<Integer> setSubjectsToConversationMapping(int conversationId, List<String> subjects){
		if(ListUtil.isEmpty(subjects)) { subjects = Collections.emptyList(); }
		List<ConversationToSubjectMapping> existingReferences = getSubjectMappingsForConversation(conversationId);
		LogMF.debug(log, "Covnersation {0}. New subjects list size is {1}. Old subjects list size is {2}", conversationId, subjects.size(), existingReferences.size());
		
		return setMappings(daoSet.conversationToSubjectMappingDao, new ConversationToSubjectMapping(), conversationId, existingReferences, subjects);
	}
	
	/**
	 * Diffs stored rows against the new values. Rows whose value is gone are deleted, rows whose
	 * value remains keep their id, and each value not stored before gets a new row. For example,
	 * stored ["a", "b"] and new ["b", "c"] delete "a", keep "b" and create "c", returning [id of
	 * b, id of c]. Kept ids come first, then new ones in list order. A value repeated in the new
	 * list and not stored before gets one row per occurrence.
	 */
	private <T extends IDataModelToStringMappingElement> List<Integer> setMappings(Dao<T, Integer> mappingDao, 
																				   T initialElement,
																				   int elementId, 
																				   List<T> existingValues,
																				   List<String> newValues) {
		if(ListUtil.isEmpty(newValues)) { newValues = Collections.emptyList(); }
		List<Integer> mappingObjectsIds = new ArrayList<>();
		List<String> existingMappingString = new ArrayList<>();

		if(!ListUtil.isEmpty(existingValues))
		{
			//delete old links that no longer exist and keep a list of the existing mapping object
			for (T mapping : existingValues) {

				String stringValue = mapping.getStringValue();
				if(newValues.contains(stringValue))
				{
					//mapping still exists
					existingMappingString.add(mapping.getStringValue());
					mappingObjectsIds.add(mapping.getId());
					continue;
				}
				else
				{
					// mapping does not exist anymore
					LogMF.trace(log, "Removing mapping of value {0} for element {1}.", stringValue, elementId);
					removeElement(mapping);
					continue;
				}				
			}
		}

		// add new links
		if(!ListUtil.isEmpty(newValues))
		{
			//create new mapping objects
			for (String newMappingValue : newValues) {
				// if mapping exists - do nothing
				if(existingMappingString.contains(newMappingValue))
				{
					continue;
				}
				else
				{
					// create new mapping object
					int id = createStringMapping(mappingDao, (T) initialElement.getNewObject(), elementId, newMappingValue);
					mappingObjectsIds.add(id);
					continue;
				}				
			}

		}

		return mappingObjectsIds;

	}
	
	/**
	 * Two writes: createElement inserts the new object to obtain its id, then the element id and
	 * value are set and written with updateEntity. The object comes from the prototype's
	 * getNewObject, so every mapping is a fresh instance.
	 */
	private <T extends IDataModelToStringMappingElement> Integer createStringMapping(Dao<T, Integer> mappingDao, T object, int elementId, String stringValue) {
		T ret = createElement(object);
		registerElement(ret);
		ret.setElementId(elementId);
		ret.setStringValue(stringValue);
		updateEntity(ret, mappingDao);
		LogMF.trace(log, "Creating reference {0} for element {1}", ret.getStringValue(), ret.getElementId());

		return ret.getId();
	}

	@Override
	public void addClientIdToEmailMapping(IEmail email, String clientId) {
		IEmail shouldBeEmptyEmail = getEmailByClientId(clientId);
		if(shouldBeEmptyEmail != null) {
			log.error("Tried to add mapping between email [" + email.getId() + "] and clientId [" + clientId + "], but the clientId is already known, with email ["+shouldBeEmptyEmail.getId()+"]. The mapping will not be added.");
			return;
		}
		ClientIdToEmailMapping ret = new ClientIdToEmailMapping();
		registerElement(ret);
		ret.setEmailId(email.getId());
		ret.setClientId(clientId);
		ret.setCompletlyDigested(email.isCompletelyDigested());
		ClientIdToEmailMapping databaseConnectedObject = createElement(ret); // so the ID will be set
		registerElement(databaseConnectedObject);
		LogMF.trace(log, "Creating mapping between email [{0}] and orig client id [{1}]", email.getId(), clientId);
	}


	/**
	 * Returns null when the email itself cannot be loaded, the query result when it is empty, and
	 * an empty list on SQL error.
	 */
	private List<ClientIdToEmailMapping> getClientIdMappingsForEmail(int emailId) {
		try {
			LogMF.trace(log, "Getting orig client ids for email [{0}]", emailId);
			IEmail email = getEmail(emailId);
			if(email == null) {
				log.debug("Found no emails with received emailHash. Returning empty list.");
				return null;
			}
			List<ClientIdToEmailMapping> res = daoSet.clientIdToEmailMappingDao.queryForEq("_emailId", emailId);
			if(res.size() == 0)
			{
				log.debug("Found no emails with received email id. Returning empty list.");
				return res;
			}
			registerElements(res);
			return res; 
		} catch (SQLException exception) {
			log.error("Failed getting orig client ids for email " + emailId + ", returning null.", exception);
			return Collections.emptyList();
		}
	}
	
	@Override
	public List<String> getClientIdsByEmailId(int emailId) {
		try {
			LogMF.trace(log, "Getting orig client ids for email [{0}]", emailId);
			List<String> ret = new ArrayList<>();
			List<ClientIdToEmailMapping> res = daoSet.clientIdToEmailMappingDao.queryForEq("_emailId", emailId);
			if(res.size() == 0)
			{
				log.debug("Found no emails with received email id. Returning empty list.");
				return ret;
			}
			for (ClientIdToEmailMapping mapping : res) {
				ret.add(mapping.getClientId());
			}
			LogMF.trace(log, "For email [{0}], found [{1}] orig client ids: [{2}]", emailId, ret.size(), ret);
			return ret; 
		} catch (SQLException exception) {
			log.error("Failed getting orig client ids for email " + emailId + ", returning null.", exception);
			return new ArrayList<>();
		}
	}
	
	@Override
	public List<String> getClientIdsByEmailIds(ArrayList<Integer> emails) {
		if(ListUtil.isEmpty(emails)){ return Collections.emptyList(); }
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DBProxy: getClientIdsByEmailIds");
		List<String> clientIds = new ArrayList<>();
		for (Integer emailId : emails) {
			List<String> clientIdsByEmailId = getClientIdsByEmailId(emailId);
			if(ListUtil.isEmpty(clientIdsByEmailId)) { continue; }
			clientIds.addAll(clientIdsByEmailId);
		}
		perfUtil.stop();
		return clientIds;
	}

	/**
	 * Each entry is created and persisted through newExternalObject. An exception stops the loop
	 * and is logged, and the objects created before it are still returned, so the result can be
	 * shorter than the input.
	 */
	private LinkedList<IExternalObject> createExternalObjects(ExternalObjectData[] objectDatas) {
		LinkedList<IExternalObject> ret = new LinkedList<>();
		try
		{
			List<ExternalObjectData> temp = ListUtil.toListSafe(objectDatas);
			for (ExternalObjectData objectData : temp) {
				IExternalObject externalObject = newExternalObject(objectData.clientId, objectData.name, objectData.contentId, objectData.type);
				ret.add(externalObject);
			}
		}
		catch(Exception e){
			log.error("Caught exception", e);
		}
		return ret;
	}


	@Override
	public void flushCache() {
		releaseDataModelReferences();
		this.daoSet.flushCache();
	}


	@Override
	public void setShouldKeepDataModelReferences(boolean shouldKeepReferences) {
		this.shouldKeepDataModelReferences = shouldKeepReferences;
	}


	@Override
	public void releaseDataModelReferences() {
		int sizeBeforeRelease = dataModelReferences.size();
		this.dataModelReferences.clear();
		LogMF.trace(log, "Released cache references. Number of references before release: [{0}], and after release (should be zero) [{1}]", sizeBeforeRelease, dataModelReferences.size());
	}
	
	public int getDataModeleReferencesCacheSize(){
		return this.dataModelReferences.size();
	}

	/**
	 * The handler is attached before create, so the generated id can be read from the same object
	 * afterwards.
	 */
	public static Integer addUser(IDaoHandler<EngineUser> engineUserDaoHandler, String userId) throws SQLException {
		EngineUser engineUser = new EngineUser();
		engineUser.setDaoHandler(engineUserDaoHandler);
		engineUser.setUserId(userId);
		engineUserDaoHandler.create(engineUser);
		return engineUser.getId();
	}
	
	 /**
	  * An empty id and a failed query both count as not existing, since getUserById returns null
	  * for both.
	  */
	 public static boolean doesUserExist(Dao<EngineUser, Integer> engineUserDao, String userId) {
	    return getUserById(engineUserDao, userId) != null;
    }
	 
	 /**
	  * Users are matched on the hash of userId and on the stored id itself, so a different id with
	  * the same String.hashCode() is not found; for example "Aa" and "BB" both hash to 2112. When
	  * several rows match, the first one is returned.
	  */
	 public static  EngineUser getUserById(Dao<EngineUser, Integer> engineUserDao,String userId) {
		 if(StringUtils.isEmpty(userId))
		 {
			 return null;
		 }
		 List<EngineUser> engineUsers;
		 try {
			 engineUsers = engineUserDao.queryBuilder().where().eq("_userIdHash", userId.hashCode())
					 .and().eq("_userIdString", new SelectArg(userId)).query();
		 } catch (SQLException exception)
		 {
			 log.error("caught exception while searching for userId: ", exception);
			 return null;
		 }
		 
	 	if (engineUsers == null || ListUtil.isEmpty(engineUsers)) {
			LogMF.debug(log, "Failed retrieving user record for user [{0}]. User doesn't exist.",userId);
			return null;
		}

		if(engineUsers.size() > 1) {
			LogMF.warn(log, "Retrieving more than 1 user record for user {0}.", userId);
		}
		LogMF.trace(log, "When querying for user [{0}] returned results are: {1}.", userId, engineUsers);
			
	    return engineUsers.get(0);
    }
	 
	 public DaoSet getDaoSet() {
		return daoSet;
	 }


	public void clearDB() {
		daoSet.clearDB();
	}


	public void forceDropDB() {
		daoSet.forceDropDB();
	}
	
	
	@Override
	public void deleteConversation(IConversation iConversation){
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DeleteConversation");		
		PerformanceUtil perfUtilPreperation = StatisticsCollector.getPerformanceUtilByName("DeleteConversation: preperation");
		Conversation conversation = (Conversation)iConversation;
		Integer id = conversation.getId();
		Set<IDataModelElement> objectsToDelete = new HashSet<>();
		objectsToDelete.add(iConversation);
		collectConversationObjects(objectsToDelete, conversation);
		perfUtilPreperation.stop();
		LogMF.debug(log, "Collected {0} objects to remove in conversation {1}.", objectsToDelete.size(), conversation);
		
		PerformanceUtil perfUtilActualDeletion = StatisticsCollector.getPerformanceUtilByName("DeleteConversation: deletion");
		
		for (IDataModelElement objectToDelete : objectsToDelete) {
			if(objectToDelete == null) { continue; }
			removeElement(objectToDelete);
		}
		LogMF.debug(performanceLog, "Deleting conversation {0} took {1} milliseconds. Preperation took {2}. Deletion took {3}", id, perfUtil.stop(), perfUtilPreperation.getCurrentIterationTime(), perfUtilActualDeletion.stop());
	}
	
	@Override
	public void deleteEmail(IEmail iEmail){
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DeleteEmail");
		PerformanceUtil perfUtilPreperation = StatisticsCollector.getPerformanceUtilByName("DeleteEmail: preperation");
		Email email =(Email) iEmail;
		Integer id = email.getId();
		Set<IDataModelElement> objectsToDelete = new HashSet<>();
		objectsToDelete.add(iEmail);
		collectEmailObjects(objectsToDelete, email);
		perfUtilPreperation.stop();
		LogMF.debug(log, "Collected {0} objects to remove in email {1}.", objectsToDelete.size(), email);
		
		PerformanceUtil perfUtilActualDeletion = StatisticsCollector.getPerformanceUtilByName("DeleteEmail: deletion");
		for (IDataModelElement objectToDelete : objectsToDelete) {
			if(objectToDelete == null) { continue; }
			removeElement(objectToDelete);
		}
		LogMF.debug(performanceLog, "Deleting email {0} took {1} milliseconds. Preperation took {2}. Deletion took {3}", id, perfUtil.stop(), perfUtilPreperation.getCurrentIterationTime(), perfUtilActualDeletion.stop());
	}
		

	@Override
	public void deleteAtomicMessage(IAtomicMessage iAtomicMessage){
		if(iAtomicMessage == null) { return; }
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DeleteAtomicMessage");
		PerformanceUtil perfUtilPreperation = StatisticsCollector.getPerformanceUtilByName("DeleteAtomicMessage: preperation");
		AtomicMessage atomicMessage =(AtomicMessage) iAtomicMessage;
		Integer id = atomicMessage.getId();
		Set<IDataModelElement> objectsToDelete = new HashSet<>();
		objectsToDelete.add(atomicMessage);
		collectAtomicMessageObjects(objectsToDelete, atomicMessage);
		perfUtilPreperation.stop();
		LogMF.trace(log, "Collected {0} objects to remove in atomic message {1}.", objectsToDelete.size(), atomicMessage);

		PerformanceUtil perfUtilActualDeletion = StatisticsCollector.getPerformanceUtilByName("DeleteAtomicMessage: deletion");
		for (IDataModelElement objectToDelete : objectsToDelete) {
			if(objectToDelete == null) { continue; }
			removeElement(objectToDelete);
		}
		LogMF.debug(performanceLog, "Deleting atomic message {0} took {1} milliseconds. Preperation took {2}. Deletion took {3}", id, perfUtil.stop(), perfUtilPreperation.getCurrentIterationTime(), perfUtilActualDeletion.stop());
	}


	/**
	 * Adds the message's metadata, reference mappings, both data wrappers and its contact/ept hash
	 * mapping. For each suspected suffix that lists this message, the message is removed from that
	 * list right away; if the list is then empty and the suffix certainty is SUSPECTED, the suffix
	 * is also scheduled and removed from each of its contacts' suffix lists. These in-memory
	 * changes happen during collection, before any row is deleted.
	 */
	private void collectAtomicMessageObjects(Set<IDataModelElement> objectsToDelete, AtomicMessage atomicMessage) {
		AtomicMessageMetaData atomicMessageMetadata = (AtomicMessageMetaData) atomicMessage.getAtomicMessageMetadata();
		objectsToDelete.add(atomicMessageMetadata);
		objectsToDelete.addAll(getAtomicMessageToReferenceMappings(atomicMessage.getId()));
		objectsToDelete.add(atomicMessage.getParsingDataWrapper());
		objectsToDelete.add(atomicMessage.getHtmlDataWrapper());
		objectsToDelete.add(getContactIdAndEptEndHashToAtomicMessageMappingById(atomicMessage.getContactIdAndEptEndHashToMessageIdMappingId()));
		
		List<ISuffix> suspectedSuffixes = atomicMessage.getContainedSuspecetdSuffixes();
		if(!ListUtil.isEmpty(suspectedSuffixes)) {
			for (ISuffix suffix : suspectedSuffixes) {
				List<IAtomicMessage> messagesWithSuffix = suffix.getContainingNotUpdatedMessages();
				if(DataModelUtil.containsById(messagesWithSuffix, atomicMessage)) {
					messagesWithSuffix.remove(atomicMessage);
					suffix.setContainingNotUpdatedMessages(messagesWithSuffix);
					if(ListUtil.isEmpty(messagesWithSuffix) && suffix.getCertainty() == AdditionCertaintyLevel.SUSPECTED)
					{
						objectsToDelete.add(suffix);
						List<IContact> contacts = suffix.getContacts();
						for (IContact iContact : contacts) {
							List<ISuffix> contactSuffixes = iContact.getSuffixes();
							contactSuffixes.remove(suffix);
							iContact.setSuffixes(contactSuffixes);
						}
					}
				}
			}
		}
	}


	/**
	 * The conversation is added again here, which the set ignores. Emails that are not Email
	 * instances are skipped, so their rows are not collected.
	 */
	private void collectConversationObjects(Set<IDataModelElement> objectsToDelete, Conversation conversation) {
		objectsToDelete.add(conversation);
		objectsToDelete.add(conversation.getConversationStructure());
		objectsToDelete.addAll(getConversationToSubjectMappings(conversation));
		
		List<IEmail> emails = conversation.getEmails();
		if(ListUtil.isEmpty(emails)) { LogMF.debug(log, "No emails for removal in conversation {0}.", conversation.getId()); return; }
		
		LogMF.info(structureInfoLog, "Removing {0} emails when removing conversation {1}.", emails.size(), conversation.getId());
		LogMF.debug(structureInfoLog, "Removing the following emails: {0}", emails);
		for (IEmail iEmail : emails) {
			if(!(iEmail instanceof Email)){ continue; }
			Email email = (Email)iEmail;
			collectEmailObjects(objectsToDelete, email);
		}
	}


	/**
	 * Client-id mappings are looked up by each of the email's client ids and kept only when they
	 * point to this email. Mappings of the same client id that belong to another email are not
	 * deleted. A failed lookup for one client id is logged and skipped.
	 */
	private void collectEmailObjects(Set<IDataModelElement> objectsToDelete, Email email) {
		objectsToDelete.add(email);
		EmailMetadata emailMetadata = (EmailMetadata) email.getEmailMetadata();
		objectsToDelete.add(emailMetadata);
		objectsToDelete.addAll(getEmailToReferenceMappings(email.getId()));
		List<String> clientIdsByEmailId = email.getClientIds();
		for (String possibleClientId : clientIdsByEmailId) {
			List<ClientIdToEmailMapping> emailToClientIdMappingById;
			try {
				emailToClientIdMappingById = getClientIdToEmailMappings(possibleClientId);
			} catch (SQLException exception) {
				log.warn("caught exception while collecting objects to be deleted: ", exception);
				continue;
			}
			if(ListUtil.isEmpty(emailToClientIdMappingById)) { continue; }
			
			for (ClientIdToEmailMapping emailToClientIdMapping : emailToClientIdMappingById) {
				if(emailToClientIdMapping.getEmailId() == email.getId()){
					objectsToDelete.add(emailToClientIdMapping);
				}
			}
		}
		objectsToDelete.addAll(email.getEmbeddedObjects());
		objectsToDelete.addAll(email.getNonEmbeddedObjects());
		Map<Integer, IAtomicMessageToEmailMapping> amToEmailMappings = email.getAtomicMessageToEmailMappingMap();
		objectsToDelete.addAll(amToEmailMappings.values());
		
		collectEmailMessageObjects(objectsToDelete, email);
	}


	/**
	 * Every message is scheduled, but companion rows are collected only for AtomicMessage
	 * instances.
	 */
	private void collectEmailMessageObjects(Set<IDataModelElement> objectsToDelete, Email email) {
		List<IAtomicMessage> messages = email.getMessages();
		for(IAtomicMessage iAtomicMessage : messages) {
			objectsToDelete.add(iAtomicMessage);
			if(!(iAtomicMessage instanceof AtomicMessage)){ continue; }
			AtomicMessage atomicMessage = (AtomicMessage)iAtomicMessage;
			collectAtomicMessageObjects(objectsToDelete, atomicMessage );
		}
	}


	@Override
	public Long getEmailsCount() {
		try {
			return daoSet.emailDao.countOf();
		} catch (SQLException exception) {
			log.error("caught exception while getting email count: ", exception);
			return null;
		}
	}
	
	@Override
	public Long getAssociatedEmailsCount() {
		try {
			QueryBuilder<Email, Integer> queryBuilder = daoSet.emailDao.queryBuilder();
			queryBuilder.setCountOf(true);
			queryBuilder.where().ne("_conversation", -1);
			return daoSet.emailDao.countOf(queryBuilder.prepare());
		} catch (SQLException exception) {
			log.error("caught exception while getting email count: ", exception);
			return null;
		}
	}
	

	
	@Override
	public SortedSet<IConversation> getConversationsByLastEmailTime(){
		List<Conversation> conversations;
		try {
			conversations = daoSet.conversationDao.queryForAll();
		} catch (SQLException exception) {
			log.error("caught exception when getting conversations by last email time: ", exception);
			return null;
		}
		registerElements(conversations);
		if(ListUtil.isEmpty(conversations)) {
			log.debug("No conversations were recieved.");
			return null; 
		}
		LogMF.debug(log, "{0} conversations were recieved.", conversations.size());
		SortedSet<IConversation> sortedConversations = new TreeSet<>((new ConversationByLastEmailTimeComparator()));
		sortedConversations.addAll(conversations);
		LogMF.debug(log, "{0} conversations are returned.", sortedConversations.size());
		return sortedConversations;
	}
	

	

	/**
	 * Lists the client id of every mapping row; an id mapped to several emails appears once per
	 * row.
	 */
	public List<String> getClientIds() {
		List<ClientIdToEmailMapping> emailToClientIdMapping;
		try {
			emailToClientIdMapping = daoSet.clientIdToEmailMappingDao.queryForAll();
		} catch (SQLException exception) {
			log.error("caught exception: ", exception);
			return Collections.emptyList();
		}
		if(ListUtil.isEmpty(emailToClientIdMapping)) { return Collections.emptyList(); }
		registerElements(emailToClientIdMapping);
		List<String> clientIds = new ArrayList<>();
		for (ClientIdToEmailMapping emailToClientId : emailToClientIdMapping) {
			clientIds.add(emailToClientId.getClientId());
		}
		return clientIds;
	}
	
	@Override
	public IConversationStructure newConversationStructure(){
		ConversationStructure ret = createElement(new ConversationStructure());
		registerElement(ret);
		return ret;
	}
	
	@Override
	public IConversationStructure getConversationStructure(int id){
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("getEmailStructure: bd query");
		ConversationStructure res = queryById(daoSet.conversationStructureDao, id);
		registerElement(res);
		perfUtil.stop();
		return res;
	}

	@Override
	public String getEmailAddressByMappingFromContactId(
			Integer emailAddressesMappingIds) {
		IContactToEmailAddressMapping mappingObject =  getContactToEmailAddressMappingById(emailAddressesMappingIds);
		registerElement(mappingObject);
		return mappingObject.getEmailAddress();
	}

	@Override
	public ContactToEmailAddressMapping getContactToEmailAddressMappingById(
			Integer emailAddressesMappingIds) {
		ContactToEmailAddressMapping mappingObject = queryById(daoSet.contactToEmailAddressDao, emailAddressesMappingIds);
		registerElement(mappingObject);
		return mappingObject;
	}

	@Override
	public List<String> getContactNamesByMappingFromContactId(
			List<Integer> contactNamesMappingIds) {
		List<IContactToContactNameMapping> mappingObjects = listGetter.getContactToContactNameMapping(contactNamesMappingIds);
		registerElements(mappingObjects);
		return getStringValues(mappingObjects);
	}
	
	@Override
	public List<String> getSubjectsOfConversationByMappingId(List<Integer> subjectMappingIds) {
		List<IConversationToSubjectMapping> mappingObjects = listGetter.getConversationToSubjectMappings(subjectMappingIds);
		registerElements(mappingObjects);
		return getStringValues(mappingObjects);
	}

	@Override
	public IContactToEmailAddressMapping getContactByEmailAddressIdMapping(Integer id) {
		ContactToEmailAddressMapping ret = queryById(daoSet.contactToEmailAddressDao, id);
		registerElement(ret);
		return ret;
	}

	@Override
	public IContactToContactNameMapping getContactByContactNameIdMapping(Integer id) {
		ContactToContactNameMapping ret = queryById(daoSet.contactToContactNameDao, id);
		registerElement(ret);
		return ret;
	}

	@Override
	public IConversationToSubjectMapping getConversationToSubjectMappingByMappingId(
			Integer id) {
		ConversationToSubjectMapping ret = queryById(daoSet.conversationToSubjectMappingDao, id);
		registerElement(ret);
		return ret;
	}

	@Override
	public void setCompletlyHandledOnClientIdsForEmail(int emailId, boolean isCompletlyDigested) {
		List<ClientIdToEmailMapping> clientIdsMappingByEmailId = getClientIdMappingsForEmail(emailId);
		if(ListUtil.isEmpty(clientIdsMappingByEmailId)) { return; }
		for (ClientIdToEmailMapping clientIdToEmailMapping : clientIdsMappingByEmailId) {
			clientIdToEmailMapping.setCompletlyDigested(isCompletlyDigested);
		}
	}

	@Override
	public IContactIdAndEptEndHashToAtomicMessageMapping getContactIdAndEptEndHashToAtomicMessageMappingById(
			int id) {
		ContactIdAndEptEndHashToAtomicMessageMapping ret = queryById(daoSet.contactIdAndEptEndHashToAtomicMessageMappingDao, id);
		registerElement(ret);
		return ret;
	}


	@Override
	public IClientIdToContactIdMapping getClientIdToContactIdMappingById(int id) {
		ClientIdToContactIdMapping ret = queryById(daoSet.clientIdToContactIdMappingDao, id);
		registerElement(ret);
		return ret;
	}

	@Override
	public void commitChangesToDaoSet(CurrentTransactionManager currentTransactionManager) {
		log.debug("Commiting changes to daos");
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DBProxy: commitChangesToDaoSet");
		try {
			daoSet.commitChanges(getDigestionContext());
		} finally {
			LogMF.debug(performanceLog, "Finished commiting changes to daos in {0} milliseconds", perfUtil.stop());
		}
	}


	@Override
	public void clearChangesFromDaoSet() {
		log.debug("Clearing changes from dao (not commiting)");
		daoSet.clearChangesFromDaos();
	}


	@Override
	public List<IEmail> getUnassociatedEmailOlderThan(long newestRelevantDate) {
		ArrayList<IEmail> result = new ArrayList<>();
		try {
			List<Email> allEmails = daoSet.emailDao.queryForAll();
			for (Email email : allEmails) {
				if(email.getReceivedTimestamp() < newestRelevantDate)
				{
					registerElement(email);
					if(email.getConversation() == null) {
						result.add(email);
					}
				}
			}
		} catch (SQLException exception) {
			log.error("caught exception while getting Un Associated Emails: ", exception);
		}
		return result;
	}


	@Override
	public void setAtomicMessagesOnEmail(IEmail email, List<IAtomicMessage> messages) {
		List<IAtomicMessageToEmailMapping> atomicMessageToEmailMapping = getAtomicMessageToEmailMappingByIds(email.getMessageToEmailMapping());
		List<Integer> messagesIds = DataModelUtil.toIdsList(messages);
		
		// populate the mail with my info
		Email concreteMail = (Email)email;
		concreteMail.setMessageIds(messagesIds);
		HashSet<Integer> atomicMessageToEmailMappingIds = new HashSet<>(messages.size());
		for (IAtomicMessageToEmailMapping atomicMessageMapping : atomicMessageToEmailMapping) {
			if(messagesIds.contains(atomicMessageMapping.getAtomicMessageId())) {
				// Removes by index, so only one occurrence of the id is taken off the pending
				// list.
				messagesIds.remove(messagesIds.indexOf(atomicMessageMapping.getAtomicMessageId()));
				atomicMessageToEmailMappingIds.add(atomicMessageMapping.getId());
			}else {
				removeElement(atomicMessageMapping);
			}
		}
		for (Integer messageId : messagesIds) {
			IAtomicMessage atomicMessage = getAtomicMessage(messageId);
			IAtomicMessageToEmailMapping atomicMessageMapping = getOrCreateAtomicMessageToEmailMapping( messageId, email);
			atomicMessage.addAtomicMessageToEmailMapping(atomicMessageMapping);
			atomicMessageToEmailMappingIds.add(atomicMessageMapping.getId());
		}
		email.setAtomicMessageToEmailMapping(atomicMessageToEmailMappingIds);
	}


	@Override
	public List<String> getDisplayableSubjectsOfConversationByMappingId(List<Integer> subjectMappingIds) {
		List<String> res = new ArrayList<>();
		List<IConversationToSubjectMapping> mappingObjects = listGetter.getConversationToSubjectMappings(subjectMappingIds);
		registerElements(mappingObjects);
		if(ListUtil.isEmpty(mappingObjects)) { return res; }
		for (IConversationToSubjectMapping mapping : mappingObjects) {
			res.add(mapping.getDisplayableSubject());
		}
		return res;
	}


	@Override
	public IEmailSubjectUtil getEmailSubjectUtil() {
		if(digestionContext == null) {
			log.error("getEmailSubjectUtil(): digestionContext not set, check configuration");
			return null;
		}
		if(digestionContext.getDigestionContextConfiguration() == null){
			log.error("getEmailSubjectUtil(): digestionContextConfiguration not set, check configuration");
			return null;
		}
		return (IEmailSubjectUtil)digestionContext.getDigestionContextConfiguration().getConfigurationParameter("emailSubjectUtil");
	}
}
