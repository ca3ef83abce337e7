package com.valvoza.db.dbProxy;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.valvoza.db.utils.DaoWrapper;

import java.sql.SQLException;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Utility class to create DaoSet objects.
 *
 */
public class DaoSetUtils {

	private static final Logger logger = Logger.getLogger(DaoSetUtils.class);

    /**
     * Per-entity wrapper prototypes, filled through the setters below and read only by
     * createDaoSetFromConnection, which uses every one of them, so all must be non-null before it
     * is called.
     */
    DaoWrapper<Addition> additionDao;
    DaoWrapper<AtomicMessage> atomicMessageDao;
    DaoWrapper<AtomicMessageHtmlDataWrapper> atomicMessageHtmlDataDao;
    DaoWrapper<AtomicMessageMetaData> atomicMessageMetaDataDao;
    DaoWrapper<AtomicMessageToEmailMapping> atomicMessageToEmailMappingDao;
    DaoWrapper<ParsingDataContentDBWrapper> parsingDataContentDBWrapperDao;
	DaoWrapper<Contact> contactDao;
	DaoWrapper<Conversation> conversationDao;
	DaoWrapper<ConversationToSubjectMapping> conversationToSubjectMappingDao;
    DaoWrapper<Email> emailDao;
	DaoWrapper<EmailSuffixContext> emailSuffixContextDao;
	DaoWrapper<EmailMetadata> emailMetadataDao;
	DaoWrapper<EmailToReferenceMapping> emailToReferenceMappingDao;
	DaoWrapper<ClientIdToEmailMapping> clientIdToEmailMappingDao;
	DaoWrapper<AtomicMessageToReferenceMapping> atomicMessageToReferenceMappingDao;
    DaoWrapper<ContactToEmailAddressMapping> contactToEmailAddressMappingDao;
    DaoWrapper<ContactToContactNameMapping> contactToContactNameMappingDao;
	DaoWrapper<ClientIdToContactIdMapping> clientIdToContactIdMappingDao;
	DaoWrapper<ContactIdAndEptEndHashToAtomicMessageMapping> contactIdAndEptEndHashToAtomicMessageMappingDao;
	DaoWrapper<ExternalObject> externalObjectDao;
	DaoWrapper<Intext> intextDao;
	DaoWrapper<EngineState> engineStateDao;
	DaoWrapper<ConversationStructure> conversationStructureDao;
	
