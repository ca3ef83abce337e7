/*
 * Rebuilds the group assignment of loaded, engine-fed messages that have no group yet, running on
 * the IntentService worker thread once triggerService starts it. When preferences ask for it,
 * existing group data is wiped first. Then too-big and ignored messages are grouped, followed by
 * messages digested OK, each through its account's group engine. Each message's group id and its
 * conversation's display type are written in one provider batch. Failures are counted in instance
 * fields, which drive the retry counter and the done flag in SharedEnginePreferences; a running
 * flag there is held for the whole run.
 */
package com.valvoza.engine.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.report.ErrorAnalyticsAgent;
import com.valvoza.engine.SharedEnginePreferences;
import com.valvoza.engine.data.EmailKeyGenerator;
import com.valvoza.engine.db.DBManager;
import com.valvoza.engine.group.EmailGroupEngine;
import com.valvoza.engine.group.EmailGroupEngineManager;
import com.valvoza.engine.group.GroupStatistics;
import com.valvoza.engine.group.MessageCharacteristic;

import java.util.ArrayList;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class GroupStatisticsUpgradeService extends IntentService {

	/**
	 * onHandleIntent drops any intent whose extra under this key does not equal the value below,
	 * so work only starts through triggerService.
	 */
	private static final String INTENT_VERIFIER_NAME = "INTENT_VERIFIER";
	private static final String START_UPGRADE_GROUP_STATISTICS = "startUpgradeGroupStatistics";
    
    private static final Logger LOG = Logger.getLogger(GroupStatisticsUpgradeService.class);
    
	/**
	 * Written by updateMessageStatistics and read by onHandleIntent; nothing here resets them, so
	 * failures add up across both passes.
	 */
	private Exception mLastCaughtException = null;
	private int mNumberExceptionCaught = 0;

	/**
	 * Matches loaded, engine-fed messages whose digest status is too big or ignored and whose
	 * groupConversationId is negative, which includes the -1 that resetDbEntries writes.
	 */
	static final  String MESSAGE_SELECTION_TOO_BIG_AND_IGNORED = "engineFeed=? AND (digestStatus=? OR digestStatus=? ) AND flagLoaded=? AND groupConversationId< 0 ";
	
	/**
	 * Order must follow the placeholders: engineFeed=1, the two statuses, then flagLoaded=1.
	 */
	static final String []  MESSAGE_SELECTION_TOO_BIG_AND_IGNORED_ARGS = new String []{String.valueOf(1),String.valueOf(ExternalResultsStatus.EMAIL_TOO_BIG.toInt()),
				String.valueOf(ExternalResultsStatus.EMAIL_IS_IGNORED_BY_ENGINE.toInt()), String.valueOf(1)};
	
	/**
	 * Same filter for messages digested with status OK; its three arguments follow the same
	 * placeholder order.
	 */
	static final  String MESSAGE_SELECTION_ALL_OTHERS = "engineFeed=? AND digestStatus=? AND flagLoaded=? AND groupConversationId< 0 ";
	
	static final String []  MESSAGE_SELECTION_ALL_OTHERS_ARGS = new String []{String.valueOf(1),String.valueOf(ExternalResultsStatus.OK.toInt()),
				 String.valueOf(1)};
	
	/**
	 * Milliseconds; updateMessagesStatistics sleeps SLEEP_CYCLE once its accumulated time passes
	 * this.
	 */
	private static final  int MAX_TOTAL_GROUPING_TIME_WITHOUT_SLEEP = 2000;
	private static final  int SLEEP_CYCLE = 1000;

	private ErrorAnalyticsAgent mErrorAnalyticsAgent;

	public GroupStatisticsUpgradeService() {
		super("GroupStatisticsUpgradeService");
	}

	/**
	 * Uses an explicit intent with the verifier extra, so the guard in onHandleIntent accepts it.
	 */
	public static void triggerService(final Context p_context) {
		final Intent msgIntent = new Intent(p_context, GroupStatisticsUpgradeService.class);
		msgIntent.putExtra(INTENT_VERIFIER_NAME, START_UPGRADE_GROUP_STATISTICS);
		p_context.startService(msgIntent);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (!START_UPGRADE_GROUP_STATISTICS.equals(intent.getStringExtra(INTENT_VERIFIER_NAME))) {
			LOG.warn("onHandleIntent() - Intent invoked from outside the class. This is improper use of this class. Use the static method triggerService instead. We will not run background Service.");
			return;
		}
		
		try {

			// Set before any work; the finally block clears it even when a pass throws.
			SharedEnginePreferences.getInstance(this).setGroupStatisticsUpgradeServiceRunningState(true);
			
			//clean all esiting DB entries so we will recalculate them again.
			if (SharedEnginePreferences.getInstance(this).isNeedToCleanExistingGroups() ){
				// A reset makes the following passes re-group every message, and it also counts as
				// a retry.
				resetDbEntries();
				SharedEnginePreferences.getInstance(this).increaseGroupStatisticsUpgradeServicRetry();
			}
			
			// Too-big and ignored messages go first; an exception escaping the first pass skips
			// the second one, but failures counted so far are still reported below.
			try {
				updateAllIgnoreAndTooBigMessageStatistics();
	
				updateAllIOtherMessageStatistics();
			}catch (Exception e){
				LOG.error("onHandleIntent() - error in update messages.",e);
			}
			// check if there was exception if there was do retry.
			if (mNumberExceptionCaught > 0){
				final String stack = Log.getStackTraceString(mLastCaughtException);
				
				mErrorAnalyticsAgent.reportError("ERR_group_statitics-update", stack, this.getClass().getName(), false);
				SharedEnginePreferences.getInstance(this).increaseGroupStatisticsUpgradeServicRetry();

				if (SharedEnginePreferences.getInstance(this).isGroupStatisticsUpgradeServicRetryTimesPassLimit() ){
					mErrorAnalyticsAgent.reportError("ERR_group_statitics-update", "STOP UPDATE AFTER PASSED MAX RETRY", this.getClass().getName(), false);
					SharedEnginePreferences.getInstance(this).setGroupStatisticsUpgradeServiceAsDone();
				}
			} else {
				// update setting that this service was already done
				SharedEnginePreferences.getInstance(this).setGroupStatisticsUpgradeServiceAsDone();
			}
		} finally {
			SharedEnginePreferences.getInstance(this).setGroupStatisticsUpgradeServiceRunningState(false);
		}
	}

	@Override
    public void onCreate() {
        super.onCreate();
        mErrorAnalyticsAgent = new ErrorAnalyticsAgent(this);
    }
	
	@Override
    public void onDestroy() {
        // Clears the running flag if the service is torn down while it is still set.
        if(SharedEnginePreferences.getInstance(this).isGroupStatisticsUpgradeServiceRunning() ){
        	SharedEnginePreferences.getInstance(this).setGroupStatisticsUpgradeServiceRunningState(false);
        }
        super.onDestroy();
    }
	
	private void resetDbEntries() {
		// Drops all group statistics, resets every message to groupConversationId -1 so both
		// selections match them again, and deletes conversations of type 2.
		getContentResolver().delete(GroupStatistics.CONTENT_URI, null, null);
		ContentValues cv = new ContentValues();
		cv.put("groupConversationId", -1L);
		getContentResolver().update(EmailContent.Message.CONTENT_URI, cv,null, null);
		
		// delete new conversation only.
		final String where = "conversationType=2";
		getContentResolver().delete(Conversation.CONTENT_URI, where, null);
	}

	private void updateAllIOtherMessageStatistics() throws Exception{

		LogMF.info(LOG,"updateAllIOtherMessageStatistics() - Update other all other messages.", null);
		final EmailContent.LazyMessage[] lazyMessagesAllOthers = EmailContent.Message.getLazyMessages(this, MESSAGE_SELECTION_ALL_OTHERS, MESSAGE_SELECTION_ALL_OTHERS_ARGS);
		
		updateMessagesStatistics(lazyMessagesAllOthers);
	}
	
	private void updateAllIgnoreAndTooBigMessageStatistics() throws Exception{

		LogMF.info(LOG,"updateAllIgnoreAndTooBigMessageStatistics() - Update all messages that are 'Too Big' or 'Ignored'", null);
		
		final EmailContent.LazyMessage []lazyMessagesIgnoreAndTooBig =
					EmailContent.Message.getLazyMessages(this, MESSAGE_SELECTION_TOO_BIG_AND_IGNORED, MESSAGE_SELECTION_TOO_BIG_AND_IGNORED_ARGS );
		
		updateMessagesStatistics(lazyMessagesIgnoreAndTooBig);

	}

	private void updateMessagesStatistics(final EmailContent.LazyMessage[] lazyMessages) throws Exception {
		
		// The total starts at zero; each message adds the time since the last sleep, not just its
		// own time.
		long sleepTime = System.currentTimeMillis();
		long totalProcessTime = System.currentTimeMillis() - sleepTime;
		
		for (EmailContent.LazyMessage lazyMessage : lazyMessages) {
			updateMessageStatistics(lazyMessage);
			totalProcessTime += (System.currentTimeMillis() - sleepTime);
			// Example: if every message takes 500 ms, the totals run 500, 1500 and then 3000, so
			// the pause comes after the third message and the count restarts from zero.
			if (totalProcessTime > MAX_TOTAL_GROUPING_TIME_WITHOUT_SLEEP){
				sleepNow();
				totalProcessTime = 0;
				sleepTime = System.currentTimeMillis(); 
			}
		}
	}

	private void sleepNow(){
		try {
			LogMF.info(LOG,"sleepNow() - sleep {0} millisonds before continue grouping", SLEEP_CYCLE);
			// An interruption is only logged, and grouping goes on.
			Thread.sleep(SLEEP_CYCLE);
		} catch (InterruptedException e) {
			LOG.warn("sleepNow() - sleep Error",e);
		}
	}
	
	/**
	 * Reloads the full message; returns without writing or counting a failure when the message,
	 * engine email, engine conversation or local conversation is missing.
	 */
	void updateMessageStatistics(final EmailContent.LazyMessage lazyMessage) throws Exception {
		LogMF.info(LOG, "updateMessageStatistics()",null);
		try {
			final EmailContent.Message message = EmailContent.Message.restoreMessageWithId(this, lazyMessage.getId());

			if (message == null){
				LOG.warn("updateMessageStatistics() - skeep non existing message id:"+ lazyMessage.getId());
				return;
			}

			final EmailGroupEngine groupEngine = EmailGroupEngineManager.getAccountGroupEngine(lazyMessage.getAccountId());

			// Stays -1 when the status matches none of the three branches, and -1 is then written
			// to the message.
			long emailGroupConversationId = -1L;
			final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			final ContentValues conversationUpdateDisplayTypeValues = new ContentValues();
			if (message.mEngineDigestResultStatus == ExternalResultsStatus.OK.toInt()){
				// Only OK-digested messages are looked up in the engine DB, using a key built from
				// the message.
				final String messageIdInEngineDb = EmailKeyGenerator.createUserKey(message);
				final IEmailEx emailEx = DBManager.getInstance().getEmail(lazyMessage.getAccountId(), messageIdInEngineDb);
				if (emailEx == null){
					LOG.warn("updateStatisticsToMessage() - CANNOT get Email from Engine - fail retrive emailEx from engine DB. Message id:"+ message.mId);
					return;
				}
				
				final IConversationEx conversationEx = emailEx.getConversation();
				if (conversationEx == null){
					LOG.warn("updateMessageStatistics() - CANNOT get Conversation from Engine - fail retrive conversationEx from engine DB");
					return;
				}
				final Conversation conversation = Conversation.restoreConversationWithEngineId(this, String.valueOf(lazyMessage.getAccountId()), conversationEx.getId());
				if (conversation == null){
					LOG.warn("updateMessageStatistics() - CANNOT get conversation!! try with engine Id:"+ conversationEx.getId());
					return;
				}
				
				//calculate message status
				final MessageCharacteristic messageCharacteristic = EmailGroupEngineManager.getDigestedEmailMessageCharacteristic(this, String.valueOf(lazyMessage.getAccountId()), message, conversation,
						emailEx, conversationEx);
				
				// Assigns the group through the account's engine, using the characteristic
				// computed just above.
				emailGroupConversationId = groupEngine.processDigestedEmail(this, messageCharacteristic, message, conversation, emailEx, conversationEx);
				
				// Message-in-conversation, simple and sent messages get display type 2; all other
				// characteristics get 1.
				switch(messageCharacteristic){
					case MessageInConversation:
					case SimpleMessage:
					case SentMessage:
						conversationUpdateDisplayTypeValues.put("conversationDisplayType", 2);
						break;
					default:
						conversationUpdateDisplayTypeValues.put("conversationDisplayType", 1);
						break;
					
				}
			} else if (message.mEngineDigestResultStatus == ExternalResultsStatus.EMAIL_TOO_BIG.toInt()){
				// Too-big and ignored messages skip the engine lookup and always get display type
				// 1.
				emailGroupConversationId = groupEngine.processNonDigestedEmail(this, MessageCharacteristic.MessageTooBig, message);
				conversationUpdateDisplayTypeValues.put("conversationDisplayType", 1);
			} else if (message.mEngineDigestResultStatus == ExternalResultsStatus.EMAIL_IS_IGNORED_BY_ENGINE.toInt()){
				emailGroupConversationId = groupEngine.processNonDigestedEmail(this, MessageCharacteristic.IgnoredMessage, message);
				conversationUpdateDisplayTypeValues.put("conversationDisplayType", 1);
			}

			LogMF.info(LOG, "updateMessageStatistics() - update message ,result status {0}, with group conversation id={1}", message.mEngineDigestResultStatus, emailGroupConversationId);
			
			final ContentValues updateMessageValues = new ContentValues();
			updateMessageValues.put("groupConversationId", emailGroupConversationId);
			// The message row and the conversation row named by message.mConversationId are
			// updated together in one batch.
			ops.add(ContentProviderOperation.newUpdate(EmailContent.Message.CONTENT_URI).withValues(updateMessageValues).withSelection("_id=?",
					new String[] { Long.toString(message.mId) }).build());

			// Targets the conversation named by the message's own mConversationId, not the
			// conversation restored by engine id.
			ops.add(ContentProviderOperation.newUpdate(Conversation.CONTENT_URI).withValues(conversationUpdateDisplayTypeValues)
					.withSelection("_id=?", new String[] { Long.toString(message.mConversationId) }).build());
			
			getContentResolver().applyBatch("com.valvoza.email.provider", ops);
			
		} catch (Exception e) {
			LOG.error("updateMessageStatistics() - fail", e);
			// Counts any failure in this message; the fifth failure (count 5 > 4) is rethrown,
			// ending the current pass, and onHandleIntent catches it.
			mNumberExceptionCaught++;
			mLastCaughtException = e;

			if (mNumberExceptionCaught > 4) {
				// give up after too many failures in this session
				throw new Exception("GroupStatisticsUpgradeService - max exceptions per session!");
			}
		}
	}
}
