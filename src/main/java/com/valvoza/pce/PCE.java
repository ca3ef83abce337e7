/*
 * Digests one incoming email at a time for a given user and keeps engine-wide statistics about
 * each run. digest prepares the per-user database proxy, asks the path chooser how to treat the
 * email, and runs the chosen handling. Regular emails are parsed, have their additions learned and
 * get their conversation structure refreshed inside a task-controller transaction. Any result
 * other than OK or STOPPED falls back to building an error email in a second transaction. The
 * shared DigestionContextConfiguration is loaded with the DB proxy and transaction manager before
 * every context is started. Separate entry points let a user turn suffix learning on or off for a
 * message's sender, which bumps the database generation and restamps that message's conversation.
 */
package com.valvoza.pce;

import com.valvoza.atomicMessageComparing.DuplicateAMHandler.GraphUtils.DagPathMergerGraphUtils;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IEmailMetadata;
import com.valvoza.commons.dataModel.IImageToSourceMapping;
import com.valvoza.commons.formats.contentData.ParsingDataIndexFactory;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.IInternalUsersManager;
import com.valvoza.commons.interfaces.IPCE;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.interfaces.results.IntegerResult;
import com.valvoza.commons.utils.AdditionType;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.IDBPriorityRule;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.PCEEmailData;
import com.valvoza.commons.utils.ResourceConsumptionRestriction;
import com.valvoza.commons.utils.TaskController;
import com.valvoza.commons.utils.htmlUtils.HtmlDataObject;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.SLACounter;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollectionUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.convStructure.ConversationStructureCalculator;
import com.valvoza.digestionContext.DigestionContext;
import com.valvoza.digestionContext.DigestionContextConfiguration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Collaborators are injected through setters. digest dereferences pceDBProxy,
 * digestionPathChooser, taskController, newEmailGetter and the digestion context configuration, so
 * these must be set before the first call.
 */
public class PCE implements IPCE {
	/**
	 * These are millisecond limits, the same unit that finishDigestionStatistics logs for
	 * perfUtil. They split processing times into SLA buckets, and only a time above SLA_LIMIT_SLOW
	 * adds a warning and a marked-email entry.
	 */
	private static final int SLA_LIMIT_FAST = 1000;
	private static final int SLA_LIMIT_MEDIUM = 3000;
	private static final int SLA_LIMIT_SLOW = 10*1000;
	private static final Logger LOGGER = Logger.getLogger(PCE.class);
	/**
	 * Each secondary logger name is the class logger name with a prefix, so each category can be
	 * routed or silenced on its own. USER_DATA_LOGGER prints subjects, recipients, EPT and HTML at
	 * trace level.
	 */
	private static final Logger USER_DATA_LOGGER = Logger.getLogger("userdata." + LOGGER.getName());
	private static final Logger PERFORMANCE_LOGGER = Logger.getLogger("performance." + LOGGER.getName());
	private static final Logger STRUCTURE_PRIVATE_LOGGER = Logger.getLogger("structurePrivate." + LOGGER.getName());
	private static final Logger STRUCTURE_INFO_LOGGER = Logger.getLogger("structureInfo." + LOGGER.getName());
	private static final Logger MARKED_EMAILS_LOGGER = Logger.getLogger("markedEmails." + LOGGER.getName());

	/**
	 * Runs each transactional Callable against the DB proxy and wraps the outcome in an
	 * IntegerResult. stopDigestion also stops it.
	 */
	TaskController taskController;
	private CurrentTransactionManager currentTransactionManager;
	private PCEDigestionPathChooser digestionPathChooser;
	
	private IPceDBProxy pceDBProxy;
	private IEmailParser emailParser;
	private IAdditionLearningManager additionLearningManager;
	private ConversationStructureCalculator conversationStructureCalculator;

	private DigestionContextConfiguration digestionContextConfiguration;
	private NewEmailGetter newEmailGetter;
	private IInternalUsersManager usersManager;
	/**
	 * Counts calls to digest on this instance. finishDigestionStatistics prints totals and user
	 * statistics whenever this is a multiple of 100, for example on the 100th and 200th call.
	 */
	private int digestCounter = 0;
	/**
	 * 
	 * @param emailData
	 * @return the digestion result: the id of the email in the pce database together with the result status
	 */
	@Override
	public IntegerResult digest(PCEEmailData emailData) {
		// emailCounter is fetched before resetAll, and the global timer after it.
		// finishDigestionStatistics later stops that timer, so the total covers database
		// preparation, dispatch and teardown of this one email.
		StateCounterUtil emailCounter = StatisticsCollector.getStateCounterUtilByName("Digest Email Counter");
		digestCounter++;
		StatisticsCollector.resetAll();
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("Global email processing time, including pre-existing email digestion");

		// Opens the per-user database state for userId; finishDigestion below closes it. Every
		// handling path in between reads the database through pceDBProxy.getDBProxy().
		pceDBProxy.prepareForDigestion(emailData.userId);
		IntegerResult res = dispatchDigestion(emailData);
		// Clears whatever digestion context the chosen path left behind, before the proxy is
		// finished and statistics are printed.
		DigestionContext.clearDigestionContext();
		pceDBProxy.finishDigestion();
		finishDigestionStatistics(emailData, emailCounter, perfUtil, res);
		return res;
	}

