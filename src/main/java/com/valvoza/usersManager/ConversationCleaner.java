package com.valvoza.usersManager;

import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IEngineUser;
import com.valvoza.commons.interfaces.IConversationCleaner;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.interfaces.results.IntegerResult;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.TaskController;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.digestionContext.ConversationRemovalContext;
import com.valvoza.digestionContext.DigestionContextConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.Callable;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 *  Removal of old conversations for a single user. Given a user's engine and number of emails the user
 *  should have, will remove conversations so that the original conversations up to <numberOfEmailsPerUser> are
 *  left, and will also remove emails not associated with any conversation that are older than the last email timestamp
 *  of the last conversation collected for removal.
 *  
 *  All methods in this class are not thread safe! Removal of conversations should be used first to collect 
 *    conversations for removal, and then to remove the conversations collected. A typical use scheme will be
 *    [1] Use collectConversationsForRemoval to collect a list of conversations to be removed.
 *    [2] Use collectUnassociatedEmailsForRemoval to collect a list of emails to be removed based on the conversations being removed.
 *    [3] Use removeConversationsCollected to actually remove the conversations. 
 *    [4] Use removeUnassociatedEmailsCollected to actually remove the emails collected in [2].
 * 
 */


public class ConversationCleaner implements IConversationCleaner {

	/**
	 * Three loggers: general, structure changes per conversation and email, and timing.
	 */
	private static final Logger logger = Logger.getLogger(ConversationCleaner.class);
	private static final Logger structureLogger = Logger.getLogger("structureInfo." + logger.getName());
	private static final Logger performanceLogger = Logger.getLogger("performance." + logger.getName());

	/**
	 * Limit must be set before collecting; comparing against a null Integer throws when it is
	 * unboxed.
	 */
	Integer numberOfEmailsPerUser;
	Set<IConversation> conversationsToRemove;
	/**
	 * Like conversationsToRemove, it is nulled when the removal phase takes it, so each collection
	 * is removed at most once.
	 */
	List<IEmail> emailsToRemove; //kept between the collection phase and the removal phase
	private DigestionContextConfiguration digestionContextConfiguration;
	/**
	 * -1 means no conversation was collected; otherwise the latest email timestamp of the last
	 * conversation collected.
	 */
	private long cutoffTimestamp;
	
	@Override
	public Integer collectConversationsForRemoval(IEngineUser engineUser, IInternalDBProxy dbProxy,
			CurrentTransactionManager transactionManager) {
		try {
			configureContext(dbProxy, transactionManager);
			// Clear any leftover context before starting a new one; the finally block closes it
			// even on early returns.
			ConversationRemovalContext.clearContext();
			ConversationRemovalContext.startConversationRemovalContext(digestionContextConfiguration);
			
			// Reset before the null check so an aborted collection never leaves the previous run's
			// conversations or cutoff behind.
			conversationsToRemove = new HashSet<IConversation>();
			cutoffTimestamp = -1L;
			
			if (dbProxy == null) {
				LogMF.warn(logger, "Failed to get dbProxy for user {0}. Not performing cleanup.", engineUser.getId());
				return 0;
			}

			Long originalEmailsCount = dbProxy.getAssociatedEmailsCount();
			Long emailsCount = originalEmailsCount;
			// Only a count strictly below the limit skips cleanup; a count equal to it still walks
			// the conversations.
			if (emailsCount < numberOfEmailsPerUser) {
				LogMF.debug(logger, "User {0} have less emails than the number allowed. Not performing cleanup.", engineUser.getId());
				return 0;
		 	}
			transactionManager.stopIfNeeded();
			LogMF.debug(logger, "User {0} have {1} emails. Cleaning up old conversations until it has near {2} emails.", engineUser.getId(), emailsCount, numberOfEmailsPerUser);
			//get conversations sorted by last email date
		    SortedSet<IConversation> conversationsOrderedByLastEmail = dbProxy.getConversationsByLastEmailTime();
		    transactionManager.stopIfNeeded();
		    if (ListUtil.isEmpty(conversationsOrderedByLastEmail)) {
		    	LogMF.warn(logger, "Retrieved no conversations for user {0}, even though there are {1} emails for this user. Not performing cleanup.", engineUser.getId(), emailsCount);
		    	return 0;
		    }
			// Example: 120 emails, limit 100, oldest conversations of 15 then 10 emails.
			// 120-15=105 is above 100, so the first is removed; 105-10=95 is not, so 10 is added
			// back and the loop stops, leaving 105. What remains always exceeds the limit by less
			// than the first kept conversation.
			for (IConversation conversation : conversationsOrderedByLastEmail) {//Since the conversations are ordered by last email in DB, we can count emails in conversations and remove old conversation.
				emailsCount -= conversation.getNumberOfEmails();
				if (emailsCount <= numberOfEmailsPerUser) {
					emailsCount += conversation.getNumberOfEmails();
					break;//this and any later conversations in the sorted set are ok.
				}
 				conversationsToRemove.add(conversation);
				// Iteration is oldest first, so the last assignment is the latest timestamp among
				// the collected conversations.
				cutoffTimestamp = conversation.getLatestEmailTimestamp(); 
			}
			LogMF.info(logger, "Collected {0} conversations to be removed. Leaving {1} conversations.", conversationsToRemove.size(), conversationsOrderedByLastEmail.size() - conversationsToRemove.size());
			LogMF.debug(logger, "Conversations to remove are : {0}.", conversationsToRemove);
			LogMF.debug(logger, "Number of emails to be removed is: {0}. Leaving {1} emails for user {2}.", originalEmailsCount - emailsCount, emailsCount, engineUser.getId());
		} finally {
			ConversationRemovalContext.finishConversationRemoval();
		}
		return conversationsToRemove.size();
	}

