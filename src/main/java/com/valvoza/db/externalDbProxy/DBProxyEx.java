/*
 * DBProxyEx answers external per-user requests by resolving the user's internal DB proxy through
 * usersManagerGetter, querying it, and wrapping the internal objects converted by
 * DBIntefaceCoverter in status-bearing result objects. When no proxy is found, most lookups return
 * UNKNOWN_ERROR if the user still exists and USER_DOESNT_EXIST otherwise. Email reads also go
 * through verifyCacheUpdated. It compares the email's conversation generation against
 * lastConversationGenerations and flushes the proxy cache and refreshes the email when that
 * generation has moved. Timings go to performanceLogger and to StatisticsCollector utilities.
 * setUsersManagerGetter must be called before refresh or any lookup that takes a userId.
 */
package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IAtomicMessageToEmailMapping;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.externalDataModel.IAtomicMessageMetadataAndContactDataEx;
import com.valvoza.commons.externalDataModel.IAtomicMessageToEmailMappingEx;
import com.valvoza.commons.externalDataModel.IContactEx;
import com.valvoza.commons.externalDataModel.IDataModelElementEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.interfaces.IExternalAtomicMessageGetter;
import com.valvoza.commons.interfaces.IExternalDBProxy;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.IUsersManagerToDbProxyGetter;
import com.valvoza.commons.interfaces.results.BooleanResult;
import com.valvoza.commons.interfaces.results.ContactExResult;
import com.valvoza.commons.interfaces.results.EmailExResult;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.interfaces.results.IConversationExResult;
import com.valvoza.commons.interfaces.results.IEmailSuffixContextExResult;
import com.valvoza.commons.interfaces.results.IEngineStatisticsExResult;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.Pair;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.SLACounter;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.HashMap;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * 
 * Implements DBProxy interface
 */
public class DBProxyEx implements IExternalAtomicMessageGetter, IExternalDBProxy {

	//in milliseconds
	private static final long SLA_FAST_LIMIT_1 = 20;
	/**
	 * Together with SLA_FAST_LIMIT_1, these give the fast, medium and slow bounds in milliseconds
	 * that every SLA-counted method here passes to addValueByLimits.
	 */
	private static final long SLA_MEDIUM_LIMIT_1 = 100;
	private static final long SLA_SLOW_LIMIT_1 = 500;

	private static final long SLA_FAST_LIMIT_2 = 20;
	private static final long SLA_MEDIUM_LIMIT_2 = 100;
	private static final long SLA_SLOW_LIMIT_2 = 500;

	private static final long SLA_FAST_LIMIT_3 = 20;
	private static final long SLA_MEDIUM_LIMIT_3 = 100;
	private static final long SLA_SLOW_LIMIT_3 = 500;


	private static final Logger logger = Logger.getLogger(DBProxyEx.class);
	/**
	 * The name is "performance." followed by this class's logger name, so log4j treats it as a
	 * child of the "performance" logger and its timing output can be configured apart from the
	 * ordinary log.
	 */
	private static final Logger performanceLogger = Logger.getLogger("performance." + logger.getName());


	/**
	 * Package-private and null until setUsersManagerGetter is called; it supplies both the
	 * per-user DB proxy and the user-existence check.
	 */
	IUsersManagerToDbProxyGetter usersManagerGetter;

    /**
     * Maps a (userId, email id) pair to the last conversation generation seen when that email was
     * read. It is keyed by email, not conversation, so each email of a conversation keeps its own
     * entry. It is read and written only in updateCacheIfGenerationChanged.
     */
    private final HashMap<Pair<String, Integer>,Long> lastConversationGenerations = new HashMap<Pair<String, Integer>,Long>();

	@Override
	public IEmailSuffixContextExResult getEmailSuffixContextBySuffixId(String userId, int id) {
		// Every call throws, so callers get no result object for suffix lookups.
		throw new UnsupportedOperationException("Not implemented yet");
	}