	/**
	 * Maps the chooser's DigestionPathEnum to one handler, and each branch returns immediately.
	 * Only the regular and error paths open a transaction. The missing-user path touches no data,
	 * and the known-email path reuses the stored record.
	 */
	private IntegerResult dispatchDigestion(PCEEmailData emailData) {
		StateCounterUtil resultCounter = StatisticsCollector.getStateCounterUtilByName("PCERunDigestionCounter");
		StateCounterUtil emailStatistics = StatisticsCollector.getStateCounterUtilByName("Email Digestion");
		resultCounter.addToValue("Run digestion",1L);
		
		DigestionPathEnum pathEnum = digestionPathChooser.chooseDigestionPathForEmail(emailData);
		LogMF.debug(LOGGER,"Digestion path chosen for email with client id {0} is {1}.",emailData.clientId,pathEnum);
		emailStatistics.addToValue("digestion path "+pathEnum, 1L);
		if (pathEnum == DigestionPathEnum.HANDLE_AS_MISSING_USER_EMAIL) {
			LogMF.info(LOGGER,"Tried digestion with non-existing user. User id given: [{0}]", emailData.userId);
			// No email is looked up or created here, so -1 is returned as the email id.
			return new IntegerResult(ExternalResultsStatus.USER_DOESNT_EXIST, -1);
		} if (pathEnum == DigestionPathEnum.HANDLE_AS_KNOWN_EMAIL) {
			// The email is found by client id, and its stored id is returned with
			// EMAIL_ALREADY_DIGESTED instead of being digested again.
			IEmail existingRecord = pceDBProxy.getDBProxy().getEmailByClientId(emailData.clientId);
			return new IntegerResult(ExternalResultsStatus.EMAIL_ALREADY_DIGESTED, handleAlreadyDigested(emailData, emailStatistics, existingRecord));
		} if (pathEnum == DigestionPathEnum.HANDLE_AS_IGNORED_EMAIL) {
			resultCounter.addToValue("Handle as ignored email", 1L);
			// Setting digestionStatus makes createErrorEmailInTransaction report
			// EMAIL_IS_IGNORED_BY_ENGINE in place of OK, together with the new email's id.
			emailData.failed = true;
			emailData.digestionStatus = ExternalResultsStatus.EMAIL_IS_IGNORED_BY_ENGINE;
			return digestErrorEmail(emailData, resultCounter, emailStatistics);
		} if (pathEnum == DigestionPathEnum.HANDLE_AS_REGULAR_EMAIL) {
			return digestRegularEmail(emailData, resultCounter, emailStatistics);
		} if (pathEnum == DigestionPathEnum.HANDLE_AS_ERROR_EMAIL) {
			// The status reported here is whatever emailData.digestionStatus already holds. When
			// it is null, the task controller's own result is passed through.
			IntegerResult res = digestErrorEmail(emailData, resultCounter, emailStatistics);
			LogMF.debug(LOGGER,"Handling email with client id {0} as an error email. Creating new error email in database. Returned result was {1}. ",emailData.clientId, res);
			return res;
		}
		LOGGER.error("Reach Digestion end with no known path. this is a bug. Client Id:" +emailData.clientId + " Path returned:" +pathEnum);
		return null;
	}

	/**
	 * Tries full digestion first and falls back to an error email. For example, if
	 * digestInTransaction yields UNKNOWN_ERROR, a warning is logged and emailData gets failed=true
	 * and status UNKNOWN_ERROR. The error email is then created, and the caller receives its id
	 * with status UNKNOWN_ERROR.
	 */
	private IntegerResult digestRegularEmail(PCEEmailData emailData, StateCounterUtil resultCounter,
			StateCounterUtil emailStatistics) {
		IntegerResult res;
		res = digestInTransaction(emailData, emailStatistics);
		if (res.getStatus()==ExternalResultsStatus.OK) {
			return res;
		} if (res.getStatus()==ExternalResultsStatus.STOPPED) {
			return res;
		}
		
		//regular digestion had some problem. creating an error email instead (if possible). 
		resultCounter.addToValue("Rerun as error for normal email", 1L);
		// UNKNOWN_ERROR is logged at warn level, and any other unexpected status at info level.
		// Both then take the same fallback.
		if (res.getStatus()==ExternalResultsStatus.UNKNOWN_ERROR) {
			LogMF.warn(LOGGER,"WARNING: Encountered an error when handling email with client id {0}. Returned result was {1}. Creating an error email.", emailData.clientId, res);
		} else {
			LogMF.info(LOGGER,"WARNING: Encountered a non-standard result status when handling email with client id {0}. Returned result was {1}. Creating an error email.", emailData.clientId, res);
		}
		emailData.failed = true;
		if (res != null) {
			emailData.digestionStatus = res.getStatus();
		}
		return digestErrorEmail(emailData, resultCounter, emailStatistics);
	}

