package com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders;

import com.valvoza.atomicMessageComparing.AtomicMessageComparisonCertainty;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatching;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.pce.IAssociationManager;
import com.valvoza.pceUtils.IAtomicMessageComparer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This class is responsible for finding the best matching for an email. The approach is as follows:
 *
 * 1. Get possible matches for the messages in the email from the association manager.
 * 2. If none are found, look for matches of the last message in the email with a tail, and return the
 *    first non empty matching built from one of them (or null).
 * 3. Else, for each found match build a matching by following the DAG path in both directions
 *    (previous messages in the email against children, next messages in the email against parents),
 *    and add the other non low certainty found matches that cause no conflict.
 *    Only certain matchings are considered. A complete matching is taken at once; otherwise the best
 *    matching (or the first one, if requested) is used.
 * 4. Finally, try to add a match for the last message in the email (tail matching).
 */
public class EmailMatchingFinderImplementor {

	private static final Logger logger = Logger.getLogger(EmailMatchingFinderImplementor.class);

	/**
	 * Cache of the last computed match set, shared by every caller in the process and keyed only
	 * by email id. -1 means nothing is cached, and clearCache resets both fields.
	 */
	static Integer cachedEmailId = -1;
	static Set<AtomicMessageDiff> cachedMatches = null;

	/**
	 * Returns null when no matching is found. With useFirstFoundMatching, the first certain
	 * matching built is returned instead of the best one.
	 */
	public static EmailMatching findBestMatchingForEmail(IEmail email,
			IAssociationManager associationManager,
			IAtomicMessageComparer messageComparer,
			IDagPathMerger dagPathMerger,
			boolean useFirstFoundMatching) {

		// First search for the best matching:
		return searchBestMatching(email, associationManager, messageComparer, dagPathMerger, useFirstFoundMatching);

	}

	private static EmailMatching searchBestMatching(IEmail email,
			IAssociationManager associationManager,
			IAtomicMessageComparer messageComparer,
			IDagPathMerger dagPathMerger,
			boolean useFirstFoundMatching) {
		StateCounterUtil unifyAtomicMessageStatistics =
				StatisticsCollector.getStateCounterUtilByName("DuplicateAMHandler: findBestMatchingForEmail");
		LogMF.debug(logger, "Finding best match for email {0}", email.getId());
		unifyAtomicMessageStatistics.addToValue("Count", 1);

		// Also fills the static cache, so an earlier call for the same email, such as a size
		// check, is not recomputed.
		Set<AtomicMessageDiff> foundMatches = getMatchesForMessagesInEmail(email, associationManager, messageComparer);
		if (ListUtil.isEmpty(foundMatches)){
			// if we didn't find any matches, try searching by dag path for the last message in email:
			EmailMatching bestFoundMatching = findBestMatchingWithTail(email, associationManager, messageComparer, dagPathMerger);
			if (bestFoundMatching != null){
				unifyAtomicMessageStatistics.addToValue("Email tail matching only", 1);
				logger.trace("This email contains matching with tail for last message only.");
			}
			else{
				unifyAtomicMessageStatistics.addToValue("No matches at all found", 1);
				logger.trace("This email can't contain duplicate of any known AM. There are no AMs with which to unify the AMs of this email. Doing nothing.");
			}
			// Tail matching through addTailMatching is never tried on this branch, only after a
			// starting-point matching is found.
			return bestFoundMatching;
		}

		LogMF.debug(logger, "Searching for matching based on starting points for email {0}.", email.getId());
		EmailMatching bestFoundMatching = findBestMatchingFromStartingPoints(email, foundMatches,
				messageComparer, dagPathMerger, useFirstFoundMatching);
		LogMF.debug(logger, "Finished searching for matching based on starting points for email {0}.", email.getId());

		// Completeness here only feeds statistics; the matching is used either way.
		if (bestFoundMatching != null && bestFoundMatching.isComplete(foundMatches)){
			logger.trace("Matching found was a complete matching.");
			unifyAtomicMessageStatistics.addToValue("Complete Match found", 1);
		}
		if (bestFoundMatching == null){
			unifyAtomicMessageStatistics.addToValue("No matches found, even given starting points", 1);
			logger.debug("This email can't contain duplicate of any known AM. There are no AMs with which to unify the AMs of this email. Doing nothing.");
			return null;
		}

		if (logger.isDebugEnabled()) {
			LogMF.debug(logger, "Best matching found before handling special cases for email {0} is : \n {1}", email.getId(),
					bestFoundMatching.getCompleteMatchingString());
		}

		// Runs only on a non-null matching and may add one more diff to it, for the email's last
		// message.
		addTailMatching(bestFoundMatching, messageComparer);

		unifyAtomicMessageStatistics.addToValue("Found a match", 1);

		LogMF.info(logger, "Best matching found for email {0} is : \n {1}", email.getId(),
				bestFoundMatching.getCompleteMatchingString());

		return bestFoundMatching;
	}

