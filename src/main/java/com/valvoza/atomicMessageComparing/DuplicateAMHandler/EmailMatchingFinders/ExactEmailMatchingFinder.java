package com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders;

import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatching;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.pce.IAssociationManager;
import com.valvoza.pceUtils.IAtomicMessageComparer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/** Email matching finder that uses the exact DAG path merger.
 * See {@link EmailMatchingFinderImplementor} for description of working.
 *
 */
public class ExactEmailMatchingFinder implements IEmailMatchingFinder {

    /**
     * Maximal number of messages an email can include and still be regarded as a regular email.
     */
    private static final int MAX_MESSAGE_COUNT = 200;

    /**
     * Maximal number of messages in related conversations above which an email, otherwise not large, will be considered large.
     */
    private static final int MAX_CONVERSATION_MESSAGES = 500;

    /**
     * An email which is otherwise not large will be considered large, if its message count multiplyed by the total messages
     * in related conversations is too large:
     */
    private static final int MAX_EXPECTED_WORK = 2000;

    /**
     * An email which is otherwise not large will be considered large, if the total number of staring points is too large.
     */
    private static final int MAX_STARTING_MATCHES = 200;

	private static final Logger logger = Logger.getLogger(ExactEmailMatchingFinder.class);

	private IAtomicMessageComparer messageComparer;
	private IAssociationManager associationManager;
	private IDagPathMerger dagPathMerger;

	/**
	 * Both caches are cleared before and after, so no comparisons carry over between emails. The
	 * static match cache in EmailMatchingFinderImplementor is left alone, so matches computed by
	 * isLargeEmailForExactMatching for the same email are reused.
	 */
	@Override
	public EmailMatching findBestMatchingForEmail(IEmail email) {

		messageComparer.clearCache();
		dagPathMerger.clearCache();
		
		// false asks for the best certain matching rather than the first one found.
		EmailMatching res =EmailMatchingFinderImplementor.findBestMatchingForEmail(email, associationManager, messageComparer, dagPathMerger, false);
		messageComparer.clearCache();
		dagPathMerger.clearCache();

		return res;
	}


	private boolean isLastInFirstEmail(IAtomicMessage msg){
		List<IAtomicMessage> msgsInEmail = msg.getFirstEmailDigestedWithMessage().getMessages();
		IAtomicMessage lastInEmail = msgsInEmail.get(msgsInEmail.size()-1);
		return lastInEmail.equals(msg);
	}

	public IAssociationManager getAssociationManager() {
		return associationManager;
	}

	public void setAssociationManager(IAssociationManager associationManager) {
		this.associationManager = associationManager;
	}

	public IAtomicMessageComparer getMessageComparer() {
		return messageComparer;
	}

	public void setMessageComparer(IAtomicMessageComparer messageComparer) {
		this.messageComparer = messageComparer;
	}

	public void setExactDagPathMerger(IDagPathMerger exactDagPathMerger) {
		this.dagPathMerger = exactDagPathMerger;
	}
	
	/**
	 * Returns true when exact matching is expected to cost too much. Cheaper tests run first:
	 * message count, then starting match count, then conversation sizes, then their product.
	 */
	public boolean isLargeEmailForExactMatching(IEmail email){
		StateCounterUtil statisticsUtil =
				StatisticsCollector.getStateCounterUtilByName("ExactEmailMatchingFinder: is email too large");

		//Step 1: check number of messages:
		List<Integer> messageIds = email.getMessageIds();
		
		// If too many - big:
		if (messageIds.size() > MAX_MESSAGE_COUNT){
			LogMF.debug(logger, "Email {0} is considered large because it has {1} messages", email.getId(), messageIds.size());
			statisticsUtil.addToValue("Yes - too many messages", 1);
			return true;
		}
		
		// Also fills the static match cache used later by findBestMatchingForEmail for this email.
		Set<AtomicMessageDiff> matchesForMessagesInEmail = EmailMatchingFinderImplementor.getMatchesForMessagesInEmail(email, this.associationManager, messageComparer);
		if (ListUtil.isEmpty(matchesForMessagesInEmail)){
			//Small:
			statisticsUtil.addToValue("No - no matches", 1);
			return false;
		}
		
		if (matchesForMessagesInEmail.size() > MAX_STARTING_MATCHES){
			statisticsUtil.addToValue("Yes - too many starting matches", 1);
			LogMF.debug(logger, "Email {0} is considered large because it has {1} initial matches", email.getId(), matchesForMessagesInEmail.size());
		    return true;
		}
		
		//Else check conversations:
		int countPossibleMatchingConversation = 0;
		List<Integer> conversationIds = new ArrayList<Integer>();
		// Conversations on both sides of each diff are summed, each distinct conversation id once.
		// A message without a conversation adds nothing.
		for (AtomicMessageDiff match : matchesForMessagesInEmail) {
			// Get the conversation associated with each messge. Each conversation shall be counted exactly once:
			IAtomicMessage originalMessage = match.getOriginalMessage();
			IConversation conversation = originalMessage.getConversation();
			if (conversation!= null && !conversationIds.contains(conversation.getId())){
				//not already counted, check it:
				countPossibleMatchingConversation += conversation.getMessageCount();
				// The limit is checked before the id is recorded, so the method returns as soon as
				// the running sum exceeds 500.
				if (countPossibleMatchingConversation > MAX_CONVERSATION_MESSAGES){
					LogMF.debug(logger, "Email {0} is considered large because it has too many messages in matching conversations.",email.getId());
					statisticsUtil.addToValue("Yes - too many messages in matching conversations", 1);

					return true;
				}
				conversationIds.add(conversation.getId());
			}
			
			IAtomicMessage duplicateMessage = match.getDuplicateMessage();
			conversation = duplicateMessage.getConversation();
			if (conversation!= null && !conversationIds.contains(conversation.getId())){
				//not already counted, check it:
				countPossibleMatchingConversation += conversation.getMessageCount();
				if (countPossibleMatchingConversation > MAX_CONVERSATION_MESSAGES){
					LogMF.debug(logger, "Email {0} is considered large because it has too many messages in matching conversations.",email.getId());
					statisticsUtil.addToValue("Yes - too many messages in matching conversations", 1);

					return true;
				}
				conversationIds.add(conversation.getId());
			}
			
		}

		// Example: 10 messages with 250 messages in matching conversations gives 2500 > 2000, so
		// the email is large; 5 × 300 = 1500 is not. The product is at most 200 × 500 = 100000
		// here, so the int product cannot overflow.
		if (messageIds.size() * countPossibleMatchingConversation > MAX_EXPECTED_WORK){
			LogMF.debug(logger, "Email {0} is considered large because the possible work expected is too high.",email.getId());
			statisticsUtil.addToValue("Yes - expected work too high", 1);
			return true;
		}
		
		statisticsUtil.addToValue("No - no special conditions apply", 1);
		return false;
	}
	

}
