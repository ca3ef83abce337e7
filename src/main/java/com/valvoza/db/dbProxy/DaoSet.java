/*
 * Holds one ORMLite DAO for each persisted entity type, together with the handler that wraps it,
 * and runs database-wide operations over them. Each set…DaoHandler call stores the handler's DAO
 * in a typed field, initialises that DAO with the shared weak object cache, adds it to the daos
 * set and maps the entity class to the handler. initialize then builds a DatabaseHelper over the
 * daos set, so handlers must be registered by the time configureSqlite returns. Entities receive
 * their handler through setDaoHandler, looked up by exact runtime class. commitChanges and
 * clearChangesFromDaos go to every handler, while flushCache, clearDB and recreateDB act on the
 * DAOs and the helper.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ReferenceObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.interfaces.IDigestionContext;
import com.valvoza.db.utils.DatabaseHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * Represents a set of DAO's used by the app: easy to handle, provides a few
 * useful functionality. Must be initialized via initialize().
 * 
 */
public class DaoSet {

	private static final Logger log = Logger.getLogger(DaoSet.class);
	private ConnectionSource connectionSource;
	/**
	 * Typed references to the registered DAOs, each filled by its matching setter: 23 fields and
	 * 23 setters, one per entity.
	 */
	Dao<Addition, Integer> additionDao;
	Dao<AtomicMessage, Integer> atomicMessageDao;
	Dao<AtomicMessageHtmlDataWrapper, Integer> atomicMessageHtmlDataDao;
	Dao<AtomicMessageMetaData, Integer> atomicMessageMetaDataDao;
	Dao<AtomicMessageToEmailMapping, Integer> atomicMessageToEmailMappingDao;
	Dao<ParsingDataContentDBWrapper, Integer> parsingDataContentDBWrapperDao;
	Dao<Contact, Integer> contactDao;
	Dao<Conversation, Integer> conversationDao;
	Dao<ConversationToSubjectMapping, Integer> conversationToSubjectMappingDao;
	Dao<Email, Integer> emailDao;
	Dao<EmailSuffixContext, Integer> emailSuffixContextDao;
	Dao<EmailMetadata, Integer> emailMetadataDao;
	Dao<EmailToReferenceMapping, Integer> emailToReferenceMappingDao;
	Dao<ClientIdToEmailMapping, Integer> clientIdToEmailMappingDao;
	Dao<AtomicMessageToReferenceMapping, Integer> atomicMessageToReferenceMappingDao;
	Dao<ContactToEmailAddressMapping, Integer> contactToEmailAddressDao;
	Dao<ContactToContactNameMapping, Integer> contactToContactNameDao;
	Dao<ClientIdToContactIdMapping, Integer> clientIdToContactIdMappingDao;
	Dao<ContactIdAndEptEndHashToAtomicMessageMapping, Integer> contactIdAndEptEndHashToAtomicMessageMappingDao;
	Dao<ExternalObject, Integer> externalObjectDao;
	Dao<Intext, Integer> intextDao;
	Dao<EngineState, Integer> engineStateDao;
	Dao<ConversationStructure, Integer> conversationStructureDao;
	
	/**
	 * Created in initDatabaseHelper and null until initialize runs, so the drop and clear methods
	 * need initialize first.
	 */
	DatabaseHelper databaseHelper;
	private final Integer zeroValue = 0;

	/**
	 *  this number should represent the number of daos
	 *  doubles as a safety feature to ensure that we're all in sync!!!
	 *  
	 *  Everytime that you are adding a Dao, make sure to also check this manually.
	 */
	private final Integer daoCount = 23; 
	/**
	 * Because this is a set, registering the same DAO object twice counts once toward daoCount. A
	 * second handler for the same class still replaces the first in daoHandlers.
	 */
	Set<Dao<?, ?>> daos = new HashSet<Dao<?, ?>>();
	/**
	 * Keyed by concrete entity class. Lookups use element.getClass(), so an instance of a subclass
	 * of a registered type finds no entry and gets null.
	 */
	Map<Class<? extends IDataModelElement>, IDBDaoHandler<? extends IDataModelElement>> daoHandlers = new HashMap<Class<? extends IDataModelElement>, IDBDaoHandler<? extends IDataModelElement>>();
	/**
	 * One weak-reference cache passed to every DAO through initDao, so cached entities can be
	 * reclaimed once nothing else refers to them.
	 */
	private final ReferenceObjectCache referenceObjectCache = ReferenceObjectCache
			.makeWeakCache();

