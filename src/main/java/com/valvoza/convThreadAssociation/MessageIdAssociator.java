/*
 * Links a newly digested email into the email tree by its header ids, handing every tree change to
 * AssociationSetter. First the in-reply-to parent is tried, and failing that the parents named in
 * the references. Next, emails replying to this message-id and emails whose references contain it
 * become its children. If the email still has no conversation, emails sharing any of its
 * references are related to it through setAsRelated. Only the direct links decide the returned
 * result.
 */
package com.valvoza.convThreadAssociation;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IEmailMetadata;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.DataModelUtil;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.pceUtils.IConvThreadAssociator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class MessageIdAssociator implements IConvThreadAssociator {


	private static final Logger logger = Logger.getLogger(MessageIdAssociator.class);
	IDBProxyWrapper dbProxyWrapper;
	AssociationSetter associationSetter;


	@Override
	public boolean digest(IEmail email) {
		
		// Times the whole association under a named performance counter.
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("MessageIdAssociator: digest");

		boolean res = associate(email);
		
		perfUtil.stop();
		return res;
	}

	private boolean associate(IEmail email) {
		// all will be false - we will return true only if needed. 
		boolean foundAssociation = false;
		IEmailMetadata emailMetadata = email.getEmailMetadata();
		LogMF.debug(logger, "Trying to find association for email id [{0}], messagId [{1}], inReplyTo [{2}], references [{3}]", email.getId(), emailMetadata.getMessageId(), emailMetadata.getInReplyTo(), emailMetadata.getReferences());
		String inReplyTo = emailMetadata.getInReplyTo();
		List<String> references = emailMetadata.getReferences();
		
		
		boolean inReplyToUsable = isInReplyToUsable(emailMetadata.getMessageId(), inReplyTo);
		// Self references are stripped before any lookup, so the reference steps below do not link
		// the email to itself through its own id.
		removeSelfReferences(emailMetadata.getMessageId(), references);
		
		// Find the parent by the in-reply-to if it can be used;
		// the references are only tried when that found nothing.
		if (inReplyToUsable) {
			foundAssociation |= linkInReplyToParent(email, emailMetadata, inReplyTo);
		}
		
		if (!foundAssociation) {
			foundAssociation |= linkByReferences(email, emailMetadata, references);
		}
		
		// The child-side steps run whatever the parent steps found.
		foundAssociation |= linkRepliesToEmail(email, emailMetadata.getMessageId());
		
		// getting cases where the current email should be a new parent of existing emails.
		foundAssociation |= linkDescendantsByReference(email, emailMetadata);
		
		
		
		if (!foundAssociation) {
			logger.debug("Couldn't find association");
		}
		
		
		// The indirect step runs only while the email has no conversation, and its outcome never
		// changes the returned value.
		if (email.getConversation() == null) { // didn't already succeed
			
		
			associateIndirectly(email, emailMetadata, references);
			
			
			
			
		}

		return foundAssociation;
	}

	
	private boolean isInReplyToUsable(String messageId,
			String inReplyTo) {
		if (StringUtils.isEmpty(inReplyTo)) {
			return false;
		}
		
		// a message that references itself can't be used.
		if (inReplyTo.equals(messageId)) {
			logger.debug("inReplyTo of message is equal to the message id. not using for association.");
			return false;
		}
		
		return true;
	}

	/**
	 * List.remove drops one occurrence per call, so the loop repeats until none is left, e.g. [a,
	 * self, b, self] becomes [a, b]. The list is changed in place.
	 */
	private void removeSelfReferences(String messageId, List<String> references) {
		if (ListUtil.isEmpty(references)) {
			return;
		}
		
		while (references.contains(messageId)) {
			references.remove(messageId);
		}
	}

	//If this message has a message-id that a currently in-db msg is replying to, then we should make this appear
	//as it's parent. 
	private boolean linkRepliesToEmail(IEmail email, String expectedInReplyTo) {
		// Emails whose in-reply-to equals this message-id become children of this email. The email
		// itself is first removed from the result by id, so a match on only itself returns false.
		if (StringUtils.isEmpty(expectedInReplyTo)) {
			return false;
		}
				
		List<IEmail> emailsInReplyToEmail = dbProxyWrapper.getDBProxy().getEmailsByInReplyTo(expectedInReplyTo);
		if (emailsInReplyToEmail == null) {
			return false;
		}

		DataModelUtil.removeById(emailsInReplyToEmail, email);
		if (ListUtil.isEmpty(emailsInReplyToEmail)) {
			return false;
		}
		
		for (IEmail replyEmail : emailsInReplyToEmail) {
			associationSetter.setAsChild(email, replyEmail);
		}
		
		return true;
	}

	/**
	 * Every email carrying the in-reply-to message-id is offered as a parent. setAsChild keeps a
	 * single parent, so with several matches a later call only moves the email where its rules
	 * allow.
	 */
	private boolean linkInReplyToParent(IEmail email, IEmailMetadata emailMetadata, String inReplyTo) {
		if (StringUtils.isEmpty(inReplyTo)) {
			return false;
		}
		
		List<IEmail> parents = findEmailsByMessageId(inReplyTo);
		if (ListUtil.isEmpty(parents)) {
			return false;
		}
		
		for (IEmail parent : parents) {
			LogMF.debug(logger, "Found association for email id [{0}], messagId [{1}]. The candidate is email id [{2}] with inReplyTo [{3}]", 
					email.getId(), emailMetadata.getMessageId(), parent.getId(), inReplyTo);
			
			associationSetter.setAsChild(parent, email);
		}	
			
		return true;
	}

	/**
	 * Returns null rather than an empty list when nothing matches; callers test the result with
	 * ListUtil.isEmpty.
	 */
	private List<IEmail> findEmailsByMessageId(String parentMessageId) {
		if (StringUtils.isEmpty(parentMessageId)) {
			return null;
		}

		// find emails that has the same message-id as current references
		List<IEmail> parentCandidates = dbProxyWrapper.
				getDBProxy().
				getEmailsByMessageId(parentMessageId);
		if (ListUtil.isEmpty(parentCandidates)) {
			LogMF.trace(logger, "No emails with message-ids equal to current looked-for message-id [{0}]", parentMessageId);
			return null; // no such thing. 
		}
		return parentCandidates;
	} 
	
	/**
	 * Tries every reference without stopping at the first hit. setAsChild only moves an email to a
	 * parent below its current one, so later matches can refine the parent but not swap it for an
	 * unrelated one. Returns true if any reference matched.
	 */
	private boolean linkByReferences(
			IEmail email, IEmailMetadata emailMetadata, List<String> references) {
		boolean foundAssociation = false; 
		if (ListUtil.isEmpty(references)) {
			return foundAssociation;
		}
		
		String messageId = emailMetadata.getMessageId();
		for (String reference : references) {
			// skip a reference to the message itself.
			if (reference.equals(messageId)) {
				continue;
			}
			List<IEmail> ancestors = findEmailsByMessageId(reference);
			if (ListUtil.isEmpty(ancestors)) {
				continue;
			}
			
			for (IEmail ancestor : ancestors) {
				LogMF.debug(logger, "Found association by reference for mail [{0}], reference [{1}]", email.getId(), reference);
				associationSetter.setAsChild(ancestor, email);
				foundAssociation = true;
			}
			
		}
		
		return foundAssociation;
	}
	
	/**
	 * Reverse of linkByReferences: stored emails that list this message-id among their references
	 * become children of this email, excluding the email itself by id.
	 */
	private boolean linkDescendantsByReference(IEmail email, IEmailMetadata emailMetadata) {
		
		// emails that have this message-id in their references are set as its children.
		List<IEmail> emailsThatIncludeReference = dbProxyWrapper.getDBProxy().getEmailsThatIncludeReference(emailMetadata.getMessageId());
		if (emailsThatIncludeReference == null) {
			return false;
		}
		
		DataModelUtil.removeById(emailsThatIncludeReference, email);
		
		if (!ListUtil.isEmpty(emailsThatIncludeReference)) {
			LogMF.debug(logger, "Found {0} possible descendants association for email [{1}]", emailsThatIncludeReference.size(), email.getId());
			if (logger.isTraceEnabled()) {
				LogMF.trace(logger, "Descendants candidates are [{0}]", emailsThatIncludeReference);
			}
			for (IEmail referenceMail : emailsThatIncludeReference) {
				associationSetter.setAsChild(email, referenceMail);
			}
			return true;
		}
		return false;
	}

	/**
	 * Each reference is tried in turn, and relateByReference stops acting once the email has a
	 * conversation.
	 */
	private void associateIndirectly(IEmail email, IEmailMetadata emailMetadata, List<String> references) {
		if (ListUtil.isEmpty(references)) {
			return;
		}
		
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("MessageIdAssociator: findIndirectAssociationByReferences");
		for (String reference : references) {
			relateByReference(email, emailMetadata, reference);
		}
		perfUtil.stop();
	}
	
	/**
	 * Relates the email through setAsRelated to every other email that also lists this reference;
	 * setAsRelated joins their tree roots. Always returns false, since such links give the email
	 * no parent.
	 */
	private boolean relateByReference(IEmail email, IEmailMetadata emailMetadata, String reference) {
		// if this email already has a conversation, no need for action.
		if (email.getConversation() != null) {
			return false;
		}
		// find emails that include the given reference in their references
		List<IEmail> emailsThatIncludeReference = dbProxyWrapper.getDBProxy().getEmailsThatIncludeReference(reference);
		if ((emailsThatIncludeReference == null) || (emailsThatIncludeReference.isEmpty())) {
			return false;
		}
		
		for (IEmail includesRef : emailsThatIncludeReference) {
			if (includesRef.getId() == email.getId()) { // ignore self reference
				continue;
			}
			associationSetter.setAsRelated(includesRef, email);
			
			LogMF.debug(logger, "Found association (not parent, just association) for email id [{0}], messagId [{1}]. The relevant reference string is [{2}], and conversation id [{3}]", 
					email.getId(), emailMetadata.getMessageId(), reference);
			
			// we don't return true but continue - it's an association that doesn't make an actual parent. 
		}

		return false;
	}


	/**
	 * Atomic messages are not associated by this class.
	 */
	@Override
	public boolean digest(IAtomicMessage message) {
		return false;
	}


	public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
		this.dbProxyWrapper = dbProxyWrapper;
	}

	public void setAssociationSetter(AssociationSetter associationSetter) {
		this.associationSetter = associationSetter;
	}

	/**
	 * Offers no ancestor candidates; this associator acts only through digest(IEmail).
	 */
	@Override
	public Collection<IAtomicMessage> getPossibleAncestorMessages(IEmail email) {
		return Collections.emptySet();
	}


	
}