	/**
	 * Clears the context before the new transaction, because a failed regular attempt may have
	 * started one for the same email. The ignored path and the error path also come through here.
	 */
	private IntegerResult digestErrorEmail(PCEEmailData emailData, StateCounterUtil resultCounter,
			StateCounterUtil emailStatistics) {
		resultCounter.addToValue("Creating error emails", 1L);
		DigestionContext.clearDigestionContext();
		return createErrorEmailInTransaction(emailData, emailStatistics);
	}

	/**
	 * The Callable returns the email id produced by digestEmailImpl. runTask wraps that id,
	 * together with its own status, into the IntegerResult returned here.
	 */
	private IntegerResult digestInTransaction(PCEEmailData emailData, final StateCounterUtil emailStatistics) {
		IntegerResult res;
		res = taskController.runTask(pceDBProxy.getDBProxy(), new Callable() {
			@Override
			public Object call() throws Exception {
				return executeDigestion();
			}

			public Integer executeDigestion() throws Exception {
				// Each transaction first raises the database's current generation, before any
				// email work happens in it.
				pceDBProxy.getDBProxy().increaseCurrentGeneration();
				PerformanceUtil internalPerfUtil = StatisticsCollector.getPerformanceUtilByName("Internal email processing time (without db commit)");
				int digestImplRes = digestEmailImpl(emailData, emailStatistics);
				LogMF.info(PERFORMANCE_LOGGER,"Handled email with id {0}. Processing time in transaction was {1} milliseconds.", digestImplRes, internalPerfUtil.stop());
				// Reloads the digested email by its returned id, so per-email performance
				// statistics can be collected with the in-transaction time.
				IEmail email = pceDBProxy.getDBProxy().getEmail(digestImplRes);
				StatisticsCollectionUtil.collectPerformanceStatisticsForEmailDigestion(email, internalPerfUtil.getCurrentIterationTime());
				return digestImplRes;
			};
		});
		return res;
	}

	/**
	 * Mirrors digestInTransaction but runs createErrorEmail. Inside the transaction it also counts
	 * the stored digestion status of each error email under its own counter.
	 */
	private IntegerResult createErrorEmailInTransaction(PCEEmailData emailData, final StateCounterUtil emailStatistics) {
		IntegerResult runTaskResult = taskController.runTask(pceDBProxy.getDBProxy(), new Callable() {
			@Override
			public Object call() throws Exception {
				return executeErrorDigestion();
			}

			public Integer executeErrorDigestion() throws Exception {
				pceDBProxy.getDBProxy().increaseCurrentGeneration();
				PerformanceUtil internalPerfUtil = StatisticsCollector.getPerformanceUtilByName("Create error email processing time (without db commit)");
				int digestImplRes = createErrorEmail(emailData, emailStatistics);
				LogMF.info(PERFORMANCE_LOGGER,"Handled (error) email with id {0}. Processing time in transaction was {1} milliseconds.", digestImplRes, internalPerfUtil.stop());
				IEmail email = pceDBProxy.getDBProxy().getEmail(digestImplRes);
				StatisticsCollectionUtil.collectPerformanceStatisticsForEmailDigestion(email, internalPerfUtil.getCurrentIterationTime());
				StateCounterUtil digestionStatusUtil = StatisticsCollector.getStateCounterUtilByName("Create error email digestion status");
				// Groups error emails by the status stored on the email, not by the one held in
				// emailData.
				digestionStatusUtil.addToValue(email.getDigestionStatus().toString(), 1L);
				return digestImplRes;
			};
		});
		// On success, the status stored in emailData replaces OK. When emailData.digestionStatus is null,
		// the task controller's result is returned unchanged.
		if (runTaskResult.getStatus() == ExternalResultsStatus.OK && emailData.digestionStatus != null) {
			// For example, an ignored email whose task finishes OK with id 57 is reported as
			// (EMAIL_IS_IGNORED_BY_ENGINE, 57).
			return new IntegerResult(emailData.digestionStatus, runTaskResult.getResult());
		}
		return runTaskResult;
	}

	/**
	 * Writes the proxy and transaction manager into the shared configuration that
	 * startDigestionContext reads. Each path calls this immediately before starting a context, so
	 * the context sees the current proxy.
	 */
	private void setupDigestionContext(IInternalDBProxy dbProxy,
			CurrentTransactionManager currentTransactionManager) {
		getDigestionContextConfiguration().setDBProxy(dbProxy);
		getDigestionContextConfiguration().setTransactionManager(currentTransactionManager);
	}