	/**
	 * Initializes the DAO-set - MUST be called once. Is NOT done in constructor
	 * since this can throw an exception.
	 * 
	 * @param connectionSource
	 * @throws SQLException
	 */
	public void initialize(ConnectionSource connectionSource)
			throws SQLException {
		// Stored first because initDatabaseHelper and getConnectionSource read it.
		this.connectionSource = connectionSource;

		// Receives the whole DaoSet and runs before the helper is built, so its effects on this
		// set are in place when DatabaseHelper reads daos.
		DaoSetUtils.configureSqlite(this);

		initDatabaseHelper();
		
		// A mismatch is only logged and initialize returns normally. For example, 22 distinct DAOs
		// checked against daoCount 23 logs this error.
		if (!allDaosRegistered()) {
			log.error("The initialization of the daoset was not completed correctly.This is "
					+ "a bug.");
		}
	}

	/**
	 * Creates and initializes the database helper over the registered DAOs.
	 * 
	 * @throws SQLException
	 */
	private void initDatabaseHelper() throws SQLException {
		// Passes the live daos set, so the helper works over exactly the DAOs registered so far.
		databaseHelper = new DatabaseHelper(connectionSource, daos);
		databaseHelper.initialize();
	}

	/**
	 * Checks that the class is not broken
	 * @return 
	 * - true if daoCount matches the number of registered daos
	 * - false if daoCount was not updated correctly
	 */
	private boolean allDaosRegistered() {
		// The Integer daoCount is unboxed for the comparison. With all 23 setters each called once
		// with a distinct DAO, size is 23 and this returns true.
		return this.daos.size() == this.daoCount;
	}

	/**
	 * Flushes the object caches of all registered DAOs.
	 */
	public void flushCache() {
		log.debug("Clearing cache.");
		// Counts the DAOs visited, which always equals daos.size(), so the check below gives the
		// same answer as allDaosRegistered.
		int countClearCache = 0;
		for (Dao<?, ?> dao : daos) {
			dao.clearObjectCache();
			countClearCache ++;
		}
		if( countClearCache != this.daoCount){
			log.error("Flush cache didn't clash all daos. This is "
					+ "a bug.");
		}
	}
	/**
	 * Registers a DAO handler.
	 * 
	 * @param clazz
	 *            the handler's DAO target class
	 * @param daoHandler
	 *            the handler's DAO handler object
	 */
	private <T extends IDataModelElement> void registerDaoHandler(
			Class<T> clazz, IDBDaoHandler<T> daoHandler) {
		// initDao is given the shared cache before the DAO enters daos. getDao is read twice, so
		// the handler must return the same DAO each time for the set and the handler to agree.
		DaoSetUtils.initDao(daoHandler.getDao(), referenceObjectCache);
		daos.add(daoHandler.getDao());
		this.daoHandlers.put(clazz, daoHandler);
	}

	/**
	 * Drops the database, logging any SQL error.
	 */
	public void forceDropDB() {
		try {
			// The SQLException is logged and swallowed, so the caller is not told if the drop
			// failed.
			databaseHelper.forceDropDB();
		} catch (SQLException exception) {
			log.error("caught exception: ", exception);
		}
	}

	/**
	 * Drops and regenerates the database
	 * 
	 * @throws SQLException
	 */
	public void recreateDB() throws SQLException {
		// If the drop throws, the SQLException propagates before the flush, leaving the old helper
		// and caches in place.
		databaseHelper.forceDropDB();
		// Builds a new helper over the same DAOs. Like clearDB, this flushes the object
		// caches.
		this.flushCache();
		initDatabaseHelper();
	}

	/**
	 * Clears the database and flushes the DAO caches.
	 */
	public void clearDB() {
		// Caches are flushed after the rows are cleared, so a later query by id cannot return an
		// entity that the object cache held from before the clear.
		databaseHelper.clearDB();
		this.flushCache();
	}

	/**
	 * Provides the connection source.
	 */
	public ConnectionSource getConnectionSource() {
		return connectionSource;
	}

	/**
	 * Gives the element the handler registered for its exact runtime class. An unregistered class
	 * passes null to the element's setDaoHandler.
	 */
	public <T extends IDataModelElement> void setDaoHandler(IDataModelElement element) {
		IDaoHandler<T> daoHandler = (IDaoHandler<T>)daoHandlers.get(element.getClass());
		element.setDaoHandler(daoHandler);
	}

	/**
	 * Uses the same exact-class lookup as setDaoHandler but returns the handler, or null when none
	 * is registered.
	 */
	public <T extends IDataModelElement> IDaoHandler<T> getDaoHandler(T element) {
		return (IDaoHandler<T>)daoHandlers.get(element.getClass());
	}
	
