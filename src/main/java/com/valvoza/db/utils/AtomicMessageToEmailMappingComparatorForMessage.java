package com.valvoza.db.utils;

import com.valvoza.commons.dataModel.IAtomicMessageToEmailMapping;

import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * Orders mappings of one atomic message across emails: non-primary before primary, then those
 * whose message can't be extracted from clean plaintext before those that can, then by message
 * index, location and email id. An ascending sort leaves the preferred mapping last.
 */
public class AtomicMessageToEmailMappingComparatorForMessage implements Comparator<IAtomicMessageToEmailMapping> {
	
	
	private final static Logger logger = Logger.getLogger(AtomicMessageToEmailMappingComparatorForMessage.class); 

	@Override
	public int compare(IAtomicMessageToEmailMapping o1,
			IAtomicMessageToEmailMapping o2) {
		// Mappings of different messages are rejected, so only mappings of a single message may be
		// sorted together.
		if (o1.getAtomicMessageId() != o2.getAtomicMessageId()) {
			throw new IllegalArgumentException("Message to Email mapping on email doesn't relay to same message.");
		}
		// first of all, the primary is the last, and if both are primaries compare by email id
		if ((o1.isPrimary()) && (!o2.isPrimary())) {
			return 1;
		} else if ((!o1.isPrimary()) && (o2.isPrimary())) {
			return -1;
		} else if ((o1.isPrimary()) && (o2.isPrimary())) {
			return o1.getEmailId() - o2.getEmailId();
		}
		// then we prefer the info that we can extract full message from.
		if ((o1.canExtractMessageFromCleanPlaintext()) && (!o2.canExtractMessageFromCleanPlaintext())) {
			return 1;
		} else if ((!o1.canExtractMessageFromCleanPlaintext()) && (o2.canExtractMessageFromCleanPlaintext())) {
			return -1;
		}
		// now we compare by order of occurrence in the email
		if (o1.getMessageIndexInEmail() > o2.getMessageIndexInEmail()) {
			return 1;
		} else if (o2.getMessageIndexInEmail() > o1.getMessageIndexInEmail()) {
			return -1;
		}
		// now, we don't have any more info, so we just compare location in the text
		if (o1.getLocationInCleanPlaintext() > o2.getLocationInCleanPlaintext()) {
			return 1;
		} else if (o2.getLocationInCleanPlaintext() > o1.getLocationInCleanPlaintext()) {
			return -1;
		}
		// finally fall back to the email id
		return o1.getEmailId() - o2.getEmailId();
	}

}