	/**
	 * Obtains the email through newEmailGetter and opens and closes a digestion context on it
	 * without parsing or learning. It returns the email id. The error description comes from the
	 * email's stored digestion status, not from emailData.
	 */
	private final int createErrorEmail(PCEEmailData emailData, StateCounterUtil emailStatistics) {
		emailStatistics.addToValue("Create error email request", 1L);
		IEmail email = newEmailGetter.getEmail(emailData);
		setupDigestionContext(pceDBProxy.getDBProxy(), currentTransactionManager);
		DigestionContext.startDigestionContext(email, getDigestionContextConfiguration());
		ExternalResultsStatus errorDescription = email.getDigestionStatus();
		LogMF.debug(LOGGER,"Tried to digest an email with client id [{0}]. The client id is new, but we had "
				+ "encountered critical errors when preparing this email  for digestion. An email was created but not digested. Email id: [{1}] Error description: [{2}]",emailData.clientId, email.getId(), errorDescription);
		emailStatistics.addToValue("Email not digested with error ["+errorDescription+"]", 1L);
		
		LogMF.info(STRUCTURE_INFO_LOGGER,"Client id -> User Id,  Email id, Error: {0} -> {1}, {2}, {3}", emailData.clientId, emailData.userId, email.getId(), errorDescription);
		LogMF.info(STRUCTURE_PRIVATE_LOGGER,"Client id -> User Id, Email id, subject, Error: {0} -> {1}, {2}", emailData.clientId, emailData.userId, email.getId());
		LogMF.info(STRUCTURE_PRIVATE_LOGGER,"\t\t[{0}], [{1}]", emailData.subject, errorDescription);
		DigestionContext.finishDigestion();
		return email.getId();
	}

	/**
	 * Runs the digestion stages in order: parsing, then addition learning, then the conversation
	 * structure refresh. After each stage, stopIfNeeded gives the transaction manager a chance to
	 * halt before the next one starts.
	 */
	private final int digestEmailImpl(PCEEmailData emailData, StateCounterUtil emailStatistics) {
		emailStatistics.addToValue("Email digestion requested", 1L);
		IEmail email = newEmailGetter.getEmail(emailData);
		setupDigestionContext(pceDBProxy.getDBProxy(), currentTransactionManager);
		DigestionContext.startDigestionContext(email, getDigestionContextConfiguration());
		
		// A completely digested email from newEmailGetter is an equivalent email already processed
		// under a different client id. Its id is returned and none of the stages run.
		if (email.isCompletelyDigested()) {
			return handleDuplicateEmail(emailData, emailStatistics, email);
		}
		logEmailReceived(emailData, email);
		
		emailParser.parse(email);
		currentTransactionManager.stopIfNeeded();
		
		additionLearningManager.learnAdditions(email);
		currentTransactionManager.stopIfNeeded();
		
		// Reads email.getConversation() and dereferences it, so a conversation must be attached to
		// the email by this point.
		refreshConversationStructure(email);
		currentTransactionManager.stopIfNeeded();
		
		// The context is finished before statistics and detail logging, so those read the email in
		// its final state.
		DigestionContext.finishDigestion();
		
		recordEmailStatistics(emailStatistics, emailData, email);
		logEmailDetails(email,emailData);
		emailStatistics.addToValue("Email digested successfully", 1L);

		return email.getId();
	}

	/**
	 * Recomputes the structure of the email's whole conversation through
	 * ConversationStructureHandler, timed under its own performance counter.
	 */
	private void refreshConversationStructure(IEmail email) {
		IConversation conv = email.getConversation();
		int convId = conv.getId();
		LogMF.debug(LOGGER,"Finished with email handling. Refreshing conversation [{0}].",convId);
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("Email digestion: Calculating conversation structure");
		ConversationStructureHandler.handleConversation(conv, conversationStructureCalculator, currentTransactionManager);
		perfUtil.stop();
	}

	/**
	 * Opens and immediately finishes a digestion context on the stored record outside any
	 * task-controller transaction and without a generation bump, then returns the stored id.
	 */
	private int handleAlreadyDigested(PCEEmailData emailData, StateCounterUtil emailStatistics, IEmail existingRecord) {
		LogMF.debug(LOGGER,"Trying to create an email with id [{0}], but it already exists. Returning the original email after finalizing it, without doing anything.",emailData.clientId);
		setupDigestionContext(pceDBProxy.getDBProxy(), currentTransactionManager);
		DigestionContext.startDigestionContext(existingRecord,getDigestionContextConfiguration());
		DigestionContext.finishDigestion();
		emailStatistics.addToValue("Client-Id already encountered", 1L);
		return existingRecord.getId();
	}