	/**
	 * Commits all the changes in all DAO handlers.
	 * @param digestionContext 
	 */
	public void commitChanges(IDigestionContext digestionContext) {
		// Iterates HashMap values, so handlers commit in no defined order. stopIfNeeded is called
		// after each handler, not once after the loop.
		for ( IDBDaoHandler<?> daoHandler : daoHandlers.values() ) {
			daoHandler.commitChanges(digestionContext);
			digestionContext.stopIfNeeded();
		}
	}
	
	/**
	 * Clears all the lists in all DAO handlers
	 */
	public void clearChangesFromDaos(){
		// Acts only on the handlers; the DAOs, their caches and the database are left as they are.
		for ( IDBDaoHandler<?> daoHandler : daoHandlers.values() ) {
			daoHandler.clear();
		}
	}
	
	/**
	 * Every setter below follows one pattern: store the handler's DAO in its typed field, then
	 * register the handler under the entity class. Calling a setter again replaces the field and
	 * the map entry. If the new DAO is a different object, it is added to daos alongside the old
	 * one, pushing the count past daoCount.
	 */
	public void setAtomicMessageDaoHandler(
			IDBDaoHandler<AtomicMessage> atomicMessageDaoHandlerParam) {
		this.atomicMessageDao = atomicMessageDaoHandlerParam.getDao();
		this.registerDaoHandler(AtomicMessage.class, atomicMessageDaoHandlerParam);
	}

	public void setAtomicMessageHtmlDataDaoHandler(
			IDBDaoHandler<AtomicMessageHtmlDataWrapper> atomicMessageHtmlDataDaoHandlerParam) {
		this.atomicMessageHtmlDataDao = atomicMessageHtmlDataDaoHandlerParam.getDao();
		this.registerDaoHandler(AtomicMessageHtmlDataWrapper.class, atomicMessageHtmlDataDaoHandlerParam);
	}

	public void setAtomicMessageMetaDataDaoHandler(
			IDBDaoHandler<AtomicMessageMetaData> atomicMessageMetaDataDaoHandlerParam) {
		this.atomicMessageMetaDataDao = atomicMessageMetaDataDaoHandlerParam.getDao();
		this.registerDaoHandler(AtomicMessageMetaData.class, atomicMessageMetaDataDaoHandlerParam);
	}

	public void setAtomicMessageToEmailMappingDaoHandler(
			IDBDaoHandler<AtomicMessageToEmailMapping> atomicMessageToEmailMappingDaoHandlerParam) {
		this.atomicMessageToEmailMappingDao = atomicMessageToEmailMappingDaoHandlerParam.getDao();
		this.registerDaoHandler(AtomicMessageToEmailMapping.class, atomicMessageToEmailMappingDaoHandlerParam);
	}

	public void setParsingDataContentDBWrapperDaoHandler(
			IDBDaoHandler<ParsingDataContentDBWrapper> parsingDataContentDBWrapperDaoHandlerParam) {
		this.parsingDataContentDBWrapperDao = parsingDataContentDBWrapperDaoHandlerParam.getDao();
		this.registerDaoHandler(ParsingDataContentDBWrapper.class, parsingDataContentDBWrapperDaoHandlerParam);
	}

	public void setEmailDaoHandler(
			IDBDaoHandler<Email> emailDaoHandlerParam) {
		this.emailDao = emailDaoHandlerParam.getDao();
		this.registerDaoHandler(Email.class, emailDaoHandlerParam);
	}

	public void setEmailMetadataDaoHandler(
			IDBDaoHandler<EmailMetadata> emailMetadataDaoHandlerParam) {
		this.emailMetadataDao = emailMetadataDaoHandlerParam.getDao();
		this.registerDaoHandler(EmailMetadata.class, emailMetadataDaoHandlerParam);
	}

	public void setEmailToReferenceMappingDaoHandler(
			IDBDaoHandler<EmailToReferenceMapping> emailToReferenceMappingDaoHandlerParam) {
		this.emailToReferenceMappingDao = emailToReferenceMappingDaoHandlerParam.getDao();
		this.registerDaoHandler(EmailToReferenceMapping.class, emailToReferenceMappingDaoHandlerParam);
	}

	public void setClientIdToEmailMappingDaoHandler(
			IDBDaoHandler<ClientIdToEmailMapping> emailToClientIdMappingDaoHandlerParam) {
		this.clientIdToEmailMappingDao = emailToClientIdMappingDaoHandlerParam.getDao();
		this.registerDaoHandler(ClientIdToEmailMapping.class, emailToClientIdMappingDaoHandlerParam);
	}

	public void setConversationDaoHandler(
			IDBDaoHandler<Conversation> conversationDaoHandlerParam) {
		this.conversationDao = conversationDaoHandlerParam.getDao();
		this.registerDaoHandler(Conversation.class, conversationDaoHandlerParam);
	}