	@Override
	public IntegerResult removeConversationsCollected(IEngineUser engineUser, final IInternalDBProxy dbProxy, 
			TaskController taskController,
			final CurrentTransactionManager transactionManager) {
		// Take the collection and null the field, so a second call without a new collection fails
		// instead of deleting twice.
		Set<IConversation> conversationsToRemoveCopy = conversationsToRemove;
		conversationsToRemove = null;
		// A collection that found nothing also ends here, as UNKNOWN_ERROR with a null count.
		if (ListUtil.isEmpty(conversationsToRemoveCopy)) {
			logger.warn("Recieved conversation removal request without collecting conversations to remove first, or with empty conversation list.");
			return new IntegerResult(ExternalResultsStatus.UNKNOWN_ERROR, null);
		}
		List<Integer> conversationIdsRemoved = new ArrayList<Integer>();
		for (final IConversation conversation : conversationsToRemoveCopy) {
			LogMF.debug(logger, "Removing conversation {0}.", conversation);
			final Integer id = conversation.getId();
			// Each conversation is deleted in its own task, so a stop or failure loses at most
			// that one conversation.
			IntegerResult res = taskController.runTask(dbProxy, new Callable(){
				@Override
				public Object call() throws Exception {
					return runRemoval();
				}

				public Integer runRemoval() throws Exception {
					PerformanceUtil internalPerfUtil = StatisticsCollector.getPerformanceUtilByName("Remove conversation for user");
					transactionManager.stopIfNeeded();
					int digestImplRes = removeConversation(engineUser, dbProxy, conversation, transactionManager);
					LogMF.info(performanceLogger, "Removed conversation with id {0}. Processing time in transaction was {1} milliseconds.", digestImplRes, internalPerfUtil.stop());
					return digestImplRes;
				}
				
			});
			ExternalResultsStatus status = res.getStatus();
			// The rest of the collection is dropped with the field, so continuing needs a new
			// collection; the count returned covers only completed deletions.
			if (status == ExternalResultsStatus.STOPPED) {
				//Couldn't remove this conversation
				LogMF.info(logger, "Stopping old conversation removal while removing conversation {0}", conversation);
				LogMF.info(structureLogger, "Stopped while removing conversation {0}.", conversation);
				return new IntegerResult(res.getStatus(), conversationIdsRemoved.size());
			}
			if (status != ExternalResultsStatus.OK) {
				LogMF.warn(logger, "Encountered error while removing conversation {0}. Result status is : {1}", conversation, status);
				LogMF.info(structureLogger, "Encountered error while removing conversation {0}. Result status is : {1}", conversation, status);
				return new IntegerResult(res.getStatus(), conversationIdsRemoved.size());
			}
			LogMF.info(structureLogger, "Removed conversation {0}.", id);
			// The id was read before the task ran, so it is recorded even though the conversation
			// is now deleted.
			conversationIdsRemoved.add(id);
		}
		LogMF.info(logger, "Finished conversation removal. Removed {0} conversations from user [{1}].", conversationIdsRemoved.size(), engineUser.getUserId());
		LogMF.info(structureLogger, "Removed the following conversations: {0} for user [{1}]", conversationIdsRemoved, engineUser.getUserId());
		return new IntegerResult(ExternalResultsStatus.OK, conversationIdsRemoved.size());
	}


	/**
	 * Removes a single conversation. Returns 1 when the conversation was deleted, 0 when there is no dbProxy.
	 */
	protected Integer removeConversation(IEngineUser engineUser, IInternalDBProxy dbProxy, IConversation conversation, CurrentTransactionManager transactionManager) {
		if (dbProxy == null) {
			LogMF.debug(logger, "Failed to get dbProxy for user {0}. Not performing removing conversation {1}.", engineUser, conversation);
			return 0;
		}
		
		try {
			// Each task opens and closes its own removal context around the single deletion.
			configureContext(dbProxy, transactionManager);
			ConversationRemovalContext.clearContext();
			ConversationRemovalContext.startConversationRemovalContext(digestionContextConfiguration);
			dbProxy.deleteConversation(conversation);
		} finally {
			ConversationRemovalContext.finishConversationRemoval();
		}
		return 1;
	}