	@Override
	public EmailExResult getEmailByClientId(String userId, String id) {
		// Both utilities are looked up by name from the shared StatisticsCollector, so every call
		// adds to the same named counters.
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: DBProxyEx - getEmailByClientId");
		SLACounter slaUtil = StatisticsCollector.getSLACounterUtilByName("External: DBProxyEx - getEmailByClientId - SLA counter");

		IInternalDBProxy dbProxy = usersManagerGetter.getDBProxy(userId);
		if(dbProxy == null) {
			// A null proxy for a user who still exists is reported as UNKNOWN_ERROR with a
			// warning; otherwise the user is reported as missing. Neither early return records
			// into slaUtil.
			if (usersManagerGetter.checkIfUserExists(userId).getResult()) {
				LogMF.warn(logger,
						"Encountered error which getting email by userId when accessing DB. UserId [{0}]. ClientId [{1}].",
						userId, id);
				return new EmailExResult(ExternalResultsStatus.UNKNOWN_ERROR, null);
			}else{
				return new EmailExResult(ExternalResultsStatus.USER_DOESNT_EXIST, null);
			}
		}
		IEmail emailByClientId = dbProxy.getEmailByClientId(id);
		LogMF.debug(performanceLogger, "Requested email with client id {0}. Recieved object in {1} milliseconds.",
				id, perfUtil.getCurrentIterationTime());

        // This runs before the digestion check on purpose. When the conversation generation
        // changed, verifyCacheUpdated refreshes this same email object in place, so the check
        // below sees the refreshed state.
        verifyCacheUpdated(userId,emailByClientId);

		// A missing email and a partly digested one both map to EMAIL_DOESNT_EXIST, so callers
		// cannot tell them apart.
		if (emailByClientId == null || !emailByClientId.isCompletelyDigested()) {
			LogMF.debug(logger, "Requested email with client id {0}. Email does not exist, or was not completly digested. returning null",
					id);
			LogMF.debug(performanceLogger,
					"Requested email with client id {0}. Email does not exist, or was not completly digested. Total processing time was {1} milliseconds.",
					id, perfUtil.stop());
			// The value returned by this stop() call is what the SLA counter buckets against the
			// _1 limits.
			slaUtil.addValueByLimits(perfUtil.stop(), SLA_FAST_LIMIT_1, SLA_MEDIUM_LIMIT_1, SLA_SLOW_LIMIT_1);
			return new EmailExResult(ExternalResultsStatus.EMAIL_DOESNT_EXIST, null);
		}
		// The converter returns the external wrapper as a general type, hence the cast to EmailEx.
		EmailEx convert = (EmailEx) DBIntefaceCoverter.convert(emailByClientId, EmailEx.class);
		LogMF.debug(performanceLogger,
				"Requested email with client id {0}. Total processing time was {1} milliseconds.",
				id, perfUtil.stop());
		slaUtil.addValueByLimits(perfUtil.stop(), SLA_FAST_LIMIT_1, SLA_MEDIUM_LIMIT_1, SLA_SLOW_LIMIT_1);
		return new EmailExResult(ExternalResultsStatus.OK, convert);
	}

	@Override
	public BooleanResult emailWithClientIdExistsAndCompletelyHandled(String userId, String id) {
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: DBProxyEx - emailWithClientIdExistsAndCompletelyHandled");
		// The lookup and status mapping live in checkEmailHandledByClientId; this method only
		// wraps it with timing and SLA counting.
		BooleanResult  res = checkEmailHandledByClientId(userId, id);
		LogMF.trace(performanceLogger,"Checked if email with client id {0} exists and handled. Total processing time was {1} milliseconds.",
				id, perfUtil.stop());
		SLACounter slaUtil = StatisticsCollector.getSLACounterUtilByName("External: DBProxyEx - emailWithClientIdExistsAndCompletelyHandled - SLA counter");
		slaUtil.addValueByLimits(perfUtil.stop(), SLA_FAST_LIMIT_1, SLA_MEDIUM_LIMIT_1, SLA_SLOW_LIMIT_1);
		return res;
	}

