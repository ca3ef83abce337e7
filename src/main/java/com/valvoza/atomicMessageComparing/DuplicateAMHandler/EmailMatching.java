/*
 * Records, for one email, which pairs of atomic messages have been found to be duplicates of each
 * other, and judges how good that record is. addMatchToEmailMatching files each accepted diff
 * under both of its message ids in matchings, and also in emailMatchings when the id belongs to
 * this email. isComplete and isBetterMatchingThan check the record against a set of expected
 * diffs. isComplete caches its answer until a new match is added or a set with a different hash is
 * passed. isCertain adds checks on lone low-certainty matches and on primary messages.
 */
package com.valvoza.atomicMessageComparing.DuplicateAMHandler;

import com.valvoza.atomicMessageComparing.AtomicMessageComparisonCertainty;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders.IDagPathMergerNode;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.utils.ListUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Holds the {@link AtomicMessageDiff}s of {@link IAtomicMessage}s of the {@link IEmail}s for each
 * {@link IEmail} there exists one {@link EmailMatching}
 */
public class EmailMatching {

	private static final Logger logger = Logger.getLogger(EmailMatching.class);

	/**
	 * Cache for isComplete: the flag is cleared by addMatchToEmailMatching, the hash is that of
	 * the expected set last checked, and isComplete holds the result of that check.
	 */
	boolean checkedIfComplete = false;
	Integer hashForCheckedIfComplete = -1;
	boolean isComplete = false;

	int emailId;

	/**
	 * Ordered ids of the email's messages; order matters because hasEnoughMatches treats the first
	 * and last ids specially and isCertain reads index 0.
	 */
	List<Integer> emailMessages;
	IAtomicMessage lastMessageInEmail;

	/**
	 * A diff is stored under both its original and duplicate ids, so it appears twice; a later
	 * diff for the same id replaces the earlier one.
	 */
	Map<Integer, AtomicMessageDiff> matchings; // Matchings of all matched messages, by message id.
	Map<Integer, AtomicMessageDiff> emailMatchings; // All matchings of messages in

	// the original email.
	AtomicMessageComparisonCertainty maxCertainty;

	/**
	 * The email must have at least one message, since findLastMessage reads index size - 1.
	 * maxCertainty starts low and is only ever raised to high by addMatchToEmailMatching.
	 */
	public EmailMatching(IEmail email) {
		emailId = email.getId();
		emailMessages = email.getMessageIds();

		lastMessageInEmail = findLastMessage(email);
		matchings = new HashMap<Integer, AtomicMessageDiff>();
		emailMatchings = new HashMap<Integer, AtomicMessageDiff>();
		maxCertainty = AtomicMessageComparisonCertainty.LOW_CERTAINTY;
	}

	public String getCompleteMatchingString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Email matching for email " + emailId + "\n");

		for (Integer messageId : emailMessages) {
			if (!isMatched(messageId)) {
				sb.append("Message Id " + messageId + ". Have no Matching.\n");
			} else {
				sb.append("Message Id " + messageId + ". Matching: " + getMatchingById(messageId) + "\n");
			}
		}

		// The first loop already printed every match touching an email message, so only matches
		// with neither side in this email are printed here.
		for (AtomicMessageDiff match : matchings.values()) {
			if (emailMessages.contains(match.getOriginalMessage().getId()) || emailMessages.contains(match.getDuplicateMessage().getId())) {
				continue;
			}

			sb.append("Message Ids does not appear in email " + match.getOriginalMessage().getId() + "," + match.getDuplicateMessage().getId() + ". Matching: " + match + "\n");
		}