	/**
	 * Must run before startConversationRemovalContext so the context uses this call's proxy and
	 * transaction manager; digestionContextConfiguration must already be set.
	 */
	private void configureContext(IInternalDBProxy dbProxy, CurrentTransactionManager transactionManager) {
		digestionContextConfiguration.setDBProxy(dbProxy);
		digestionContextConfiguration.setTransactionManager(transactionManager);
	}
	
	/**
	 * Get the number of emails each user should have after conversations removal.
	 */
	public Integer getNumberOfEmailsPerUser() {
		return numberOfEmailsPerUser;
	}
	/**
	 * Set the number of emails each user should have after conversations removal.
	 */
	public void setNumberOfEmailsPerUser(Integer numberOfEmailsPerUser) {
		this.numberOfEmailsPerUser = numberOfEmailsPerUser;
	}

	public DigestionContextConfiguration getDigestionContextConfiguration() {
		return digestionContextConfiguration;
	}

	public void setDigestionContextConfiguration(
			DigestionContextConfiguration digestionContextConfiguration) {
		this.digestionContextConfiguration = digestionContextConfiguration;
	}

	@Override
	public Integer collectUnassociatedEmailsForRemoval(IEngineUser engineUser,
			IInternalDBProxy dbProxy,
			CurrentTransactionManager transactionManager) {
		try {
			configureContext(dbProxy, transactionManager);
			ConversationRemovalContext.clearContext();
			ConversationRemovalContext.startConversationRemovalContext(digestionContextConfiguration);
			if (dbProxy == null) {
				LogMF.warn(logger, "Failed to get dbProxy for user {0}. Not performing Email cleanup.", engineUser.getId());
				return 0;
			}
			transactionManager.stopIfNeeded();
			if (cutoffTimestamp != -1L) {//could have been never set if no conversations were collected at the previous collection phase
				// Uses the cutoff from the last conversation collection; it is not reset here, so
				// repeating this call repeats the query.
				emailsToRemove = dbProxy.getUnassociatedEmailOlderThan(cutoffTimestamp);
				LogMF.info(logger, "Collected {0} unassociated emails to be removed for user {1}", emailsToRemove.size(), engineUser.getUserId());
			} else if (emailsToRemove == null) {
				emailsToRemove = new ArrayList<IEmail>();
			} else {
				emailsToRemove.clear();
			}
		} finally {
			ConversationRemovalContext.finishConversationRemoval();
		}
		return emailsToRemove.size();
	}

	@Override
	public IntegerResult removeUnassociatedEmailsCollected(
			IEngineUser engineUser, IInternalDBProxy dbProxy,
			TaskController taskController, CurrentTransactionManager transactionManager) {

		// Same handover as for conversations: the field is nulled so the emails are removed at
		// most once.
		List<IEmail> emailsToRemoveCopy = emailsToRemove;
		emailsToRemove= null;
		
		if (ListUtil.isEmpty(emailsToRemoveCopy)) {
			logger.warn("Recieved email removal request without collecting emails to remove first, or with empty email list.");
			return new IntegerResult(ExternalResultsStatus.UNKNOWN_ERROR, null);
		}
		PerformanceUtil internalPerfUtil = StatisticsCollector.getPerformanceUtilByName("Remove emails for user");

		List<Integer> emailIdsRemoved = new ArrayList<Integer>();
		// Unlike conversations, all emails are deleted in one context without the task controller;
		// an exception ends the loop, and neither the count nor the timing is logged.
		try {
			configureContext(dbProxy, transactionManager);
			ConversationRemovalContext.clearContext();
			ConversationRemovalContext.startConversationRemovalContext(digestionContextConfiguration);
			for (IEmail email : emailsToRemoveCopy) {
				transactionManager.stopIfNeeded();
								
				dbProxy.deleteEmail(email);
				LogMF.info(structureLogger, "Removed email {0}.", email);
				emailIdsRemoved.add(email.getId());
			}
		} finally {
			ConversationRemovalContext.finishConversationRemoval();
		}
		LogMF.info(performanceLogger, "Removed {0} emails. Processing time in transaction was {1} milliseconds.", emailIdsRemoved.size(), internalPerfUtil.stop());

		LogMF.info(logger, "Finished email removal. Removed {0} emails from user [{1}].", emailIdsRemoved.size(), engineUser.getUserId());
		LogMF.info(structureLogger, "Removed the following emails: {0} for user [{1}]", emailIdsRemoved, engineUser.getUserId());
		return new IntegerResult(ExternalResultsStatus.OK, emailIdsRemoved.size());
	}

	
}