	private BooleanResult checkEmailHandledByClientId(String userId, String id) {
		IInternalDBProxy dbProxy = usersManagerGetter.getDBProxy(userId);
		if(dbProxy == null) {
			if (usersManagerGetter.checkIfUserExists(userId).getResult()) {
				LogMF.warn(logger,
						"Encountered error which getting email by userId when accessing DB. UserId [{0}]. ClientId [{1}].",
						userId, id);
				return new BooleanResult(ExternalResultsStatus.UNKNOWN_ERROR, null);
			}else{
				return new BooleanResult(ExternalResultsStatus.USER_DOESNT_EXIST, null);
			}
		}
		// Only this path carries a value; the failure statuses above carry null, so callers must
		// check the status before reading the boolean.
		return new BooleanResult(ExternalResultsStatus.OK,
				dbProxy.emailWithClientIdExistsAndCompletelyHandled(id));
	}

	@Override
	public ContactExResult getContactByEmailAddress(String userId, String emailAddress) {
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: DBProxyEx - getContactByEmailAddress");
		IInternalDBProxy dbProxy = usersManagerGetter.getDBProxy(userId);
		if(dbProxy == null) {
			if (usersManagerGetter.checkIfUserExists(userId).getResult()) {
				LogMF.warn(logger,
						"Encountered error which getting contact by email address when accessing DB. UserId [{0}].",
						userId);
				return new ContactExResult(ExternalResultsStatus.UNKNOWN_ERROR, null);
			}else{
				return new ContactExResult(ExternalResultsStatus.USER_DOESNT_EXIST, null);
			}
		}
		// Only the address is filled into ContactData; the other two fields are passed as null, so
		// the internal lookup matches on address alone.
		IContact contact = dbProxy.getContactByAddressOrClientId(new ContactData(null, emailAddress, null));
		IContactEx convert = (IContactEx) DBIntefaceCoverter.convert(contact, ContactEx.class);
		// Unlike the email methods, this records no SLA value. Every call that reaches this point
		// returns OK.
		perfUtil.stop();
		return new ContactExResult(ExternalResultsStatus.OK, convert);
	}

	@Override
	public void refresh(String userId, IDataModelElementEx element) {
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: DBProxyEx - Refresh");
		IInternalDBProxy dbProxy = usersManagerGetter.getDBProxy(userId);
		// Returns silently when there is no proxy, without checking whether the user exists, so
		// the element is simply left as it was.
		if(dbProxy == null) {
			return;
		}
		// The element must also implement IDataModelExInternalFunctions; otherwise the cast throws
		// ClassCastException. The internal implementor it exposes is what the proxy refreshes.
		dbProxy.refresh(((IDataModelExInternalFunctions)element).getImplementor());
		LogMF.debug(performanceLogger, "Refreshing element with id {0}. Total processing time was {1} milliseconds.",
				element.getId(), perfUtil.stop());
	}

