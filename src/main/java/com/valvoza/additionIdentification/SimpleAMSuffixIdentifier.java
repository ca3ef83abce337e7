package com.valvoza.additionIdentification;

import com.valvoza.additionLearning.SuffixesContentIdentifier;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.utils.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/*** 
 * This class identifies suffixes for given AtomicMessage. It uses SuffixesContentIdentifier to identify suffixes.
 * Identified suffixes are removed using ContentAdditionRemover
 * 
 **/
public class SimpleAMSuffixIdentifier implements IAMAdditionIdentifier {

	private static final Logger logger = Logger
			.getLogger(SimpleAMSuffixIdentifier.class);

	ContentAdditionRemover contentAdditionRemover;
	
	SuffixesContentIdentifier suffixesContentIdentifier;
	
	 /**
     * identifies suffixes for message. This methods uses SuffixesContentIdentifier and ContentAdditionRemover internally.
     * 
     * @param message,input AtomicMessage 
     * 
     * 
     */
	@Override
	public void identifyAdditions(IAtomicMessage message) {
		// Any failure is logged and swallowed, so identification never propagates an exception to
		// the caller.
		try {
			LogMF.trace(logger, "Matching all suffixes on message [{0}].", new Object[] {message.getId()});
			
			List<AdditionIdentificationData> foundSuffixes = matchAllSuffixes(message);
			if (! ListUtil.isEmpty(foundSuffixes)) {
				LogMF.debug(logger, "Found [{0}] suffixes on message. Handling.", new Object[] { foundSuffixes.size() } );
			}
			
			// Called even when nothing matched; an empty list makes handleSuffixes return 0
			// without touching the message.
			contentAdditionRemover.handleSuffixes(message, foundSuffixes);
			
		} catch (Exception exception) {
			logger.error("caught exception while identifying additions: ",
					exception);
		}
	}

	/**
	 * For the from contact in {@link IAtomicMessage} , fetch all suffixes to
	 * match to that contact, and then call
	 * {@link #matchSuffixes(IAtomicMessage, List)}
	 * 
	 * @param message
	 * @return a list of found suffixes, or an empty list if the message has no contact.
	 */
	public List<AdditionIdentificationData> matchAllSuffixes(
			IAtomicMessage message) {
		IContact contact = message.getFrom();
		if (contact == null) {
			logger.debug(String
					.format("Message [%s] in email does not have a contact. Suffixes can't be analyzed.",
							message.getId()));
			// Without a from contact there are no contact suffixes, so an empty immutable list is
			// returned.
			return Collections.emptyList();
		}
		
		LogMF.trace(logger, "Matching all suffixes for message [{0}] with contact [{1}]", 
				new Object[] {message.getId(), contact.getId()});
		// The contact's suffix list must not be null; its size is read below.
		List<ISuffix> contactSuffixes = contact.getSuffixes();

		LogMF.debug(logger, "When matching suffices for message [{0}], checking {1} suffixes.", 
				                  new Object []{message.getId(), contactSuffixes.size() });
		return matchSuffixes(message, contactSuffixes);
	}

	/**
	 * Find all given {@link ISuffix} that match this message at the end of it.
	 * The given suffix use the suffixes content identifier to perform the work.
	 * 
	 * @param message
	 * @param suffixes
	 *            - the given suffixes to match
	 * @return list of all found suffixes.
	 */
	public List<AdditionIdentificationData> matchSuffixes(
			IAtomicMessage message, List<ISuffix> suffixes) {
		// Called directly, this needs a non-null from contact, since its id is logged.
		IContact contact = message.getFrom();
		
		LogMF.debug(logger, "Identifying suffixes on message id [{0}], with contact [{1}]. Total of [{2}] suffixes for this contact.", 
				new Object [] {message.getId(), contact.getId(), suffixes.size()});

		List<ISuffix> suffixesWithoutEmailSuffixes = new ArrayList<ISuffix>(suffixes.size());
		
		// first, filter out the email generic suffixes, we don't want to match them here...
		for (ISuffix suffix : suffixes) {
			if (!suffix.isEmailSuffix()) {
				suffixesWithoutEmailSuffixes.add(suffix);
			}
		}
		
		// Matches only at the end of the message EPT. The returned indexes refer to
		// message.getEpt(), which handleSuffixes then edits.
		return suffixesContentIdentifier.matchSuffixesOnContentEnd(message.getEpt(), suffixesWithoutEmailSuffixes);
	}

	public void setAdditionRemover(ContentAdditionRemover additionRemover) {
		this.contentAdditionRemover = additionRemover;
	}

	public void setSuffixesIdentifier(SuffixesContentIdentifier suffixesIdentifier) {
		this.suffixesContentIdentifier = suffixesIdentifier;
	}
	
	
}