	/**
	 * Iterates foundMatches, which is a HashSet when non-empty, so the matching that comes first
	 * depends on hash order, not message order. Returns null when no certain matching is built.
	 */
	private static EmailMatching findBestMatchingFromStartingPoints(IEmail email,
																Set<AtomicMessageDiff> foundMatches,
																IAtomicMessageComparer messageComparer,
																IDagPathMerger dagPathMerger,
																boolean useFirstFoundMatching) {
		EmailMatching bestFoundMatching=null;
		for (AtomicMessageDiff match : foundMatches){

			EmailMatching matching = findMatchingFromStartingMatch(email, match, messageComparer, dagPathMerger,foundMatches);
			if (matching == null){
				continue;
			}
			// Uncertain matchings are dropped even if they are the only ones, so the result can be
			// null although matches exist.
			if (!matching.isCertain()){
				continue;
			}
			// A complete matching ends the search at once, ahead of both the first-found and the
			// better-than checks.
			if (matching.isComplete(foundMatches)){
				// If found complete matching, return it - not need to continue:
				LogMF.debug(logger, "Found a complete email matching when starting at message match {0}.", match);
				LogMF.trace(logger, "Found a complete email matching when starting at message match {0}. Email match is {1}.",
						match, matching);
				bestFoundMatching = matching;
				break;
			}

			if (useFirstFoundMatching ){
				return matching;
			}
			if (matching.isBetterMatchingThan(bestFoundMatching,foundMatches)){
				bestFoundMatching = matching;
			}
		}
		return bestFoundMatching;
	}

	private static EmailMatching findBestMatchingWithTail(IEmail email,
													  IAssociationManager associationManager,
													  IAtomicMessageComparer messageComparer,
													  IDagPathMerger dagPathMerger) {
		// Only high certainty tail matches are requested. getLastMessage requires the email to
		// have at least one message.
		Set<AtomicMessageDiff> possibleMatch =
				associationManager.getPossibleMatchWithTailForMessage(email, getLastMessage(email), AtomicMessageComparisonCertainty.HIGH_CERTAINTY);
		if (ListUtil.isEmpty(possibleMatch)){
			LogMF.trace(logger, "Didn't find a matching for last message in email {0}", email.getId());
			return null;
		}

		// We have all matches that match the last AM of the current email. Check each of them:
		LogMF.debug(logger, "Found atomic message diff with tail for result. Verifying match. Found {0} results.", possibleMatch.size());
		for (AtomicMessageDiff atomicMessageDiff : possibleMatch) {
			// null is passed for found matches because this branch runs only when none were found,
			// so the matching comes from this diff's DAG path alone.
			EmailMatching matchingFromPoint = findMatchingFromStartingMatch(email, atomicMessageDiff, messageComparer, dagPathMerger, null);
			// The first non-empty matching wins, in the set's iteration order; it is not compared
			// to the others.
			if (!matchingFromPoint.isEmpty()){
				return matchingFromPoint;
			}
		}
		return null;
	}

	private static IAtomicMessage getLastMessage(IEmail email) {
		return email.getMessages().get(email.getMessages().size() - 1);
	}