	private int handleDuplicateEmail(PCEEmailData emailData, StateCounterUtil emailStatistics, IEmail email) {
		LogMF.debug(LOGGER,"Tried to digest an email with client id [{0}]. The client id is new, but this email is equivalent to an email ([{1}]} that was already digested. Returning the original email, without doing anything.",emailData.clientId, email.getId());
		emailStatistics.addToValue("Email copy already encountered", 1L);
		
		LogMF.info(STRUCTURE_INFO_LOGGER,"Client id -> UserId, Email id (equivilant email already digested): {0} -> {1}, {2}", emailData.clientId, emailData.userId, email.getId());
		LogMF.info(STRUCTURE_PRIVATE_LOGGER,"Client id -> UserId, Email id, subject (equivilant email already digested): {0} -> {1}, {2}, {3}", emailData.clientId, emailData.userId, email.getId(), emailData.subject);
		
		return email.getId();
	}

	/**
	 * The message count is added before the emailData null check, so email must be non-null. HTML
	 * and EPT lengths are recorded only when emailData is present. For example, an empty HTML
	 * string adds 0 to "html length" and 1 to "Empty html".
	 */
	private void recordEmailStatistics(StateCounterUtil emailStatistics,
			PCEEmailData emailData, IEmail email) {
		emailStatistics.addToValue("total number of messages", email.getMessages().size());
		if (emailData==null) {
			return;
		}
		if (StringUtils.isEmpty(emailData.html)) {
			emailStatistics.addToValue("html length", 0L);
			emailStatistics.addToValue("Empty html", 1L);
		} else {
			emailStatistics.addToValue("html length", emailData.html.length());
		}
		if (EPT.isEmpty(emailData.ept)) {
			emailStatistics.addToValue("ept length", 0L);
			emailStatistics.addToValue("Empty ept", 1L);
		} else {
			emailStatistics.addToValue("ept length", emailData.ept.length());
		}
	}

	/**
	 * Logs identifiers and recipient counts at info and debug level, and full subject, addresses,
	 * EPT and HTML only at trace on USER_DATA_LOGGER. Each length stays 0 when its part is
	 * missing, so a subject "Hi" with no EPT or HTML logs lengths 2, 0 and 0.
	 */
	private void logEmailReceived(PCEEmailData emailData, IEmail email) {
		LogMF.info(LOGGER,"Digesting new email with id {0}." ,email.getId());		
		LogMF.debug(STRUCTURE_INFO_LOGGER,"Client id -> User Id,  Email id, Received time: {0} -> {1}, {2}, [{3}]", emailData.clientId, emailData.userId, email.getId(), emailData.receivedTime);
		LogMF.debug(STRUCTURE_PRIVATE_LOGGER,"Client id -> User Id, Email id: {0} -> {1}, {2}", emailData.clientId, emailData.userId, email.getId());
		LogMF.debug(STRUCTURE_PRIVATE_LOGGER,"Email id -> Recieved time, From, Subject: {0} -> [{1}], {2}, \"{3}\"", email.getId(), emailData.receivedTime, emailData.from, emailData.subject);

		int subjectLength = 0;
		if (StringUtils.isEmpty(email.getSearchableSubject())) {
			USER_DATA_LOGGER.trace("Digesting email without subject.");
		} else {
			USER_DATA_LOGGER.trace("Digesting email with subject : \n" + email.getSearchableSubject() +"\n");
			subjectLength = email.getSearchableSubject().length();
		}
		IAtomicMessage primaryMessage = null;			
		if (email.getPrimaryMessage()!=null) { 
			primaryMessage = email.getPrimaryMessage();
			if (primaryMessage.getFrom()!=null) {
				USER_DATA_LOGGER.trace("From:" + primaryMessage.getFrom().toString());
			}
			// Recipient counts default to 0 when the list is empty. The list content is traced
			// only when it has entries.
			Integer toSize = 0;
			if (!ListUtil.isEmpty(primaryMessage.getTo())) {
				USER_DATA_LOGGER.trace("To:" + primaryMessage.getTo().toString());
				toSize  = primaryMessage.getTo().size();
			}
			Integer ccSize = 0;
			if (!ListUtil.isEmpty(primaryMessage.getCc())) {
				USER_DATA_LOGGER.trace("CC:" + primaryMessage.getCc().toString());
				ccSize = primaryMessage.getCc().size();
			}
			Integer bccSize = 0;
			if (!ListUtil.isEmpty(primaryMessage.getBcc())) {
				USER_DATA_LOGGER.trace("BCC:" + primaryMessage.getBcc().toString());
				bccSize = primaryMessage.getBcc().size();
			}
			LogMF.info(LOGGER, "Email recieved at time {0} and has the following recepients number: To:{1}, CC:{2}, BCC:{3}", primaryMessage.getReceivedTime(), toSize, ccSize, bccSize);
			LogMF.trace(USER_DATA_LOGGER, "Time: \"{0}\" : {1}", primaryMessage.getReceivedTime(), primaryMessage.getReceivedTimestamp());
			
		}
		if (email.getEmailMetadata() != null) {
			IEmailMetadata emailMetadata = email.getEmailMetadata();
			LogMF.trace(USER_DATA_LOGGER, "Email metadata: \n{0}\n", emailMetadata.toString());
			LogMF.info(LOGGER, "Email metadata: \n{0}\n", emailMetadata.toString());
		}
		int eptLength = 0;
		if (email.getEpt()==null) {
			USER_DATA_LOGGER.trace("Digesting email without ept.");
		} else {
			// The EPT length logged is the length of its string form, not a count of EPT elements.
			String mailEpt = email.getEpt().toString();
			eptLength = mailEpt.length();
			USER_DATA_LOGGER.trace("digesting email with ept\n====================================================================================================================\n" + 
					mailEpt +
					"\n====================================================================================================================\n");
		}
		
		int htmlLength = 0;
		if (emailData.html == null) {
			USER_DATA_LOGGER.trace("Html for email not received.");
		} else {
			htmlLength = emailData.html.length();
			USER_DATA_LOGGER.trace("Html received for email is:\n====================================================================================================================\n"+emailData.html+"\n====================================================================================================================\n");
		}
		
		LogMF.info(LOGGER,"Email recieved subject of length {0}, ept of length {1} and html of length{2}", subjectLength, eptLength, htmlLength);
	}