	@Override
	public EmailExResult getEmail(String userId, int id) {
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: DBProxyEx - getEmail");
		SLACounter slaUtil = StatisticsCollector.getSLACounterUtilByName("External: DBProxyEx - getEmail - SLA counter");

		IInternalDBProxy dbProxy = usersManagerGetter.getDBProxy(userId);
		if(dbProxy == null) {
			if (usersManagerGetter.checkIfUserExists(userId).getResult()) {
				LogMF.warn(logger,
						"Encountered error which getting email by userId when accessing DB. UserId [{0}]. ClientId [{1}].",
						userId, id);
				// On this path the timer is stopped but nothing goes into slaUtil, while the
				// USER_DOESNT_EXIST branch below does record its time.
				perfUtil.stop();
				return new EmailExResult(ExternalResultsStatus.UNKNOWN_ERROR, null);
			}else{
				slaUtil.addValueByLimits(perfUtil.stop(), SLA_FAST_LIMIT_1, SLA_MEDIUM_LIMIT_1, SLA_SLOW_LIMIT_1);
				return new EmailExResult(ExternalResultsStatus.USER_DOESNT_EXIST, null);
			}
		}
		IEmail email = dbProxy.getEmail(id);
		LogMF.debug(performanceLogger,
				"Requested email with id {0}. Recieved object in {1} milliseconds.",
				id, perfUtil.getCurrentIterationTime());

        // Same ordering as in getEmailByClientId: a generation change refreshes the email in place
        // before its digestion state is checked.
        verifyCacheUpdated(userId,email);

		if (email == null || !email.isCompletelyDigested()) {
			// Here this case is logged at warn, whereas getEmailByClientId logs the same case only
			// at debug.
			LogMF.warn(logger, "Requested email  with id {0}. Email doesn't exist or was not completly digested. returning null", id);

			LogMF.debug(performanceLogger, "Requested email  with id {0}. Email doesn't exist or not completly digested. Total processing time was {1} milliseconds.",
						id, perfUtil.stop());
			slaUtil.addValueByLimits(perfUtil.stop(), SLA_FAST_LIMIT_1, SLA_MEDIUM_LIMIT_1, SLA_SLOW_LIMIT_1);
			return new EmailExResult(ExternalResultsStatus.EMAIL_DOESNT_EXIST, null);
		}

		EmailEx convert = (EmailEx) DBIntefaceCoverter.convert(email, EmailEx.class);
		LogMF.debug(performanceLogger,
				"Requested email with id {0}. Total processing time was {1} milliseconds.",
				id, perfUtil.stop());
		slaUtil.addValueByLimits(perfUtil.stop(), SLA_FAST_LIMIT_1, SLA_MEDIUM_LIMIT_1, SLA_SLOW_LIMIT_1);
		return new EmailExResult(ExternalResultsStatus.OK, convert);


	}

	@Override
	public IConversationExResult getConversation(String userId, int id) {
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: DBProxyEx - getConversation");

		IInternalDBProxy dbProxy = usersManagerGetter.getDBProxy(userId);
		if(dbProxy == null) {
			if (usersManagerGetter.checkIfUserExists(userId).getResult()) {
				LogMF.warn(logger,
						"Encountered error which getting conversation by userId when accessing DB. UserId [{0}]. Conversation id [{1}].",
						userId, id);
				perfUtil.stop();
				return new IConversationExResult(ExternalResultsStatus.UNKNOWN_ERROR, null);
			}else {
				perfUtil.stop();
				return new IConversationExResult(ExternalResultsStatus.USER_DOESNT_EXIST, null);
			}
		}
		IConversation conversation = dbProxy.getConversation(id);
		LogMF.debug(performanceLogger,
				"Requested conversation with id {0}. Recieved object in {1} milliseconds.",
				id, perfUtil.getCurrentIterationTime());

		// Only null is checked here; there is no digestion check, and the status reused for a
		// missing conversation is EMAIL_DOESNT_EXIST.
		if (conversation == null) {
			LogMF.warn(logger, "Requested conversation  with id {0}. Conversation doesn't exist or was not completly digested. returning null", id);
			LogMF.debug(performanceLogger, "Requested conversation with id {0}. Conversation doesn't exist. Total processing time was {1} milliseconds.",
						id, perfUtil.stop());
			return new IConversationExResult(ExternalResultsStatus.EMAIL_DOESNT_EXIST, null);
		}
		// The converted ConversationEx is returned without going through verifyCacheUpdated, so
		// conversation reads never touch lastConversationGenerations.
		ConversationEx convert = (ConversationEx) DBIntefaceCoverter.convert(conversation, ConversationEx.class);
		LogMF.debug(performanceLogger,
				"Requested conversation with id {0}. Total processing time was {1} milliseconds.",
				id, perfUtil.stop());
		return new IConversationExResult(ExternalResultsStatus.OK, convert);
	}