	/**
	 * Tries to match the email's last message, if it is still unmatched, to a message that ended
	 * the first email it was digested with. Candidates are the parents of the counterparts of the
	 * last message's matched children. The first candidate the comparer accepts at low certainty
	 * is added to emailMatching, and the search stops.
	 */
	private static void addTailMatching(EmailMatching emailMatching, IAtomicMessageComparer messageComparer){
		StateCounterUtil unifyAtomicMessageStatistics =
				StatisticsCollector.getStateCounterUtilByName("DuplicateAMHandler: unifyAtomicMessages");

		IAtomicMessage lastMessage = emailMatching.getLastMessageInEmail();

		// Verify that there isn't already a matching for this last message:
		if (emailMatching.hasMatchingForMessage(lastMessage)){
			// In this case no need to register tail match as it isn't needed:
			return;
		}

		// Try to find a last message which is actually a tail of another email:
		// Get the children of the last message of the matched email:
		List<IAtomicMessage> childrenOfLastMessage = lastMessage.getChildren();
		// the children must be non empty
		if (ListUtil.isEmpty(childrenOfLastMessage)){
			return;
		}
		LogMF.debug(logger, "Searching for tail on email {0}, for message {1}", emailMatching.getEmailId(), lastMessage.getId());

		int possibleMatchesUnfiltered = 0;
		int possibleMatchesFiltered = 0;
		boolean found = false;
		for (IAtomicMessage child : childrenOfLastMessage) {
			if (!emailMatching.hasMatchingForMessage(child)){
				continue;
			}
			AtomicMessageDiff matching = emailMatching.getMatchingForMessage(child);
			// A diff may hold the child on either side, so the counterpart is whichever side is
			// not the child, compared by reference.
			IAtomicMessage matchedMessage =matching.getOriginalMessage();
			if (matchedMessage==child){
				matchedMessage= matching.getDuplicateMessage();
			}
			List<IAtomicMessage> possibleMatches = matchedMessage.getParents();
			if (ListUtil.isEmpty(possibleMatches)) {
				continue;
			}
			LogMF.trace(logger, "Found {0} possible matches for last message in email (when searching for email suffix).", possibleMatches.size());
			// Counts every parent looked at; possibleMatchesFiltered counts only those actually
			// passed to the comparer.
			possibleMatchesUnfiltered += possibleMatches.size();

			for (IAtomicMessage possibleMatch : possibleMatches){
				// Only non root messages that were last in their first email are compared:
				if (possibleMatch.isRoot()){
					continue;
				}
				if (!isLastInFirstEmail(possibleMatch)){
					continue;
				}
				possibleMatchesFiltered++;
				// Check against the message comparer to see that messages are indeed the same.
				AtomicMessageDiff areMessagesTheSame = messageComparer.areMessagesTheSame(lastMessage, possibleMatch,
						AtomicMessageComparisonCertainty.LOW_CERTAINTY, true, true);
				if (!areMessagesTheSame.areTheSame()) {
					continue;
				}
				LogMF.debug(logger, "Found a match for last message in email. Match found between messages {0}, {1}.",
						lastMessage.getId(), possibleMatch.getId());

				unifyAtomicMessageStatistics.addToValue("Found a match with suffix", 1);
				//register the suffix match:
				emailMatching.addMatchToEmailMatching(areMessagesTheSame);
				found = true;
				break;
			}
			// Leaves the outer loop too, so at most one tail diff is added.
			if (found){
				break;
			}
		}

		LogMF.debug(logger, "Finished searching for tail on email {0}", emailMatching.getEmailId());
		unifyAtomicMessageStatistics.addToValue("Checked possible parents with suffix", possibleMatchesUnfiltered);
		unifyAtomicMessageStatistics.addToValue("Actually compared possible parents with suffix", possibleMatchesFiltered);

		if (!found){
			unifyAtomicMessageStatistics.addToValue("Not found a match with suffix", 1);
		}
	}

	/**
	 * Requires the message's first digested email to be non-null and to hold at least one message.
	 */
	private static boolean isLastInFirstEmail(IAtomicMessage msg){
		List<IAtomicMessage> msgsInEmail = msg.getFirstEmailDigestedWithMessage().getMessages();
		IAtomicMessage lastInEmail = msgsInEmail.get(msgsInEmail.size()-1);
		return lastInEmail.equals(msg);
	}