	/**
	 * Trace and debug output is built only when that level is enabled, which avoids composing
	 * large EPT and HTML strings otherwise. The final structure-info line is always written, with
	 * a null conversation id when the email has none.
	 */
	private void logEmailDetails(IEmail email, PCEEmailData emailData) {
		if (LOGGER.isTraceEnabled()) {
			List<IAtomicMessage> emailMsgs = email.getMessages();
			IConversation conversation = email.getConversation();
			// A missing conversation is printed as -1 here, while the final structure line prints
			// it as null.
			LogMF.trace(LOGGER, "email [{0}] in conversation {1} has {2} messages:", email, (conversation==null ? -1 : conversation.getId()), emailMsgs.size());
		}
		if (USER_DATA_LOGGER.isTraceEnabled()) {
			List<IAtomicMessage> emailMsgs = email.getMessages();
			for (int i=0;i<emailMsgs.size();i++) {
				IAtomicMessage msg = emailMsgs.get(i);
				LogMF.trace(USER_DATA_LOGGER, "Msg {0} in email {1}, id [{2}] is: \n====================================================================================================================\n{3}\n====================================================================================================================\n", i, email.getId(), msg.getId(), msg.getEpt().toString());
				HtmlDataObject htmlData = msg.getHtmlData();
				if (htmlData != null) {
					LogMF.trace(USER_DATA_LOGGER, "Msg {0} in email {1}, id [{2}] html is: \n====================================================================================================================\n{3}\n====================================================================================================================\n",i, email.getId(), msg.getId(), htmlData.getHtml());
					String suffixHtml = htmlData.getSuffixHtml();
					if (StringUtils.isEmpty(suffixHtml)) {
						LogMF.trace(USER_DATA_LOGGER, "Msg {0} in email {1}, id [{2}] has no html suffix.",i, email.getId(), msg.getId());
					} else {
						LogMF.trace(USER_DATA_LOGGER, "Msg {0} in email {1}, id [{2}] html suffix is: \n====================================================================================================================\n{3}\n====================================================================================================================\n",i, email.getId(), msg.getId(), suffixHtml);
					}
				} else {
					LogMF.trace(LOGGER, "Msg {0} in email {1}, id [{2}] have no html.",i, email.getId(), msg.getId());
				}
				IImageToSourceMapping imageToSourceMapping = msg.getImageToSourceMapping();
				if (imageToSourceMapping.isEmpty()) {
					LogMF.trace(USER_DATA_LOGGER, "No image tags mapping for message {0} on email {1}, id [{2}]", i, email.getId(), msg.getId());
				} else {
					// The id argument is a concatenated string such as "12 out of 3", where 3 is
					// the number of emails that contain this message.
					LogMF.trace(USER_DATA_LOGGER, "Image tags mapping for message {0} on email {1}, id [{2}] are: {3}", i, email.getId(), msg.getId() + " out of " + msg.getContainingEmails().size(), imageToSourceMapping);
				}
			}
			Map<String, Integer> htmlImgStringsToAtomicMessageMap = email.getHtmlImgStringsToAtomicMessageMap();
			if (htmlImgStringsToAtomicMessageMap==null || htmlImgStringsToAtomicMessageMap.isEmpty()) {
				LogMF.trace(USER_DATA_LOGGER, "No Image tags mapping available for email {0}.", email.getId());
			} else {
				LogMF.trace(USER_DATA_LOGGER, "Image tags mapping to messages on email {0} are: {1}", email.getId(), htmlImgStringsToAtomicMessageMap);
			}
			
			EPT tailEPT = email.getTailEPT();
			if (EPT.isEmpty(tailEPT)) {
				LogMF.trace(USER_DATA_LOGGER, "Email {0} have no tail ept.", email.getId());
			} else {
				LogMF.trace(USER_DATA_LOGGER, "Email {0} tail is : \n==========================\n{1}\n==========================\n", email.getId(), tailEPT);
			}

		}
		if (PERFORMANCE_LOGGER.isDebugEnabled()) {
			if (StringUtils.isEmpty(emailData.html)) {
				LogMF.debug(PERFORMANCE_LOGGER, "Email [{0}] has no html.",email.getId());
			} else {
				LogMF.debug(PERFORMANCE_LOGGER, "Email [{0}] has html of length {1}.",email.getId(), emailData.html.length());
			}
			if (EPT.isEmpty(emailData.ept)) {
				LogMF.debug(PERFORMANCE_LOGGER, "Email [{0}] has no ept.",email.getId());
			} else {
				LogMF.debug(PERFORMANCE_LOGGER, "Email [{0}] has ept of length {1}.",email.getId(), emailData.ept.length());
			}
		}
		
		IConversation conversation = email.getConversation();
		Integer conversationId = null;
		if (conversation != null) {
			conversationId = conversation.getId();
		}
		LogMF.info(STRUCTURE_INFO_LOGGER,"Email id -> converstaion id, Messages: {0} -> {1} , {2}", email.getId(), conversationId, email.getMessageIds());
	}