	@Override
	public IEngineStatisticsExResult getEngineStatistics() {
		// Wraps the collector's current totals; there is no per-user scoping and no timing of this
		// call itself.
		return new IEngineStatisticsExResult(ExternalResultsStatus.OK, new EngineStatisticsEx(StatisticsCollector.getTotalResults()));
	}

	@Override
	public void resetEngineStatistics() {
		// Clears every StatisticsCollector counter, including the SLA and state counters used
		// here; lastConversationGenerations is not cleared.
		StatisticsCollector.clearAll();
	}

    /**
     * Times updateCacheIfGenerationChanged and counts each outcome under "Updated cache" or
     * "Didn't update cache" in one shared state counter. A null email is counted as not updated.
     */
    private void verifyCacheUpdated(String userId, IEmail email) {

        logger.trace("Verifying cache updated");

		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: DBProxyEx - verifyCacheUpdated");
		StateCounterUtil didUpdateCounter = StatisticsCollector.getStateCounterUtilByName("External: DBProxyEx - verifyCacheUpdated - did update");

		boolean updateCache = updateCacheIfGenerationChanged(userId,email);

        logger.trace("Finished verifying cache updated");

		if (updateCache) {
			didUpdateCounter.addToValue("Updated cache", 1L);
		} else {
			didUpdateCounter.addToValue("Didn't update cache", 1L);
		}

		// Id 0 is logged in place of a null email so that the message can still be formatted.
		LogMF.debug(performanceLogger,
				"Verifying if cache updated email: {0}. Total processing time was {1} milliseconds.",
				email == null ? 0 : email.getId() , perfUtil.stop());

    }

    /**
     * Returns true only when the same user has read this email before and its conversation's
     * generation has changed since then. Example: the first read stores generation 5 and returns
     * false; a later read at 5 returns false; a read at 7 flushes the cache, stores 7, refreshes
     * the email and returns true.
     */
    private boolean updateCacheIfGenerationChanged(String userId, IEmail email) {

        logger.trace("Verifying cache updated - entered impl");

        if (email == null) {
            return false;
        }

        try {

            // Emails that failed parsing are skipped before any map entry is made, so they are
            // never tracked.
            if (email.hasFailedParsing()) {
                return false;
            }

            IConversation conv = email.getConversation();
            if (conv == null) {
                return false;
            }
            // Without this refresh, getLastChangeGeneration could return the value loaded earlier,
            // and a change would never be seen.
            conv.refresh(); //We need the updated conversation in order to have the updated generation!
            int convId = conv.getId();

            long currConvGeneration = conv.getLastChangeGeneration();
            Pair<String,Integer> key = new Pair<String, Integer>(userId,email.getId());

            // The first read of an email only records a baseline. The email is not refreshed even
            // if its data is already old.
            if (!lastConversationGenerations.containsKey(key)) { //This is the first time this email is being queried for this user.
                LogMF.trace(logger, "This is the first time an email (with id [{0}]) from conversation [{1}] is queried in this session. The conversation generation [{2}] will be added to the mapping.", email.getId(), convId, currConvGeneration);
                lastConversationGenerations.put(key, currConvGeneration);
                return false;
            }

            long lastKnownConvGeneration = lastConversationGenerations.get(key);

            if (lastKnownConvGeneration == currConvGeneration) {
                LogMF.trace(logger, "An email (with id [{0}]) from conversation [{1}] is queried. This is not the first time an email from the conversation is queried in this session. The conversation generation [{2}] has not changed - no action is required.", email.getId(), convId, currConvGeneration);
                return false;
            }

            LogMF.debug(logger, "An email (with id [{0}]) from conversation [{1}] is queried. This is not the first time an email from the conversation is queried in this session. The conversation generation has changed from [{2}] to [{3}]. We will flush the cache, refresh the email and updated the conversation mapping.", email.getId(), convId, lastKnownConvGeneration, currConvGeneration);
            IInternalDBProxy dbProxy = usersManagerGetter.getDBProxy(userId);
            // With no proxy, the flush is skipped but the generation is still stored and the email
            // refreshed. Email data that is still cached may therefore stay old, and the next read
            // will not retry because the generation now matches.
            if(dbProxy == null) {
                LogMF.warn(logger,
                        "Encountered error while updating cache. Cache can't be refreshed fully for user {0}.", userId);
            }else{
                logger.debug("Flushing cache due to email update.");
                // The flush runs before email.refresh so that the refresh reads the latest
                // digestion instead of cached email data.
                dbProxy.flushCache();  //We need to refresh email cache as well, otherwise we won't get the updated digestion!
            }
            // The map is updated before the email refresh. If the refresh throws, the new
            // generation is already stored, and later reads will treat the email as up to date.
            lastConversationGenerations.put(key,currConvGeneration);

            email.refresh(); //Refresh the email object with the updated data.
            return true;
        } catch (Exception exception) {
            logger.error("Failed hanling cache updates. In most cases, there is not effect. In some cases, this can cause conversations to be displayed incorrectly.", exception);
            return false;
        }
    }