	/**
	 * Builds a matching seeded by match. The email side is the message whose id is in the email,
	 * and the other side is followed through the DAG. Previous email messages are paired with
	 * children and next ones with parents. Then found matches that are not low certainty and cause
	 * no conflict are added; empty foundMatches skips this step.
	 */
	private static EmailMatching findMatchingFromStartingMatch(IEmail email,
			AtomicMessageDiff match,
			IAtomicMessageComparer messageComparer,
			IDagPathMerger dagPathMerger,
			Set<AtomicMessageDiff> foundMatches) {

		EmailMatching path = new EmailMatching(email);
		// Check both directions for prevailing matching.
		// The directions should be parents for a message in the old email, and next children for the other end.
		IAtomicMessage originalMessage = match.getOriginalMessage();
		IAtomicMessage duplicateMessage = match.getDuplicateMessage();
		IAtomicMessage emailMessage;
		IAtomicMessage pathMessage;
		// check which message is in the email:
		if (email.getMessageIds().contains(originalMessage.getId())){
			emailMessage= originalMessage;
			pathMessage = duplicateMessage;
		}
		else{
			emailMessage = duplicateMessage;
			pathMessage = originalMessage;
		}

		// Both directions write into the same path object, so the second pass sees the matches of
		// the first.
		IDagPathMergerNode emailMessageNode = new GetPrevInEmailNode(emailMessage, email);
		IDagPathMergerNode dagGraphNode = new GetChildrenNode(pathMessage);
		AtomicMessageComparerDagPathWrapper comparerWrapper = new AtomicMessageComparerDagPathWrapper(messageComparer,false, false);
		dagPathMerger.findBestPathByNodes(path, emailMessageNode, dagGraphNode, comparerWrapper,match);

		// Now, reverse direction:
		emailMessageNode = new GetNextInEmailNode(emailMessage, email);
		dagGraphNode = new GetParentsNode(pathMessage);
		dagPathMerger.findBestPathByNodes(path, emailMessageNode, dagGraphNode, comparerWrapper,match);

		// After finding a "best path" search for other "certain enough" matches to add:
		if (ListUtil.isEmpty(foundMatches)){
			logger.debug("No additional matches can be added. Returning.");
			if (logger.isDebugEnabled()) {
				LogMF.debug(logger, "Best found path for matching {0} is: \n {1}.", match, path.getCompleteMatchingString());
			}
			return path;
		}

		if (path.isComplete(foundMatches)){
			logger.debug("Matching is complete. Returning.");
			if (logger.isDebugEnabled()) {
				LogMF.debug(logger, "Best found path for matching {0} is: \n {1}.", match, path.getCompleteMatchingString());
			}
			return path;
		}

		// Path is not complete yet. Add other matches to the path:
		logger.debug("Path is incomplete. Trying to add prefound matches.");

		// Skip low certainty matches:
		for (AtomicMessageDiff prefoundMatch : foundMatches) {
			// A diff whose own certainty is LOW is never added here.
			if (prefoundMatch.getCertainty() == AtomicMessageComparisonCertainty.LOW_CERTAINTY){
				continue;
			}
			// Check can both be added to the path.
			// First -check in one direction (children):
			IDagPathMergerNode firstNode  = new GetChildrenNode(prefoundMatch.getOriginalMessage());
			IDagPathMergerNode secondNode = new GetChildrenNode(prefoundMatch.getDuplicateMessage());
			// A match is added only if it conflicts with the path in neither direction: children
			// first, then parents.
			if (!dagPathMerger.checkIfCanAddMatch(path, firstNode, secondNode)){
				continue;
			}
			// check again in the other direction (parents):
			firstNode = new GetParentsNode(prefoundMatch.getOriginalMessage());
			secondNode = new GetParentsNode(prefoundMatch.getDuplicateMessage());
			if (!dagPathMerger.checkIfCanAddMatch(path, firstNode, secondNode)){
				continue;
			}
			LogMF.debug(logger, "Can add prefound match {0} without causing a conflict. Adding.", prefoundMatch);
			// path grows inside the loop, so later checks see earlier additions, and the set's
			// iteration order decides which of two conflicting matches is kept.
			path.addMatchToEmailMatching(prefoundMatch);
		}

		if (logger.isDebugEnabled()) {
			LogMF.debug(logger, "Best found path for matching {0} is: \n {1}.", match, path.getCompleteMatchingString());
		}
		return path;
	}

	public static void clearCache(){
		cachedEmailId = -1;
		cachedMatches = null;
	}


	/** Get the diffs we shall use as a base to find the matching from.
	 * First search for high certainty matches. If none are found, search for low certainty matches.
	 * The found matches are verified with the message comparer; high certainty results are returned
	 * if there are any, else the low certainty results.
	 *
	 * The result of the last email is cached, and thus using the same email several times in a row
	 * will not repeat the computation.
	 *
	 * @param email - the email which we want to find the matches for.
	 * @param associationManager - the manager used to find possible matches
	 * @param messageComparer - the comparer used to verify the matches
	 *
	 * @return the matches found for the messages in the email
	 */
	public static Set<AtomicMessageDiff> getMatchesForMessagesInEmail(IEmail email, IAssociationManager associationManager, IAtomicMessageComparer messageComparer) {
		// optimize - first check by id:
		if (email.getId() == cachedEmailId) {
			// Returns the cached set itself, not a copy, so callers must not modify it.
			return cachedMatches;
		}
		
		Set<AtomicMessageDiff> res =computeMatchesForEmail(email, associationManager, messageComparer);
		// The result is cached even when empty, so an email with no matches is not searched again
		// until another email is processed or clearCache is called.
		cachedEmailId = email.getId();
		cachedMatches = res;
		return res;
	}
	