	/**
	 * Stops the global timer and all collectors, prints the summary since the last reset, and
	 * classifies the run. For example, 12000 ms falls in the slowest SLA bucket, exceeds 10000 and
	 * is logged as a marked email. Any status other than OK counts once under "Failed" and once
	 * under its own status name.
	 */
	private void finishDigestionStatistics(PCEEmailData emailData, StateCounterUtil emailCounter, PerformanceUtil perfUtil, IntegerResult res) {
		LogMF.info(PERFORMANCE_LOGGER,"Handled email with id {0} (client id {1}).Total handling time was {2} milliseconds.", res.getResult(), emailData.clientId, perfUtil.stop());
		StatisticsCollector.stopAll();
		StatisticsCollector.printSummaryFromLastReset();
		// Counts every call to digest, whatever its path, so cumulative totals appear on every
		// hundredth email.
		if (digestCounter % 100 == 0) {
			StatisticsCollector.printTotalResults();
			usersManager.printStatistics();
		}
		
		SLACounter slaCounter = StatisticsCollector.getSLACounterUtilByName("Global email processsing time: SLA counter");
		long proccessingTime = perfUtil.getCurrentIterationTime();
		slaCounter.addValueByLimits(proccessingTime, SLA_LIMIT_FAST, SLA_LIMIT_MEDIUM, SLA_LIMIT_SLOW);
		if (proccessingTime>SLA_LIMIT_SLOW) {
			LogMF.info(LOGGER,"WARNING: Email proccessing time too long. Email id {0}. Proccessing time : {1}.", res.getResult(), proccessingTime);
			LogMF.info(MARKED_EMAILS_LOGGER,"Email {0} marked with the following reason: [{1}]", res.getResult(), "Processing time too long.");
		}
		
		if (res.getStatus() != ExternalResultsStatus.OK) {
			LogMF.info(STRUCTURE_INFO_LOGGER,"Client id -> User Id, Email id (Non-standard result status), Result Status {0} -> {1}, {2}, {3}", emailData.clientId, emailData.userId, res.getResult(), res.getStatus());
			LogMF.info(STRUCTURE_PRIVATE_LOGGER,"Client id -> Email id (Non-standard result status), Result Status, subject. {0} -> {1}, {2},", emailData.clientId, emailData.userId, res.getResult());
			LogMF.info(STRUCTURE_PRIVATE_LOGGER,"\t\t {0}, [{1}]", res.getStatus(), emailData.subject);
			emailCounter.addToValue("Failed", 1L);
			emailCounter.addToValue(res.getStatus().toString(), 1L);
		} else {
			emailCounter.addToValue("Success", 1L);
		}
	}

	

	@Override
	public void refresh(IDBPriorityRule[] priorityRules,
			ResourceConsumptionRestriction[] resourceConsumptionRestrictions) {
		throw new UnsupportedOperationException("Refresh is not supported in PCE");
	}

	@Override
	public void stopRefresh() {
		
	}

	@Override
	public void deleteEmail(String EmailClientID) {
		
	}

	@Override
	public void userSetAddition(int atomicMessageID, int startIdx, int length,
			AdditionType additionType) {
		
	}

	@Override
	public void userDeleteAddition(int additionID) {
	}
	
