/*
 * Links an email to its nearest parent and its direct children among stored emails that share its
 * thread-index prefix, and lists possible ancestor messages for an email. On digest, the email's
 * thread index is cut to a prefix and the matching emails are loaded through the DB proxy. The
 * email itself is removed from that list and the rest is sorted with the shared comparator, so
 * both finders can binary-search for the email's position. Each found pair is recorded through the
 * association setter, parent first. Both collaborators come from setters and must be set before
 * any call.
 */
package com.valvoza.convThreadAssociation;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.dataModel.IEmailMetadata;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.DataModelUtil;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.pceUtils.IConvThreadAssociator;
import com.valvoza.pceUtils.IEmailByThreadIndexComparator;
import com.valvoza.pceUtils.ThreadIndexUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ThreadIndexAssociator implements IConvThreadAssociator {

	private static final Logger	logger	= Logger.getLogger(ThreadIndexAssociator.class);
	
	/**
	 * The same comparator sorts the list in findAssociation and drives both binary searches;
	 * searching with any ordering other than the one used to sort would give meaningless
	 * positions.
	 */
	private static final Comparator<IEmail> threadIndexComparator = new IEmailByThreadIndexComparator();
	
	/**
	 * Both fields are filled only by the setters below, and digest and getPossibleAncestorMessages
	 * use them without null checks.
	 */
	IDBProxyWrapper dbProxyWrapper;
	AssociationSetter associationSetter;

	@Override
	public boolean digest(IEmail email) {
		// Times each digest call under a named performance counter.
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("ThreadIndexAssociator: digest" );
		boolean res = associateByThreadIndex(email);
		perfUtil.stop();
		return res;
	}

	private boolean associateByThreadIndex(IEmail email) {
		IEmailMetadata emailMetadata = email.getEmailMetadata();
		// A null prefix, from an empty thread index or from ThreadIndexUtil, ends processing
		// before any database query.
		String threadIdxPrefix = getThreadIndexPrefix(email, emailMetadata);
		if (threadIdxPrefix == null) return false;
		List<IEmail> emailsWithSameThreadIndexPrefix = dbProxyWrapper.getDBProxy().getEmailByThreadIdxPrefix(threadIdxPrefix);
		if (emailsWithSameThreadIndexPrefix == null) return false;
		// Drops the email itself by id so it cannot be matched as its own parent or child; if it
		// was the only match, nothing is left to associate.
		DataModelUtil.removeById(emailsWithSameThreadIndexPrefix, email);
		if (ListUtil.isEmpty(emailsWithSameThreadIndexPrefix)) return false;
		
		findAssociation(email, emailMetadata, emailsWithSameThreadIndexPrefix);
		return false;
	}

	private String getThreadIndexPrefix(IEmail email, IEmailMetadata emailMetadata) {
		String threadIndex = emailMetadata.getThreadIndex();
		// isEmpty is called directly, so the metadata must supply a non-null thread index.
		if (threadIndex.isEmpty()){
			logger.trace("thread-index is empty, can't use it to determine association.");
			return null;
		}
		if(logger.isDebugEnabled()){
			LogMF.debug(logger,"Trying to get thread index prefix for email id [{0}], thread-index [{1}]",email.getId(),threadIndex);
		}
		return ThreadIndexUtil.getThreadIndexPrefix(threadIndex);
	}

	@Override
	public boolean digest(IAtomicMessage message) {
		// Atomic messages are not associated by thread index; this overload does nothing.
		return false;
	}

	/**
	 * Sorts the candidate list in place, so the caller's list is reordered, then looks for a
	 * parent and for children; returns true if either step recorded an association.
	 */
	private boolean findAssociation(IEmail email,
			IEmailMetadata emailMetadata, List<IEmail> emailsWithSameThreadIndexPrefix) {
		
		// First, sort the emails by thread-index
		Collections.sort(emailsWithSameThreadIndexPrefix, threadIndexComparator);
		
		boolean foundAssociation = associateParent(email, emailMetadata,
				emailsWithSameThreadIndexPrefix);
		
		// The non-short-circuit |= makes the child search run and record results even when a
		// parent was already found.
		foundAssociation |= associateChild(email, emailMetadata,
				emailsWithSameThreadIndexPrefix);
		if(!foundAssociation){
			logger.debug("Couldn't find association");
		}
				
		return foundAssociation;
	}

	/**
	 * Makes the email the parent of each entry findChildren returns, passing the email as the
	 * first argument to setAsChild, the same parent-first order associateParent uses.
	 */
	private boolean associateChild(IEmail email,
			IEmailMetadata emailMetadata, List<IEmail> emailsWithSameThreadIndexPrefix) {
		List<IEmail> immediateContaining = findChildren(email,
				emailMetadata, emailsWithSameThreadIndexPrefix);
		if(immediateContaining == null){
			logger.warn("Children association list returned as null.");
		}else{
			if(!immediateContaining.isEmpty()){
				LogMF.debug(logger,"Found [{0}] child association found for email id [{1}]", immediateContaining.size(), email.getId());
				for (IEmail iEmail : immediateContaining) {	
					associationSetter.setAsChild(email, iEmail );
					if(logger.isDebugEnabled()){
						LogMF.debug(logger,"Child association found for email id [{0}], thread-index [{1}]. The parent is email id [{2}], thread-index [{3}]", 
								email.getId(), email.getEmailMetadata().getThreadIndex(), iEmail.getId(), iEmail.getEmailMetadata().getThreadIndex());
					}
				}
				return true;
			
			}
			logger.trace("Couldn't find association with child.");
		}
		
		return false;
	}

	/**
	 * Records the email as the child of the parent findParent returns, if there is one; setAsChild
	 * takes the parent as its first argument.
	 */
	private boolean associateParent(IEmail email, IEmailMetadata emailMetadata,
			List<IEmail> emailsWithSameThreadIndexPrefix) {
		IEmail immediateContained = findParent(email,
				emailMetadata, emailsWithSameThreadIndexPrefix);
		if(immediateContained == null){
			logger.trace("Couldn't find association with ancestor.");
			return false;
		}
		
		if(logger.isDebugEnabled()){
			LogMF.debug(logger,"Parent association found for email id [{0}], thread-index [{1}]. The parent is email id [{2}], thread-index [{3}]", 
					email.getId(), email.getEmailMetadata().getThreadIndex(), immediateContained.getId(), immediateContained.getEmailMetadata().getThreadIndex());
		}
		
		associationSetter.setAsChild(immediateContained, email);
		
		return true;
	}

	/**
	 * Walks back from the email's sorted position and returns the first entry that is shorter than
	 * the current length bound and is a prefix of the email's index. A shorter entry that is not a
	 * prefix lowers the bound to its own length, so earlier candidates must be shorter still.
	 * Example: the email's index has length 10. Going back, an entry of length 10 is skipped, a
	 * non-prefix of length 8 sets the bound to 8, another entry of length 8 is then skipped, and a
	 * prefix of length 6 is returned.
	 */
	private IEmail findParent(IEmail email, IEmailMetadata emailMetadata,
			List<IEmail> emailsWithSameThreadIndexPrefix) {
		
		if(emailsWithSameThreadIndexPrefix.isEmpty()) 
			return null;
		
		int emailIndex = Collections.binarySearch(emailsWithSameThreadIndexPrefix, email, threadIndexComparator);
		// binarySearch returns -(insertionPoint) - 1 when the email is absent, as it is after
		// removeById; for example, -3 becomes index 2, the first entry that sorts after the email.
		if(emailIndex < 0){
			// The email is not contained in list. Use the insert index:
			emailIndex  = - emailIndex - 1;
		}
		
		// Ancestor is an email which is located (at least) before me.
		if(emailIndex == 0 ) return null;
		// The length bound starts at the email's own index length, so entries of equal or greater
		// length are never taken as the parent.
		int length = emailMetadata.getThreadIndex().length();
		for(int i=emailIndex-1; i >= 0; i--){
			IEmail currEmail = emailsWithSameThreadIndexPrefix.get(i);
			IEmailMetadata currEmailMetadata = currEmail.getEmailMetadata();
			String currThreadIndex = currEmailMetadata.getThreadIndex();
			
			// Check if new is shorter
			if(currThreadIndex.length() < length){
				// Check for containment
				if(emailMetadata.getThreadIndex().startsWith(currThreadIndex)){
					LogMF.trace(logger, "found a parent. Email id [{0}], thread index [{1}]", currEmail.getId(),currThreadIndex);

					return currEmail;
				}else{
					length = currThreadIndex.length();
				}
				
			}
		}
		LogMF.trace(logger, "Failed to find a parent. Email id [{0}], thread index [{1}]", email.getId(),emailMetadata.getThreadIndex());
		return null;
	}

	/**
	 * Scans forward from the email's sorted position while entries start with the email's thread
	 * index, and stops at the first entry that does not. An entry is kept when it does not extend
	 * the entry checked just before it, so deeper descendants that directly follow a kept child
	 * are skipped. Example with email index X: X1 is kept, X1a extends X1 and is skipped, and X2
	 * does not extend X1a and is kept, giving [X1, X2].
	 */
	private List<IEmail> findChildren(IEmail email,
			IEmailMetadata emailMetadata, List<IEmail> emailsWithSameThreadIndexPrefix) {
		if(emailsWithSameThreadIndexPrefix.isEmpty()) 
			return Collections.emptyList();

		int emailIndex = Collections.binarySearch(emailsWithSameThreadIndexPrefix, email, threadIndexComparator);
		if(emailIndex < 0){
			// The email is not contained in list. Use the insert index:
			emailIndex  = - emailIndex - 1;
		}
		
		// An insertion point at the end means no entry sorts after the email, so there are no
		// children to check.
		if(emailIndex == emailsWithSameThreadIndexPrefix.size()) 
			return Collections.emptyList();
		List<IEmail> descendantList = new ArrayList<IEmail>();

		String threadIndex = emailMetadata.getThreadIndex();
		String prevThreadIndex = null;
		// iterate all children, starting from index (that the index itself could be a child).
		// Search any child

		for(int i=emailIndex; i < emailsWithSameThreadIndexPrefix.size(); i++){
			IEmail currEmail = emailsWithSameThreadIndexPrefix.get(i);
			IEmailMetadata currEmailMetadata = currEmail.getEmailMetadata();
			String currThreadIndex = currEmailMetadata.getThreadIndex();

			if(! StringUtils.startsWith(currThreadIndex, threadIndex)){
				break;
			}

			// An entry at the starting position with exactly the email's index belongs to another
			// email with the same thread index; it is not a child and is skipped.
			if(i == emailIndex){
				// only add if not similar.
				if(!currThreadIndex.equals(threadIndex)){
					descendantList.add(currEmail);
					prevThreadIndex = currThreadIndex;
				}

			}else{
				// Compared with the entry checked just before. prevThreadIndex is still null on
				// the first pass here when the entry at emailIndex had an identical index, and
				// StringUtils.startsWith returns false for a null prefix, so that entry is added.
				if(!StringUtils.startsWith(currThreadIndex, prevThreadIndex)){
					descendantList.add(currEmail);
				}

				// Updated for every entry, whether kept or skipped, so each entry is tested only
				// against its immediate predecessor.
				prevThreadIndex = currThreadIndex;

			}
		}
		
		return descendantList;
	}

	public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
		this.dbProxyWrapper = dbProxyWrapper;
	}

	public void setAssociationSetter(AssociationSetter associationSetter) {
		this.associationSetter = associationSetter;
	}

	/**
	 * Loads the emails sharing the prefix and picks one kind of ancestor candidate for each: the
	 * parents of its last message, or else that message's conversation root, or else the message
	 * itself when it has no conversation. The results go into a HashSet, so candidates that are
	 * equal under equals appear once. An empty set means there was no usable prefix or no match.
	 */
	@Override
	public Collection<IAtomicMessage> getPossibleAncestorMessages(
			IEmail email) {
		IEmailMetadata emailMetadata = email.getEmailMetadata();
		String threadIdxPrefix = getThreadIndexPrefix(email, emailMetadata);
		if (threadIdxPrefix == null) return Collections.emptySet();

		List<IEmail> emailsWithSameThreadIndexPrefix = dbProxyWrapper.getDBProxy().getEmailByThreadIdxPrefix(threadIdxPrefix);
		if (ListUtil.isEmpty(emailsWithSameThreadIndexPrefix))
			return Collections.emptySet();
		Set<IAtomicMessage> possibleAncestors = new HashSet<>();
		for (IEmail possibleAncestorEmail : emailsWithSameThreadIndexPrefix){
			// Compared by reference, so only this same instance is skipped.
			if (possibleAncestorEmail == email){
				// Current email, can't ancestor itself. 
				continue;
			}
			IEmail parent = possibleAncestorEmail.getParent();
			// Only received parents are checked; a parent that is not a received email never
			// causes the candidate to be skipped.
			if (parent != null && parent.isRecievedEmail()){
				IEmailMetadata emailMetaData = parent.getEmailMetadata();
				String parentThreadIndex = emailMetaData.getThreadIndex();
				if (parentThreadIndex != null && parentThreadIndex.startsWith(threadIdxPrefix)){
					// Parent is with prefix - it means that it is not the closest.  
					continue;
				}
			}
			List<IAtomicMessage> messages = possibleAncestorEmail.getMessages();
			if (ListUtil.isEmpty(messages)) continue;
			// Only the last message of the candidate email stands for it.
			IAtomicMessage possibleAncestor = messages.get(messages.size() - 1);
			
			List<IAtomicMessage> parents = possibleAncestor.getParents();
			if (!ListUtil.isEmpty(parents)){
				possibleAncestors.addAll(parents);
				continue;
			}
			IConversation conversation = possibleAncestor.getConversation();
			if (conversation == null){
				LogMF.debug(logger, "Considering email {0} as possible ancestor (by thread index). This email have no conversation or parent, so can't verify correctly.", possibleAncestorEmail.getId());
				// Each such fallback adds one to a named statistics counter under the given key.
				StatisticsCollector.getStateCounterUtilByName("ThreadIndexAssociatorStatistics").addToValue("Email without conversation or parent",1L);
				possibleAncestors.add(possibleAncestor);
				continue;
			}
			// With a conversation and no parents, the conversation's root stands in for the
			// candidate.
			possibleAncestors.add(conversation.getRoot());
		}
		LogMF.debug(logger, "Found {0} thread index ancestor candidates.", possibleAncestors.size());
		return possibleAncestors;
	}
	
}