	/**
	 * Must be called before refresh or any lookup that takes a userId; those methods dereference
	 * this field without a null check.
	 */
	public void setUsersManagerGetter(IUsersManagerToDbProxyGetter usersManagerGetter) {
		this.usersManagerGetter = usersManagerGetter;
	}

	@Override
	public IAtomicMessageMetadataAndContactDataEx getAtomicMessageMetadataAndContactData(String userId, int atomicMessageId) {

		IInternalDBProxy dbProxy = usersManagerGetter.getDBProxy(userId);
		// Both branches return null. Only an existing user with no proxy gets a warning logged,
		// and callers cannot tell the two cases apart from the return value.
		if(dbProxy == null) {
			if (usersManagerGetter.checkIfUserExists(userId).getResult()) {
				LogMF.warn(logger,
						"Encountered error which getting atomic message metadata by id when accessing DB. UserId [{0}]. atomicMessageId [{1}].",
						userId, atomicMessageId);
				return null;
			}else {
				return null;
			}
		}

		IAtomicMessage atomicMessage = dbProxy.getAtomicMessage(atomicMessageId);
		// A missing atomic message also yields null, the same as a missing proxy or user.
		if (null == atomicMessage) {
			return null;
		}
		return new AtomicMessageMetadataAndContactDataEx(atomicMessage);
	}

	@Override
	public IAtomicMessageToEmailMappingEx getAtomicMessageToEmailMapping(String userId, int atomicMessageId, IEmailEx emailEx) {

		IInternalDBProxy dbProxy = usersManagerGetter.getDBProxy(userId);
		if(dbProxy == null) {
			if (usersManagerGetter.checkIfUserExists(userId).getResult()) {
				LogMF.warn(logger,
						"Encountered error which getting atomic message metadata by id when accessing DB. UserId [{0}]. atomicMessageId [{1}].",
						userId, atomicMessageId);
				return null;
			}else {
				return null;
			}
		}
		// emailEx must be an EmailEx, or the cast throws ClassCastException. Its wrapped internal
		// IEmail is what the internal proxy needs for the mapping lookup.
		IEmail email = (IEmail) ((EmailEx)emailEx).getImplementor();

		IAtomicMessageToEmailMapping atomicMessageToEmailMapping = dbProxy.getAtomicMessageToEmailMapping(atomicMessageId,email);
		if (null == atomicMessageToEmailMapping) {
			return null;
		}
		// Null from the proxy becomes null here as well; only a found mapping is wrapped for the
		// external model.
		return new AtomicMessageToEmailMappingEx(atomicMessageToEmailMapping);
	}
}
