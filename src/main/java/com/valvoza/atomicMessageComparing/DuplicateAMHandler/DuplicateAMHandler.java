/*
 * Merges duplicate atomic messages within one email, then lets the conversation manager assign the
 * email's conversation. unifyAtomicMessagesAndDecideConversation calls searchAndUnifyMessages,
 * which clears the shared finder cache, picks the exact or fast finder, and asks it for the best
 * EmailMatching. Every AtomicMessageDiff in that matching is then handed to the message merger.
 * The conversation decision runs whether or not a matching was found. The merger, conversation
 * manager and both finders are injected through setters. All of them must be set before the first
 * call, because none is checked for null.
 */
package com.valvoza.atomicMessageComparing.DuplicateAMHandler;

import com.valvoza.atomicMessageComparing.AtomicMessageMerger;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders.EmailMatchingFinderImplementor;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders.ExactEmailMatchingFinder;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders.FastEmailMatchingFinder;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders.IEmailMatchingFinder;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.pce.IConversationManager;

import java.util.Collection;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class DuplicateAMHandler
{
	private static final Logger log = Logger.getLogger( DuplicateAMHandler.class );
	private static final Logger performanceLog = Logger.getLogger("performance." + log.getName());
	private AtomicMessageMerger atomicMessageMerger;
	private IConversationManager conversationManager;
	private FastEmailMatchingFinder fastEmailMatchingFinder;
	private ExactEmailMatchingFinder exactEmailMatchingFinder;
	
	public void unifyAtomicMessagesAndDecideConversation(IEmail email){
		// The timer covers both the unification and the conversation decision. Its elapsed time is
		// read for the debug log before stop() is called.
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DuplicateAMHandler: unifyAtomicMessages Total");
		searchAndUnifyMessages(email);
		conversationManager.decideOnConversation(email);
		LogMF.debug(performanceLog, "Unifying atomic messages and deciding conversation took {0} millseconds", perfUtil.getCurrentIterationTime());
		perfUtil.stop();
	}
	
	private void searchAndUnifyMessages(IEmail email) {
		LogMF.debug(log,"Searching for messages to unify on email {0}",email.getId());
		// Cleared before every search, so the finders' static cache starts empty for each email.
		EmailMatchingFinderImplementor.clearCache();
		IEmailMatchingFinder emailMatchingFinder = chooseEmailMatchingFinder(email);
		EmailMatching bestFoundMatching = emailMatchingFinder.findBestMatchingForEmail(email);
		// A null result means no matching was found. Nothing is merged, but the caller still goes
		// on to the conversation decision.
		if (bestFoundMatching == null){
			return;
		}
		// The guard avoids building the full matching string when debug logging is off.
		if (log.isDebugEnabled()){
			LogMF.debug(log, "Best found matching is : {0}", bestFoundMatching.getCompleteMatchingString());
		}
		LogMF.debug(log, "Unifying messages on email {0}", email.getId());
		unifyMatching(bestFoundMatching);
	}

	
	private IEmailMatchingFinder chooseEmailMatchingFinder(IEmail email) {
		StateCounterUtil statisticsUtil = StatisticsCollector.getStateCounterUtilByName("DuplicateAMHandler: Choose email matching finder");
		// The exact finder is preferred, and the fast one is used only when the exact finder
		// reports the email as too large. The counter records which branch was taken for each
		// email.
		if (!exactEmailMatchingFinder.isLargeEmailForExactMatching(email)){
			statisticsUtil.addToValue("Exact", 1);
			LogMF.debug(log, "Decided upon exact email matching algorithm for email {0}.", email.getId());
			return exactEmailMatchingFinder; 
		} else {
			statisticsUtil.addToValue("Fast", 1);
			LogMF.debug(log, "Decided upon fast email matching algorithm for email {0}.", email.getId());
			return fastEmailMatchingFinder;
		}
	}

	private void unifyMatching(EmailMatching bestFoundMatching) {
		PerformanceUtil perfUtilUnification = StatisticsCollector.getPerformanceUtilByName("DuplicateAMHandler: unifyAtomicMessages unification");
		mergeMatchedMessages(bestFoundMatching);
		perfUtilUnification.stop();
	}

	private void mergeMatchedMessages(EmailMatching emailMatching) {
		Collection<AtomicMessageDiff> matchingList = emailMatching.getEmailMatchings();
		for (AtomicMessageDiff atomicMessageDiff : matchingList) {
			// getOriginalMessage and getDuplicateMessage throw IllegalStateException for a diff
			// not marked the same. One such diff in the matching ends the loop with an exception
			// before the later diffs are merged.
			LogMF.debug(log, "Merging messages {0} and {1}.", atomicMessageDiff.getOriginalMessage(), atomicMessageDiff.getDuplicateMessage());
			// A failed merge is only logged as a warning, and the remaining diffs are still
			// merged.
			if (!atomicMessageMerger.merge(atomicMessageDiff)){
				LogMF.warn(log, "Error while merging messages {0} and {1}. Continueing.", atomicMessageDiff.getOriginalMessage(), atomicMessageDiff.getDuplicateMessage());
			}
		}
	}

	
	public void setMessageMerger(AtomicMessageMerger atomicMessageMerger) {
		this.atomicMessageMerger = atomicMessageMerger;
	}

	public IConversationManager getConversationManager() {
		return conversationManager;
	}

	public void setConversationManager(IConversationManager conversationManager) {
		this.conversationManager = conversationManager;
	}

	public FastEmailMatchingFinder getFastEmailMatchingFinder() {
		return fastEmailMatchingFinder;
	}

	public void setFastEmailMatchingFinder(
			FastEmailMatchingFinder fastEmailMatchingFinder) {
		this.fastEmailMatchingFinder = fastEmailMatchingFinder;
	}

	public ExactEmailMatchingFinder getExactEmailMatchingFinder() {
		return exactEmailMatchingFinder;
	}

	public void setExactEmailMatchingFinder(
			ExactEmailMatchingFinder exactEmailMatchingFinder) {
		this.exactEmailMatchingFinder = exactEmailMatchingFinder;
	}

	
}