		return sb.toString();
	}

	public List<Integer> getEmailMessages() {
		return emailMessages;
	}

	/**
	 * The setters replace state without clearing the isComplete cache or changing maxCertainty.
	 */
	public void setEmailMessages(List<Integer> emailMessages) {
		this.emailMessages = emailMessages;
	}

	public void setEmailId(int emailId) {
		this.emailId = emailId;
	}

	public void setLastMessageInEmail(IAtomicMessage lastMessageInEmail) {
		this.lastMessageInEmail = lastMessageInEmail;
	}

	public void setMatchings(Map<Integer, AtomicMessageDiff> matchings) {
		this.matchings = matchings;
	}

	public void setEmailMatchings(Map<Integer, AtomicMessageDiff> emailMatchings) {
		this.emailMatchings = emailMatchings;
	}

	@Override
	public String toString() {
		return "EmailMatching [_emailId=" + emailId + ", _emailMessages=" + emailMessages + ", _lastMessageInEmail=" + lastMessageInEmail
				+ ", _matchings=" + matchings + ", _emailMatchings=" + emailMatchings + ", _maxCertainty=" + maxCertainty + ", " +
						"" +
						"" +
				"checkedIfComplete="+checkedIfComplete+", hashForCheckedIfComplete="+hashForCheckedIfComplete
						+", isComplete="+isComplete+"]";
	}

	/**
	 * Uses the same fields as equals; the cache fields and maxCertainty are left out of both.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + emailId;
		result = prime * result + (emailMatchings == null ? 0 : emailMatchings.hashCode());
		result = prime * result + (emailMessages == null ? 0 : emailMessages.hashCode());
		result = prime * result + (lastMessageInEmail == null ? 0 : lastMessageInEmail.hashCode());
		result = prime * result + (matchings == null ? 0 : matchings.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		EmailMatching other = (EmailMatching) obj;
		if (emailId != other.emailId) {
			return false;
		}
		if (emailMatchings == null) {
			if (other.emailMatchings != null) {
				return false;
			}
		} else if (!emailMatchings.equals(other.emailMatchings)) {
			return false;
		}
		if (emailMessages == null) {
			if (other.emailMessages != null) {
				return false;
			}
		} else if (!emailMessages.equals(other.emailMessages)) {
			return false;
		}
		if (lastMessageInEmail == null) {
			if (other.lastMessageInEmail != null) {
				return false;
			}
		} else if (!lastMessageInEmail.equals(other.lastMessageInEmail)) {
			return false;
		}
		if (matchings == null) {
			if (other.matchings != null) {
				return false;
			}
		} else if (!matchings.equals(other.matchings)) {
			return false;
		}
		return true;
	}

	/**
	 * A null message yields false; the lookup covers every recorded id, not only this email's
	 * messages.
	 */
	public boolean hasMatchingForMessage(IAtomicMessage lastMessage) {
		if (lastMessage == null) {
			return false;
		}
		int messageId = lastMessage.getId();

		return isMatched(messageId);
	}

	private boolean isMatched(int messageId) {
		return matchings.containsKey(messageId);
	}

	/**
	 * Ignores null diffs, diffs that are not matches, and diffs pairing a message with itself. A
	 * single high-certainty diff raises maxCertainty for good.
	 */
	public void addMatchToEmailMatching(AtomicMessageDiff match) {
		// Don't add mismatches.

		if (match == null || !match.areTheSame()) {
			return;
		}

		IAtomicMessage orig = match.getOriginalMessage();
		IAtomicMessage duplicate = match.getDuplicateMessage();

		if (orig.getId() == duplicate.getId()) {
			return;
		}

		if (match.getCertainty() == AtomicMessageComparisonCertainty.HIGH_CERTAINTY) {
			maxCertainty = AtomicMessageComparisonCertainty.HIGH_CERTAINTY;
		}

		// Forces the next isComplete call to recompute, since the recorded matches are about to
		// change.
		checkedIfComplete = false;
		putMatchFor(match, orig);
		putMatchFor(match, duplicate);
	}

	private void putMatchFor(AtomicMessageDiff match, IAtomicMessage message) {
		int messageId = message.getId();
		matchings.put(messageId, match);
		if (emailMessages.contains(messageId)) {
			emailMatchings.put(messageId, match);
		}
	}

	/**
	 * 
	 * @param prefoundMatches
	 *            a {@link Set} of {@link AtomicMessageDiff}s representing the expected email
	 *            matches
	 * @return true iff enough of the email messages are matched and all the relevant {@link AtomicMessageDiff}s
	 *         exist in this {@link EmailMatching}
	 */
	public boolean isComplete(Set<AtomicMessageDiff> prefoundMatches) {

		// The cached answer is reused only when no match was added since the last check and the
		// set's hash is unchanged.
		if (checkedIfComplete && hashForCheckedIfComplete == prefoundMatches.hashCode()) {
			return isComplete;
		}

		checkedIfComplete = true;
		hashForCheckedIfComplete = prefoundMatches.hashCode();
		isComplete = false;

		if (!hasEnoughMatches()) {
			logger.debug("Matching is not complete because not enough messages are matched.");
			return isComplete;
		}

		// Strictness follows maxCertainty: once this matching holds a high-certainty diff,
		// low-certainty expected diffs are ignored.
		if (hasConflict(prefoundMatches, maxCertainty == AtomicMessageComparisonCertainty.HIGH_CERTAINTY)) {
			logger.debug("Matching is not complete because a conflict between the expected matching and the existing matching was encountered.");
			return isComplete;
		}

		// Then the matching should contain all non mismatched messages found in the
		// prefoundMatches
		for (AtomicMessageDiff match : prefoundMatches) {
			if (
				// Don't consider none matches
			!match.areTheSame()
					// In case we have at least one of high certinity we consider only that
					|| (maxCertainty == AtomicMessageComparisonCertainty.HIGH_CERTAINTY && match.getCertainty() == AtomicMessageComparisonCertainty.LOW_CERTAINTY)) {
				continue;
			}
			if (!isMatchRecorded(match)) {
				LogMF.debug(logger, "Matching is not complete because an expected matching is not found. ExpectedMatching: {0}", match);
				return isComplete;
			}
		}

		isComplete = true;
		return isComplete;
	}

	/**
	 * Counts email messages with a match and treats an unmatched first or last message as matched.
	 * For ids [10,11,12,13] with 11 and 12 matched, the count goes 2, then 3 for 10 and 4 for 13,
	 * so the result is true. With 12 and 13 matched instead, the count is 2 + 1 = 3, so the result
	 * is false. With no matches the result is always false.
	 */
	private boolean hasEnoughMatches() {
		List<Integer> messageIds = emailMessages;
		int _messagesMatchedCount = emailMatchings.size();

		if (_messagesMatchedCount == 0) {
			return false;
		} else if (_messagesMatchedCount == messageIds.size()) {
			return true;
		}

		// The first and last messages of the email may stay unmatched
		if (!isMatched(messageIds.get(0))) {
			_messagesMatchedCount++;
		}

		if (!isMatched(messageIds.get(messageIds.size() - 1))) {
			_messagesMatchedCount++;
		}

		return _messagesMatchedCount == messageIds.size();
	}

	/**
	 * Both ids must have entries. The diff stored under the original id must join the same two ids
	 * in either direction. The entry under the duplicate id is not compared.
	 */
	private boolean isMatchRecorded(AtomicMessageDiff match) {
		Integer origMessageId = match.getOriginalMessage().getId();
		if (!isMatched(origMessageId)) {
			return false;
		}

		Integer duplicateMessageId = match.getDuplicateMessage().getId();
		if (!isMatched(duplicateMessageId)) {
			return false;
		}

		AtomicMessageDiff matchToCompareTo = matchings.get(origMessageId);

		// Check if matchings contains the match in the following order:
		// orig -> duplicate
		if ((matchToCompareTo.getOriginalMessage().getId() == origMessageId && matchToCompareTo.getDuplicateMessage().getId() == duplicateMessageId)) {
			return true;
		}

		// Check if matchings contains the match in the following order:
		// duplicate -> orig
		return (matchToCompareTo.getOriginalMessage().getId() == duplicateMessageId && matchToCompareTo.getDuplicateMessage().getId() == origMessageId);
	}

	/**
	 * 
	 * @param otherMatching
	 *            the other {@link EmailMatching} we are comparing against
	 * @param prefoundMatches
	 *            {@link AtomicMessageDiff}s representing the expected email matches
	 * @return true if the current matching is considered better than otherMatching.
	 */
	public boolean isBetterMatchingThan(EmailMatching otherMatching, Set<AtomicMessageDiff> prefoundMatches) {

		// Checks run in a fixed order. A null other always loses. Own completeness wins even when
		// the other is also complete. Then only high-certainty expected diffs are weighed as
		// conflicts, and a matching without such a conflict beats one with it.
		if (otherMatching == null) {
			return true;
		} else if (isComplete(prefoundMatches)) {
			return true;
		} else if (otherMatching.isComplete(prefoundMatches)) {
			return false;
		}

		logger.trace("Checking if matching have strict conflict");

		boolean hasStrictConflict = hasConflict(prefoundMatches, true);

		logger.trace("Checking of other matching have a strict conflict");

		boolean otherHasStrictConflict = otherMatching.hasConflict(prefoundMatches, true);

		if (!hasStrictConflict && otherHasStrictConflict) {
			return true;
		}

		if (!otherHasStrictConflict && hasStrictConflict) {
			return false;
		}

		if (hasStrictConflict && otherHasStrictConflict) {
			// Scans this email's messages from last to first. At each message the other matching's
			// high-certainty diff is tested first, so a tie on the same message goes to the other.
			for (int index = emailMessages.size() - 1; index >= 0; --index) {
				AtomicMessageDiff matching;
				int messageId = emailMessages.get(index);
				
				if (otherMatching.isMatched(messageId)) {
					matching = otherMatching.getMatchingById(messageId);
					if (matching.getCertainty() == AtomicMessageComparisonCertainty.HIGH_CERTAINTY) {
						return false;
					}
				}
				
				if (isMatched(messageId)) {
					matching = getMatchingById(messageId);
					if (matching.getCertainty() == AtomicMessageComparisonCertainty.HIGH_CERTAINTY) {
						return true;
					}
				}
				
			}
			// With no high-certainty diff found on either side, the matching covering more email
			// messages wins; equal counts return false.
			return getEmailMatchings().size() > otherMatching.getEmailMatchings().size();
		} else {
			// Neither side has a strict conflict, so coverage of email messages decides and a tie
			// returns false.
			return getEmailMatchings().size() > otherMatching.getEmailMatchings().size();
		}
	}

	/**
	 * Returns true at the first considered expected diff that is not recorded. Non-matching diffs
	 * are always skipped, and low-certainty ones are skipped when strict. An empty set yields
	 * false.
	 */
	private boolean hasConflict(Set<AtomicMessageDiff> possibleConflictingMatches, boolean requiredStrictConflict) {

		// we take each possible matching
		for (AtomicMessageDiff match : possibleConflictingMatches) {
			if (
			// For the comparison we ignore any match that is not really a match
			!match.areTheSame()
			// If we expect to find only high certainty conflict we ignore the low certainty
					|| (requiredStrictConflict && match.getCertainty() == AtomicMessageComparisonCertainty.LOW_CERTAINTY)) {
				continue;
			}
			if (!isMatchRecorded(match)) {
				LogMF.debug(logger, "Matching is not complete because an expected matching does not appear in the email matching we check. Unexpected match: {0}", match);
				if (logger.isTraceEnabled()) {
					LogMF.trace(logger, "Matching is not complete because an unexpected matching is found. Unexpected match: {0}, Expected matchings: {1}. Strict required: {2}", match,
							possibleConflictingMatches, requiredStrictConflict);
				}
				return true;
			}
		}
		// all considered matches are recorded, so there is no conflict
		return false;
	}

	/**
	 * Returns the live values view of emailMatchings, so its size tracks later additions.
	 */
	public Collection<AtomicMessageDiff> getEmailMatchings() {
		return emailMatchings.values();
	}

	private IAtomicMessage findLastMessage(IEmail email) {
		List<IAtomicMessage> messages = email.getMessages();
		return messages.get(messages.size() - 1);
	}

	public IAtomicMessage getLastMessageInEmail() {
		return lastMessageInEmail;
	}

	/**
	 * Returns null when the message has no recorded diff.
	 */
	public AtomicMessageDiff getMatchingForMessage(IAtomicMessage child) {
		return getMatchingById(child.getId());
	}

	private AtomicMessageDiff getMatchingById(int messageId) {
		return matchings.get(messageId);
	}

	public boolean hasMatchingForNode(IDagPathMergerNode node) {
		if (node == null) {
			return false;
		}

		return isMatched(node.getMessageId());
	}

	/**
	 * Both nodes need entries. The first node is asked which node lies across its own diff, and
	 * that node must equal the second.
	 */
	public boolean hasMatchingForNodes(IDagPathMergerNode first, IDagPathMergerNode second) {
		if (!hasMatchingForNode(first) || !hasMatchingForNode(second)) {
			return false;
		}

		IDagPathMergerNode matchingNode = first.getMatchingNode(getMatchingForNode(first));
		return matchingNode.equals(second);
	}

	public AtomicMessageDiff getMatchingForNode(IDagPathMergerNode node) {
		return getMatchingById(node.getMessageId());
	}

	/**
	 * Only matches of this email's own messages count, so a record with only outside matches is
	 * still empty.
	 */
	public boolean isEmpty() {
		return ListUtil.isEmpty(getEmailMatchings());
	}

	/**
	 * Returns the live map itself.
	 */
	public Map<Integer, AtomicMessageDiff> getMatchings() {
		return matchings;
	}

	public Integer getEmailId() {
		return emailId;
	}
	
	/**
	 * First gate: no high-certainty match, exactly one email message matched, and the email has
	 * three or more messages. The result is false if the other side of that lone diff is in a
	 * conversation of three or more messages. For example, if message 7 is matched with message 9
	 * and 9's conversation has 4 messages, the result is false.
	 */
	public boolean isCertain(){
		if(maxCertainty == AtomicMessageComparisonCertainty.LOW_CERTAINTY && emailMatchings.size() ==1 && emailMessages.size()>=3){
			for(Map.Entry<Integer,AtomicMessageDiff> entry : emailMatchings.entrySet()){
				Integer amId = entry.getKey();
				AtomicMessageDiff match = entry.getValue();
				IAtomicMessage orig = match.getOriginalMessage();
				IAtomicMessage duplicate = match.getDuplicateMessage();
				if(orig.getId()!=amId && orig.getConversation().getMessageCount()>=3){
					logger.debug("Skipping low certinty match of "+this.emailId);
					return false;
				}
				if(duplicate.getId()!=amId && duplicate.getConversation().getMessageCount()>=3){
					logger.debug("Skipping low certinty match of "+this.emailId);
					return false;
				}
			}
		}
		// Second gate, applied only when every email message is matched: if both sides of the
		// first message's diff are primary, their emails must have equal message counts.
		if(emailMessages.size() == emailMatchings.size()){
			//we check the primarity matches
			int primaryAMId = emailMessages.get(0);
			AtomicMessageDiff match = emailMatchings.get(primaryAMId);
			IAtomicMessage originalAM = match.getOriginalMessage();
			IAtomicMessage duplicateAM = match.getDuplicateMessage();
			if(originalAM.isPrimary() && duplicateAM.isPrimary()){
				IEmail original = originalAM.getEmailAsPrimary();
				IEmail duplicate = duplicateAM.getEmailAsPrimary();
				if(original.getMessageCount() != duplicate.getMessageCount()){
					logger.debug("Skipping match by primarity with differant message size email1="+original.getId()+" email2="+duplicate.getId());
					return false;
				}
				List<Integer> originalAMs = original.getMessageIds();
				List<Integer> duplicateAMs = duplicate.getMessageIds();
				
				// Position by position, the ids of the two emails must map to the same diff
				// object, or both to none. For emails [1,2] and [5,6], matchings.get(1) must be
				// matchings.get(5), and matchings.get(2) must be matchings.get(6).
				for(int i=0;i<original.getMessageCount();i++){
					AtomicMessageDiff matchOriginal = matchings.get(originalAMs.get(i));
					AtomicMessageDiff matchDuplicate = matchings.get(duplicateAMs.get(i));
					if(matchOriginal != matchDuplicate){
						logger.debug("Skipping match by primarity with differant AM ids="+original.getId()+" email2="+duplicate.getId());
						return false;
					}
				}
				
			}
		}
		
		// Reached when neither gate rejects, including when neither gate applies.
		return true;
		
	}
}