	/**
	 * Looks up the sender before touching per-user state and returns early if the message or its
	 * sender is missing. Otherwise it bumps the generation, clears the contact's suffix flag and
	 * restamps the message's conversation with the new generation. Unlike digest, this runs
	 * outside the task controller.
	 */
	@Override
	public void userDisableAdditionLearning(String userId, int atomicMessageId) {
		LogMF.info(LOGGER, "Received disabling suffixes request for AM {0}", atomicMessageId);
		IContact contact = getSenderContact(atomicMessageId);
		if (contact == null) {
			return;
		}
		pceDBProxy.prepareForDigestion(userId);
		pceDBProxy.getDBProxy().increaseCurrentGeneration();
		LogMF.info(LOGGER, "Disabling suffixes for contact {0}", contact.getId());
		contact.setShouldHaveSuffixes(false);
		updateMessageConversationGeneration(atomicMessageId);
		pceDBProxy.finishDigestion();
	}

	/**
	 * The same sequence as userDisableAdditionLearning, except that it sets the contact's suffix
	 * flag to true.
	 */
	@Override
	public void userEnableAdditionLearning(String userId, int atomicMessageId) {
		LogMF.info(LOGGER, "Received enabling suffixes request for AM {0}", atomicMessageId);
		IContact contact = getSenderContact(atomicMessageId);
		if (contact == null) {
			return;
		}
		pceDBProxy.prepareForDigestion(userId);
		pceDBProxy.getDBProxy().increaseCurrentGeneration();
		LogMF.info(LOGGER, "Enabling suffixes for contact {0}", contact.getId());
		contact.setShouldHaveSuffixes(true);
		updateMessageConversationGeneration(atomicMessageId);
		pceDBProxy.finishDigestion();
	}

	/**
	 * Moves the conversation of the given message to the current generation. It is skipped when
	 * the message id is not found.
	 */
	private void updateMessageConversationGeneration(int atomicMessageId) {
		IAtomicMessage atomicMessage = pceDBProxy.getDBProxy().getAtomicMessage(atomicMessageId);
		if (atomicMessage == null) {
			return;
		}
		pceDBProxy.getDBProxy().updateToCurrentGeneration(atomicMessage.getConversation());
	}

	/**
	 * Returns null when the message id is unknown, and the callers use that to skip the whole
	 * request.
	 */
	private IContact getSenderContact(int atomicMessageId) {
		IAtomicMessage atomicMessage = pceDBProxy.getDBProxy().getAtomicMessage(atomicMessageId);
		if (atomicMessage == null) {
			return null;
		}
		return atomicMessage.getFrom();
	}

	public void setEmailParser(IEmailParser emailParser) {
		this.emailParser = emailParser;
	}
	
	public void setAdditionLearningManager(
			IAdditionLearningManager additionLearningManager) {
		this.additionLearningManager = additionLearningManager;
	}


	public void setNewEmailGetter(NewEmailGetter newEmailGetter) {
		this.newEmailGetter = newEmailGetter;
	}
	
	public void setTaskController(TaskController taskController) {
		this.taskController = taskController;
	}

	@Override
	public void stopDigestion() {
		taskController.stop();
	}
	/**
	 * Also hands the manager to DagPathMergerGraphUtils through a static setter, so that setting
	 * is shared by every user of that class, not just this instance.
	 */
	public void setCurrentTransactionManager(
			CurrentTransactionManager currentDigestionManager) {
		this.currentTransactionManager = currentDigestionManager;
		DagPathMergerGraphUtils.setCurrentTransactionManager(currentTransactionManager);
	}
	public void setPceDBProxy(IPceDBProxy pceDBProxy) {
		this.pceDBProxy = pceDBProxy;
	}
	public void setUsersManager(IInternalUsersManager usersManager) {
		this.usersManager = usersManager;
	}
	
	@Override
	public void prepareForHighPriorityEmail() {
		usersManager.prepareForHighPriorityEmail();
	}
	
	@Override
	public void finishedHighPriorities() {
		usersManager.finishedHighPriorities();
	}

	public void setConversationStructureCalculator(ConversationStructureCalculator conversationStructureCalculator) {
		this.conversationStructureCalculator = conversationStructureCalculator;
	}

	public PCEDigestionPathChooser getDigestionPathChooser() {
		return digestionPathChooser;
	}

	public void setDigestionPathChooser(PCEDigestionPathChooser digestionPathChooser) {
		this.digestionPathChooser = digestionPathChooser;
	}

	public DigestionContextConfiguration getDigestionContextConfiguration() {
		return digestionContextConfiguration;
	}

	public void setDigestionContextConfiguration(DigestionContextConfiguration digestionContextConfiguration) {
		this.digestionContextConfiguration = digestionContextConfiguration;
	}

	/**
	 * Returns false and keeps the cache while a digestion context is active. Otherwise it frees
	 * the parsing data cache and reports true.
	 */
	@Override
	public boolean clearStaticCache() {
		if (DigestionContext.isCurrentlyDigesting()) {
			return false;
		}
		ParsingDataIndexFactory.freeCacheMemory();
		return true;
	}

}