	public void setConversationToSubjectMappingDaoHandler(
			IDBDaoHandler<ConversationToSubjectMapping> conversationToSubjectMappingDaoHandlerParam) {
		this.conversationToSubjectMappingDao = conversationToSubjectMappingDaoHandlerParam.getDao();
		this.registerDaoHandler(ConversationToSubjectMapping.class, conversationToSubjectMappingDaoHandlerParam);
	}

	public void setContactDaoHandler(
			IDBDaoHandler<Contact> contactDaoHandlerParam) {
		this.contactDao = contactDaoHandlerParam.getDao();
		this.registerDaoHandler(Contact.class, contactDaoHandlerParam);
	}

	public void setAdditionDaoHandler(
			IDBDaoHandler<Addition> additionDaoHandlerParam) {
		this.additionDao = additionDaoHandlerParam.getDao();
		this.registerDaoHandler(Addition.class, additionDaoHandlerParam);
	}

	public void setEmailSuffixContextDaoHandler(
			IDBDaoHandler<EmailSuffixContext> emailSuffixContextDaoHandlerParam) {
		this.emailSuffixContextDao = emailSuffixContextDaoHandlerParam.getDao();
		this.registerDaoHandler(EmailSuffixContext.class, emailSuffixContextDaoHandlerParam);
	}

	public void setExternalObjectDaoHandler(
			IDBDaoHandler<ExternalObject> externalObjectDaoHandlerParam) {
		this.externalObjectDao = externalObjectDaoHandlerParam.getDao();
		this.registerDaoHandler(ExternalObject.class, externalObjectDaoHandlerParam);
	}

	public void setIntextDaoHandler(IDBDaoHandler<Intext> intextDaoHandlerParam) {
		this.intextDao = intextDaoHandlerParam.getDao();
		this.registerDaoHandler(Intext.class, intextDaoHandlerParam);
	}

	public void setEngineStateDaoHandler(
			IDBDaoHandler<EngineState> engineStateDaoHandlerParam) {
		this.engineStateDao = engineStateDaoHandlerParam.getDao();
		this.registerDaoHandler(EngineState.class, engineStateDaoHandlerParam);
	}

	public void setAtomicMessageToReferenceMappingDaoHandler(
			IDBDaoHandler<AtomicMessageToReferenceMapping> _atomicMessageToReferenceMappingDao ) {
		this.atomicMessageToReferenceMappingDao = _atomicMessageToReferenceMappingDao.getDao();
		this.registerDaoHandler(AtomicMessageToReferenceMapping.class, _atomicMessageToReferenceMappingDao);
	}

	public void setContactToEmailAddressDaoHandler(
			IDBDaoHandler<ContactToEmailAddressMapping> _contactToEmailAddressMappingDao ) {
		this.contactToEmailAddressDao = _contactToEmailAddressMappingDao.getDao();
		this.registerDaoHandler(ContactToEmailAddressMapping.class, _contactToEmailAddressMappingDao);
	}

	public void setContactToContactNameDaoHandler(
			IDBDaoHandler<ContactToContactNameMapping> _contactToContactNameMappingDao) {
		this.contactToContactNameDao = _contactToContactNameMappingDao.getDao();
		this.registerDaoHandler(ContactToContactNameMapping.class, _contactToContactNameMappingDao);
	}

	public void setConversationStructureDaoHandler(
			IDBDaoHandler<ConversationStructure> conversationStructureDaoHandlerParam) {
		this.conversationStructureDao = conversationStructureDaoHandlerParam.getDao();
		this.registerDaoHandler(ConversationStructure.class, conversationStructureDaoHandlerParam);
		
	}

	public void setClientIdToContactIdMappingDaoHandler(
			IDBDaoHandler<ClientIdToContactIdMapping> _clientIdToContactIdMappingDao) {
		this.clientIdToContactIdMappingDao = _clientIdToContactIdMappingDao.getDao();
		this.registerDaoHandler(ClientIdToContactIdMapping.class, _clientIdToContactIdMappingDao);
	}

	/**
	 * This is the last of the 23 setters. Adding an entity type needs a new field, a new setter
	 * and a higher daoCount to keep allDaosRegistered true.
	 */
	public void setContactIdAndEptEndHashToAtomicMessageMappingDaoHandler(
			IDBDaoHandler<ContactIdAndEptEndHashToAtomicMessageMapping> _contactIdAndEptEndHashToAtomicMessageMappingDao) {
		this.contactIdAndEptEndHashToAtomicMessageMappingDao = _contactIdAndEptEndHashToAtomicMessageMappingDao.getDao();
		this.registerDaoHandler(ContactIdAndEptEndHashToAtomicMessageMapping.class, _contactIdAndEptEndHashToAtomicMessageMappingDao);
	}
	
}