	/**
	 * Returns a new DaoSet whose handlers are all bound to connectionSource. It returns null if
	 * creating any handler or running initialize throws SQLException; the partly filled set is
	 * then dropped and the error logged, so callers must check for null. A wrapper field left null
	 * raises NullPointerException, which this catch does not handle.
	 */
	public DaoSet createDaoSetFromConnection(ConnectionSource connectionSource){
	    DaoSet daoSet = new DaoSet();

	    try {
            // Handlers are created one after another; the first SQLException ends the sequence, so
            // the handlers after it are never created.
            daoSet.setAdditionDaoHandler(additionDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setAtomicMessageDaoHandler(atomicMessageDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setAtomicMessageHtmlDataDaoHandler(atomicMessageHtmlDataDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setAtomicMessageMetaDataDaoHandler(atomicMessageMetaDataDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setAtomicMessageToEmailMappingDaoHandler(atomicMessageToEmailMappingDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setParsingDataContentDBWrapperDaoHandler(parsingDataContentDBWrapperDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setContactDaoHandler(contactDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setConversationDaoHandler(conversationDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setConversationToSubjectMappingDaoHandler(conversationToSubjectMappingDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setEmailDaoHandler(emailDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setEmailSuffixContextDaoHandler(emailSuffixContextDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setEmailMetadataDaoHandler(emailMetadataDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setEmailToReferenceMappingDaoHandler(emailToReferenceMappingDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setClientIdToEmailMappingDaoHandler(clientIdToEmailMappingDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setAtomicMessageToReferenceMappingDaoHandler(atomicMessageToReferenceMappingDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setContactToEmailAddressDaoHandler(contactToEmailAddressMappingDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setContactToContactNameDaoHandler(contactToContactNameMappingDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setClientIdToContactIdMappingDaoHandler(clientIdToContactIdMappingDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setContactIdAndEptEndHashToAtomicMessageMappingDaoHandler(contactIdAndEptEndHashToAtomicMessageMappingDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setExternalObjectDaoHandler(externalObjectDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setIntextDaoHandler(intextDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setEngineStateDaoHandler(engineStateDao.createDaoHandlerForConnection(connectionSource));
            daoSet.setConversationStructureDaoHandler(conversationStructureDao.createDaoHandlerForConnection(connectionSource));
            
            // Runs only after every handler has been installed; a SQLException here takes the same
            // null-returning path as a failed handler.
            daoSet.initialize(connectionSource);
        } catch (SQLException exception) {
            logger.error("caught exception while trying to create Dao: ", exception);
            return null;
        }
		
		return daoSet;
    }
	
    /**
     * Sets the auto-checkpoint threshold back to 1000 pages, which is SQLite's default, so the WAL
     * is copied into the main file roughly every 1000 pages. It has no effect when the WAL flag is
     * false or the set has no email DAO.
     */
    public void adjustCheckpointSizeToNormal(DaoSet daoSet) {
        setWalAutoCheckpoint(daoSet, 1000);
        
        logger.debug("Finished empty transaction.");
    }
    
    /**
     * Raises the threshold tenfold to 10000 pages, so SQLite checkpoints less often and the WAL
     * file can grow larger in between; adjustCheckpointSizeToNormal restores 1000.
     */
    public void adjustCheckpointSizeToHigh(DaoSet daoSet) {
        setWalAutoCheckpoint(daoSet, 10000);
    }
    
    private void setWalAutoCheckpoint(DaoSet daoSet, int numberOfPages) {
        if (!isJournalModeWal()) {
            return;
        }
        
        try {
            LogMF.debug(logger, "Setting WAL auto check point to [{0}] pages", numberOfPages);
            
            if (daoSet.emailDao == null) {
                return;
            }
            daoSet.emailDao.executeRaw("PRAGMA wal_autocheckpoint="+numberOfPages+";");
            
            logger.debug("Finished running pragmas.");
        } catch (SQLException exception) {
            logger.error("caught exception while setting auto-checkpoint size: ", exception);
        }
    }

    private void runCheckpoint(DaoSet daoSet) {
        if (!isJournalModeWal()) {
            return;
        }
        
        try {
            logger.debug("Instructing DB to perform a checkpoint.");

            if (daoSet.emailDao == null) {
                return;
            }
            daoSet.emailDao.executeRaw("PRAGMA wal_checkpoint;");
            
            logger.debug("Finished running pragmas.");
        } catch (SQLException exception) {
            logger.error("caught exception while trying perform checkpoint: ", exception);
        }
    }
    
    /**
     * Configure SQLite properties. This will impact the behavior of the SQLite driver.
     * 
     * @param daoSet
     *            The DaoSet that will be used to send queries.
     */
    public static void configureSqlite(DaoSet daoSet) {
        
        // Nothing is sent unless the static flag is already true, so setIsJournalModeWal or
        // set_isJournalModeWal must run first; otherwise the database keeps whatever journal mode
        // it had.
        if (!isJournalModeWal()) {
            return;
        }
        
        logger.debug("Configuring SQLite journal mode to WAL.");
        try {
            
            if (daoSet.emailDao == null) {
                return;
            }
            // SQLite stores WAL mode in the database file itself, so connections opened later also
            // use WAL.
            daoSet.emailDao.executeRaw("PRAGMA journal_mode = WAL;");

            logger.debug("Configuring synchronous mode to NORMAL.");
            daoSet.emailDao.executeRaw("PRAGMA synchronous = NORMAL;");

            logger.debug("Finished running pragmas.");

        } catch (SQLException e) {
            logger.error("caught exception: ", e);
        }
    }

    /**
     * Do any post-creation initialization of the DAO
     * 
     */
    public static void initDao(Dao<?,?> dao, ObjectCache objectCache) {
        // The object cache is the only post-creation step; a SQLException there is logged and
        // swallowed, which leaves the DAO without the cache.
        initObjectCache(dao, objectCache);
    }
    
    /** init the object cache */
    private static void initObjectCache(Dao<?,?> dao, ObjectCache objectCache) {
        try {
            // In ORMLite, passing null here turns caching off for this DAO.
            dao.setObjectCache(objectCache);
        } catch (SQLException e) {
            logger.error("Caught on exception: ", e);
        }
    }

    /** whether this DB is in WAL mode. */
    private static boolean journalModeWal;

    /** @return whether this DB is in WAL mode. */
    public static boolean isJournalModeWal() {
        // The field is static, so one value governs every instance and every DaoSet; it starts
        // false, which makes all WAL paths no-ops until a setter runs.
        return journalModeWal;
    }
    
    /**
     * Instance method that writes the static flag, so calling it on any instance changes behaviour
     * for all of them; it has the same effect as set_isJournalModeWal.
     */
    public void setIsJournalModeWal(boolean isJournalModeWal) {
        journalModeWal = isJournalModeWal;
    }

    public DaoWrapper<Addition> getAdditionDao() {
        return additionDao;
    }
    public void setAdditionDao(DaoWrapper<Addition> additionDao) {
        this.additionDao = additionDao;
    }
    public DaoWrapper<AtomicMessage> getAtomicMessageDao() {
        return atomicMessageDao;
    }
    public void setAtomicMessageDao(DaoWrapper<AtomicMessage> atomicMessageDao) {
        this.atomicMessageDao = atomicMessageDao;
    }
    public DaoWrapper<AtomicMessageHtmlDataWrapper> getAtomicMessageHtmlDataDao() {
        return atomicMessageHtmlDataDao;
    }
    public void setAtomicMessageHtmlDataDao(DaoWrapper<AtomicMessageHtmlDataWrapper> atomicMessageHtmlDataDao) {
        this.atomicMessageHtmlDataDao = atomicMessageHtmlDataDao;
    }
    public DaoWrapper<AtomicMessageMetaData> getAtomicMessageMetaDataDao() {
        return atomicMessageMetaDataDao;
    }
    public void setAtomicMessageMetaDataDao(DaoWrapper<AtomicMessageMetaData> atomicMessageMetaDataDao) {
        this.atomicMessageMetaDataDao = atomicMessageMetaDataDao;
    }
    public DaoWrapper<AtomicMessageToEmailMapping> getAtomicMessageToEmailMappingDao() {
        return atomicMessageToEmailMappingDao;
    }
    public void setAtomicMessageToEmailMappingDao(DaoWrapper<AtomicMessageToEmailMapping> atomicMessageToEmailMappingDao) {
        this.atomicMessageToEmailMappingDao = atomicMessageToEmailMappingDao;
    }
    public DaoWrapper<ParsingDataContentDBWrapper> getParsingDataContentDBWrapperDao() {
        return parsingDataContentDBWrapperDao;
    }
    public void setParsingDataContentDBWrapperDao(DaoWrapper<ParsingDataContentDBWrapper> parsingDataContentDBWrapperDao) {
        this.parsingDataContentDBWrapperDao = parsingDataContentDBWrapperDao;
    }
	public DaoWrapper<Contact> getContactDao() {
		return contactDao;
	}
	public void setContactDao(DaoWrapper<Contact> contactDao) {
		this.contactDao = contactDao;
	}
	public DaoWrapper<Conversation> getConversationDao() {
		return conversationDao;
	}
	public void setConversationDao(DaoWrapper<Conversation> conversationDao) {
		this.conversationDao = conversationDao;
	}
    public DaoWrapper<Email> getEmailDao() {
        return emailDao;
    }
    public void setEmailDao(DaoWrapper<Email> emailDao) {
        this.emailDao = emailDao;
    }
    public DaoWrapper<EmailSuffixContext> getEmailSuffixContextDao() {
        return emailSuffixContextDao;
    }
    public void setEmailSuffixContextDao(DaoWrapper<EmailSuffixContext> emailSuffixContextDao) {
        this.emailSuffixContextDao = emailSuffixContextDao;
    }
    public DaoWrapper<EmailMetadata> getEmailMetadataDao() {
        return emailMetadataDao;
    }
    public void setEmailMetadataDao(DaoWrapper<EmailMetadata> emailMetadataDao) {
        this.emailMetadataDao = emailMetadataDao;
    }
    public DaoWrapper<EmailToReferenceMapping> getEmailToReferenceMappingDao() {
        return emailToReferenceMappingDao;
    }
    public void setEmailToReferenceMappingDao(DaoWrapper<EmailToReferenceMapping> emailToReferenceMappingDao) {
        this.emailToReferenceMappingDao = emailToReferenceMappingDao;
    }
    public DaoWrapper<ClientIdToEmailMapping> getClientIdToEmailMappingDao() {
        return clientIdToEmailMappingDao;
    }
    public void setClientIdToEmailMappingDao(DaoWrapper<ClientIdToEmailMapping> clientIdToEmailMappingDao) {
        this.clientIdToEmailMappingDao = clientIdToEmailMappingDao;
    }
    public DaoWrapper<AtomicMessageToReferenceMapping> getAtomicMessageToReferenceMappingDao() {
        return atomicMessageToReferenceMappingDao;
    }
    public void setAtomicMessageToReferenceMappingDao(
            DaoWrapper<AtomicMessageToReferenceMapping> atomicMessageToReferenceMappingDao) {
        this.atomicMessageToReferenceMappingDao = atomicMessageToReferenceMappingDao;
    }
    public DaoWrapper<ExternalObject> getExternalObjectDao() {
        return externalObjectDao;
    }
    public void setExternalObjectDao(DaoWrapper<ExternalObject> externalObjectDao) {
        this.externalObjectDao = externalObjectDao;
    }
    public DaoWrapper<Intext> getIntextDao() {
        return intextDao;
    }

    public DaoWrapper<ConversationStructure> getConversationStructureDao() {
        return conversationStructureDao;
    }

    /**
     * The parameter name differs from the field, but the value is stored in
     * conversationStructureDao.
     */
    public void setConversationStructureDao(DaoWrapper<ConversationStructure> emailStructureDao) {
        this.conversationStructureDao = emailStructureDao;
    }

    public void setIntextDao(DaoWrapper<Intext> intextDao) {
        this.intextDao = intextDao;
    }
    
    public DaoWrapper<EngineState> getEngineStateDao() {
        return engineStateDao;
    }
    
    public void setEngineStateDao(DaoWrapper<EngineState> engineStateDao) {
        this.engineStateDao = engineStateDao;
    }
    
	/**
	 * Static alias of isJournalModeWal that reads the same field.
	 */
	public static boolean is_isJournalModeWal() {
		return journalModeWal;
	}

	/**
	 * Static counterpart of setIsJournalModeWal, usable before any DaoSetUtils instance exists.
	 */
	public static void set_isJournalModeWal(boolean isJournalModeWal) {
		DaoSetUtils.journalModeWal = isJournalModeWal;
	}
	
    /**
     * These mapping wrappers have setters but no getters here; createDaoSetFromConnection still
     * needs them set.
     */
    public void setContactToEmailAddressMappingDao(DaoWrapper<ContactToEmailAddressMapping> contactToEmailAddressMappingDao) {
        this.contactToEmailAddressMappingDao = contactToEmailAddressMappingDao;
    }

    public void setContactToContactNameMappingDao(DaoWrapper<ContactToContactNameMapping> contactToContactNameMappingDao) {
        this.contactToContactNameMappingDao = contactToContactNameMappingDao;
    }
    
    public void setConversationToSubjectMappingDao(DaoWrapper<ConversationToSubjectMapping> conversationToSubjectMappingDao) {
        this.conversationToSubjectMappingDao = conversationToSubjectMappingDao;
    }

    public void setClientIdToContactIdMappingDao(DaoWrapper<ClientIdToContactIdMapping> clientIdToContactIdMappingDao) {
        this.clientIdToContactIdMappingDao = clientIdToContactIdMappingDao;
    }
    
    public void setContactIdAndEptEndHashToAtomicMessageMappingDao(DaoWrapper<ContactIdAndEptEndHashToAtomicMessageMapping> contactIdAndEptEndHashToAtomicMessageMappingDao) {
        this.contactIdAndEptEndHashToAtomicMessageMappingDao = contactIdAndEptEndHashToAtomicMessageMappingDao;
    }
}