	/**
	 * Does the actual computation of the matches for the messages in the email.
	 * @return the verified matches
	 */
	private static Set<AtomicMessageDiff> computeMatchesForEmail(IEmail email, IAssociationManager associationManager, IAtomicMessageComparer messageComparer) {
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("EmailMatchingFinder: getMatchesForMessages");

		StateCounterUtil unifyAtomicMessageStatistics =
				StatisticsCollector.getStateCounterUtilByName("EmailMatchingFinder: matches Search");
		LogMF.debug(logger, "Getting matches for messages in email {0}", email.getId());
		
		// High certainty candidates are tried first; low certainty ones are fetched only when the
		// association manager returns none.
		AtomicMessageComparisonCertainty usedCertainty = AtomicMessageComparisonCertainty.HIGH_CERTAINTY;
		Set<AtomicMessageDiff> possibleMatchings = associationManager.getPossibleMatchesForEmail(email, usedCertainty);
		if (ListUtil.isEmpty(possibleMatchings)) {// None found with high certainty. try using low certainty:
			LogMF.debug(logger, "No certain matches found for messages in email {0}. Using possible matches", email.getId());
			usedCertainty = AtomicMessageComparisonCertainty.LOW_CERTAINTY;
			possibleMatchings = associationManager.getPossibleMatchesForEmail(email, usedCertainty);
			LogMF.trace(logger, "Found {0} uncertain matches", possibleMatchings.size());
			if (ListUtil.isEmpty(possibleMatchings)) {
				LogMF.debug(logger, "No possible matches found. Returning empty set", possibleMatchings.size());
				unifyAtomicMessageStatistics.addToValue("No matches found", 1);
				
				perfUtil.stop();
				// This is the association manager's own empty set, and it is cached as the result.
				return possibleMatchings;
			}
			unifyAtomicMessageStatistics.addToValue("Using uncertain matches found", 1);
			unifyAtomicMessageStatistics.addToValue("Uncertain matches count", possibleMatchings.size());
		}
		else{
			LogMF.trace(logger, "Found {0} certain matches", possibleMatchings.size());
			unifyAtomicMessageStatistics.addToValue("Using certain matches found", 1);
			unifyAtomicMessageStatistics.addToValue("Certain matches count", possibleMatchings.size());
		}
		
		// Do some additional check to be sure:
		
			Set<AtomicMessageDiff> resMatching = new HashSet<AtomicMessageDiff>(possibleMatchings.size());
			Set<AtomicMessageDiff> lowCertaintyMatching = new HashSet<AtomicMessageDiff>(possibleMatchings.size());
			for (AtomicMessageDiff matching : possibleMatchings) {
				// Each candidate is rechecked at the certainty it was fetched with. The stored
				// element is the candidate diff, not comparisonResult.
				AtomicMessageDiff comparisonResult = messageComparer.areMessagesTheSame(matching.getOriginalMessage(), matching.getDuplicateMessage(),
																					usedCertainty, false, false);
				if (!comparisonResult.areTheSame()) {
					continue;
				}
				// Sorting follows the comparer's certainty, so a candidate fetched at low
				// certainty can still land in the high set.
				if (comparisonResult.getCertainty() == AtomicMessageComparisonCertainty.HIGH_CERTAINTY) {
					resMatching.add(matching);
					continue;
				}
				lowCertaintyMatching.add(matching);
			}
			// Low certainty results are returned only when no candidate was confirmed with high
			// certainty; the two sets are never mixed.
			if (ListUtil.isEmpty(resMatching)) {
				LogMF.debug(logger,
							"Found no high certainty matching for email {0}. returing {1} low certainty matching.",
							email.getId(),
							lowCertaintyMatching.size());
				unifyAtomicMessageStatistics.addToValue("No certain matching found after check", 1);
				unifyAtomicMessageStatistics.addToValue("Result matches found", lowCertaintyMatching.size());

				perfUtil.stop();
				return lowCertaintyMatching;
			}
			LogMF.debug(logger, "Found {0} high certainty matching for email {1}.", resMatching.size(), email.getId());
			unifyAtomicMessageStatistics.addToValue("Result matches found", resMatching.size());

			perfUtil.stop();
			return resMatching;

	}

}
