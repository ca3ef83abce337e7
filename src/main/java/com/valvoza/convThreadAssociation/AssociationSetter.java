/*
 * Maintains two kinds of thread links: a single-parent tree of emails, kept through
 * getParent/setParent and getChildren/setChildren on both ends, and many-to-many parent/child
 * links between atomic messages. setAsChild is the central email operation. It rejects self-links
 * and cycles, moves a child only to a new parent lying below its current one, and dissolves
 * unreceived emails by re-parenting their children. setAsRelated joins two emails through their
 * tree roots, reusing an unreceived root or creating an empty clone as a common parent.
 * getPossibleAncestorMessages reads the tree to pick the latest message of the nearest ancestor
 * that has messages.
 */
package com.valvoza.convThreadAssociation;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.DataModelUtil;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class AssociationSetter {

	private static final Logger logger = Logger.getLogger(AssociationSetter.class);
	/**
	 * Used only to create an empty email clone as a common parent, so it must be set through
	 * setDbProxyWrapper before setAsRelated reaches those branches.
	 */
	IDBProxyWrapper dbProxyWrapper;

	
	/**
	 * Example: with A above B and child C under A, setAsChild(B, C) moves C under B. With B above
	 * A above C, nothing changes, since C already lies below B.
	 */
	public void setAsChild(IEmail parent, IEmail child) {
		
		if (logger.isTraceEnabled()) {
			LogMF.trace(logger, "Trying to set association between parent email (id [{0}]) and child email (id [{1}])", parent.getId(), child.getId());
		}

		// An unreceived child is dissolved: each of its children is detached and recursively set
		// under parent. The child itself still goes through the checks below and is attached too.
		if (!child.isRecievedEmail()) {
			LogMF.debug(logger, "Setting email [{0}] as parent for an unrecieved mail [{1}]. Removing enrecieved mail from tree, and connecting its children to the parent", parent.getId(), child.getId());
			for (IEmail grandchild : child.getChildren()) {
				detachChild(child, grandchild);
				setAsChild(parent, grandchild);
			}
		}

		// Self-links and cycles are counted as errors and leave the tree unchanged.
		if (DataModelUtil.equalsByIds(parent, child)) {
			StatisticsCollector.getStateCounterUtilByName("AssociationSetter - errors").addToValue("Child and parents are the same email", 1L);
			LogMF.debug(logger, "The child's email and the parent are the same mail - error. parent id: {0}. Child id: {1}", parent.getId(), child.getId());
			return;
		}

		if (child.isAncestorOf(parent)) {
			StatisticsCollector.getStateCounterUtilByName("AssociationSetter - errors").addToValue("Child is parent of parent email", 1L);
			LogMF.debug(logger, "The child is a parent of the parent email. - error. parent id: {0}. Child id: {1}", parent.getId(), child.getId());
			return;
		}

		IEmail origParent = child.getParent();

		// this is the case where there was no parent already. 
		if (origParent == null) {
			if (logger.isDebugEnabled()) {
				LogMF.debug(logger, "The child email has no parent yet. Setting new email as parent. parent id: {0}. Child id: {1}", parent.getId(), child.getId());
			}

			attachChild(parent, child);
			return;
		}

		if (DataModelUtil.equalsByIds(parent, origParent)) {
			if (logger.isTraceEnabled()) {
				LogMF.trace(logger, "The child's email parent is already the given parent. No need to do anything.  parent id: {0}. Child id: {1}", parent.getId(), child.getId());
			}
			return;
		} 

		// if the original parent is a child of the new parent
		if (parent.isAncestorOf(origParent)) {
			if (logger.isTraceEnabled()) {
				LogMF.trace(logger, "the original parent is a child of the new parent. This means we have no added information and do not need to do anything.  parent id: {0}. Child id: {1}",parent.getId(), child.getId());
			}
			return;
		}
		// Neither parent lies above the other: this is counted and logged, and the tree is left as
		// it is.
		if (!origParent.isAncestorOf(parent)) {
			StatisticsCollector.getStateCounterUtilByName("AssociationSetter - errors").addToValue("New and original parents are unrelated", 1L);
			String s = " child email id: [" + child.getId() + "] ";
			String s1 = "original parent email id: [" + origParent.getId() + "] ";
			String s2 = "parent email id: [" + parent.getId() + "] ";
			logger.info("The new and original parents are not ancestors of one another! We've probably haven't understood" +
				" the relation between them. Adding a fake parent for them." + s + s1 + s2);
			return;
		}
		if (logger.isDebugEnabled()) {
			LogMF.debug(logger, "the original parent is an ancestor of the new parent. We will update the relationship.  parent id: {0}. Child id: {1}",parent.getId(), child.getId());
		}

		// Reached only when the original parent is an ancestor of the new one, so the child moves
		// to the more specific parent.
		detachChild(origParent, child);
		attachChild(parent, child);
		
		
		
	}

	/**
	 * Identical roots need nothing. Two parentless emails get a new empty clone of original as
	 * their common parent. A parentless email goes under the other email's root. Two distinct
	 * rooted trees are joined by connectAncestors.
	 */
	public void setAsRelated(IEmail original, IEmail newEmail) {

		if (logger.isDebugEnabled()) {
			LogMF.debug(logger, "Trying to set association between related emails (id [{0}]) and (id [{1}])", original.getId(), newEmail.getId());
		}
		

		if (DataModelUtil.equalsByIds(original, newEmail)) {
			logger.error("Both emails are the same mail - error.");
			return;
		}
		if (original.isAncestorOf(newEmail) || newEmail.isAncestorOf(original)) {
			logger.debug("Emails are already related - no need to set as siblings.");
			return;
		}

		IEmail origAncestor = findAncestor(original);
		IEmail newAncestor = findAncestor(newEmail);
		// A null root means findAncestor met a parent cycle.
		if (origAncestor == null || newAncestor == null) {
			logger.error("Encountered an error when setting messages as related.");
			return;
		}
		if (origAncestor == newAncestor) {
			logger.debug("Messages are already related. No need to do anything.");
			return;
		}
		
		// if both have no ancestor - create a fake ancestor
		if (origAncestor == original &&
			newAncestor == newEmail)  {
			
			logger.debug("Both emails have no parent. Creating a fake parent as an acnestor.");
			IEmail newParent = dbProxyWrapper.getDBProxy().newEmptyEmailClone(original);
			setAsChild(newParent, original);
			setAsChild(newParent, newEmail);
			return;
		} else if (origAncestor == original) { // first has no ancestor
			logger.debug("First email have no ancestor. Setting it as child of other email ancestor");
			setAsChild(newAncestor, original);
			return;
		} else if (newAncestor == newEmail) { // second has no ancestor
			logger.debug("Second email have no ancestor. Setting it as child of first email ancestor");
			setAsChild(origAncestor, newEmail);
			return;
		} else {
			logger.debug("Both emails have unrelated ancestor. Establishing a relation between them.");
		}
		
		connectAncestors(origAncestor, newAncestor);
		return;
	}

	/**
	 * Prefers an unreceived root as the shared parent. For two unreceived roots, origAncestor's
	 * children first move to newAncestor, which is then set under origAncestor. There setAsChild's
	 * unreceived-child branch hands those children back to origAncestor. Two received roots get a
	 * new empty clone of origAncestor as the parent of both.
	 */
	private void connectAncestors(IEmail origAncestor, IEmail newAncestor) {
		if (!origAncestor.isRecievedEmail()) {
			if (!newAncestor.isRecievedEmail())  { // then unite them
				logger.trace("Both emails have an unrecieved ancestor. Uniting.");
				moveChildren(origAncestor, newAncestor);
			}
			logger.trace("First email have an enrecieved ancestor. Adding second email ancestor as its child.");
			setAsChild(origAncestor, newAncestor);
			return;
		} else if (!newAncestor.isRecievedEmail()) {
			logger.trace("Second email have an enrecieved ancestor. Adding first email ancestor as its child.");
			setAsChild(newAncestor, origAncestor);	
			return;
		} else  {
			 logger.trace("Both emails' ancestors are real emails. creating a common unrecieved ancestor.");
			 IEmail newParent = dbProxyWrapper.getDBProxy().newEmptyEmailClone(origAncestor);
			 setAsChild(newParent, origAncestor);
			 setAsChild(newParent, newAncestor);
		}
	}

	/**
	 * Returns the root, or the email itself when it has no parent. Visited ids are kept, so a
	 * cycle such as a to b to a returns null instead of looping forever.
	 */
	private IEmail findAncestor(IEmail email) {
		List<Integer> checkedEmails = new ArrayList<>();
		IEmail ancestor = email;
		while (ancestor.getParent() != null) {
			if (checkedEmails.contains(ancestor.getId())) {
				logger.error("Encountered a cycle when searching for the ancestor of email " + email.getId());
				return null;
			}
			checkedEmails.add(ancestor.getId());
			ancestor = ancestor.getParent();
		}
		return ancestor;
	}

	/**
	 * 
	 * Move all children of origAncestor to newAncestor. Used when both ancestors are non-recieved emails.
	 * 
	 * @param origAncestor
	 * @param newAncestor
	 */
	private void moveChildren(IEmail origAncestor, IEmail newAncestor) {
		logger.trace("Uniting 2 unrecieved emails");

		List<IEmail> children = origAncestor.getChildren();

		if (ListUtil.isEmpty(children)) {
			return;
		} 
		
		// Each child is detached and then put through setAsChild, so that method's checks still
		// apply to it.
		for (IEmail child : children) {
			detachChild(origAncestor, child);
			setAsChild(newAncestor, child);
		}
	}

	/**
	 * Disconnect child from old parent
	 */
	public void disconnectOldParent(IAtomicMessage oldParent, IAtomicMessage child) {
		// Removes the child by id from oldParent's children only; the child's own parents list is
		// untouched. The list is written back only when something was removed, and a missing child
		// is counted as an error.
		List<IAtomicMessage> oldParentChildren = oldParent.getChildren();
		if (DataModelUtil.removeById(oldParentChildren, child) != -1) {
			oldParent.setChildren(oldParentChildren);
		} else {
			StatisticsCollector.getStateCounterUtilByName("AssociationSetter - errors").addToValue("Child am not child of given parent", 1L);
			logger.debug("Child AM was not part of the old parent's children list, when disconnecting old parent. Child " + child + ", old parent " + oldParent);
		}
	}
	
	/**
	 * Disconnect child from old parent
	 * @param oldParent
	 * @param child
	 */
	private void detachChild(IEmail oldParent, IEmail child) {
		// The parent link is cleared before the lookup, so the child ends up parentless even when
		// oldParent did not list it.
		child.setParent(null);
		List<IEmail> oldParentChildren = oldParent.getChildren();
		if (DataModelUtil.removeById(oldParentChildren, child) != -1) {
			oldParent.setChildren(oldParentChildren);
		} else {
			StatisticsCollector.getStateCounterUtilByName("AssociationSetter - errors").addToValue("Child email not child of given parent", 1L);
			logger.debug("Child email was not part of the old parent's children list, when disconnecting old parent. Child email " + child + ", old parent " + oldParent);
		}
	}

			
	/**
	 * Links the two atomic messages in both directions, each side only if not already present by
	 * id. Repeated calls therefore add no duplicates, and a message can gather several parents.
	 */
	public void addNewParent(IAtomicMessage newParent, IAtomicMessage child) {
		List<IAtomicMessage> parentsList = child.getParents();
		
		if (logger.isDebugEnabled()) {
			LogMF.debug(logger, "Adding AM parent [{0}] to child AM [{1}]",newParent.getId(), child.getId());
		}
		
		if (!DataModelUtil.containsById(parentsList, newParent)) {
			parentsList.add(newParent);
			child.setParents(parentsList);
		} else {
			if (logger.isDebugEnabled()) {
				LogMF.debug(logger, "Parent AM [{0}] is already in child AM [{1}] parents list.", newParent.getId(), child.getId());
			}
			if (logger.isTraceEnabled()) {
				LogMF.trace(logger, "Parent AM id : {0}. Child AM id : {1}. Parents list : {2}.", newParent.getId(), child.getId(), parentsList);
			}
		}
		
		List<IAtomicMessage> newParentChildren = newParent.getChildren();
		if (!DataModelUtil.containsById(newParentChildren, child)) {
			newParentChildren.add(child);
			newParent.setChildren(newParentChildren);
		} else {

			if (logger.isDebugEnabled()) {
				LogMF.debug(logger, "Atomic message is already child of parent. Child id : [{0}], Parent id : [{1}].", child.getId(), newParent.getId());
			}
		}
	}

	private void attachChild(IEmail newParent, IEmail child) {

		LogMF.debug(logger, "Setting Email [{0}] as new parent of Email [{1}].", newParent.getId(), child.getId());

		// Detaching first keeps the email out of its old parent's children list. Below, it is
		// added to newParent's list only if no entry with its id is already there.
		if (child.getParent() != null) { // child already have a parent
			detachChild(child.getParent(), child);
		}
			
		child.setParent(newParent);
		List<IEmail> newParentChildren = newParent.getChildren();
		if (!DataModelUtil.containsById(newParentChildren, child)) {
			newParentChildren.add(child);
			newParent.setChildren(newParentChildren);
		} else {
			LogMF.debug(logger, "Child is already in parents children list. Child id [{0}]. Parent id [{1}].", child.getId(), newParent.getId());
		}
		
		
	}

	public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
		this.dbProxyWrapper = dbProxyWrapper;
	}

	/**
	 * Walks up from the email's parent and returns the last message of the first ancestor that has
	 * any. If none has one, the tree under the root is searched instead. Each branch stops at the
	 * first email with messages, and the email's own subtree is skipped. Example: root R has no
	 * messages, and its children are X, with messages m1 and m2, and the email E; the result is
	 * {m2}. An email with no parent yields an empty set.
	 */
	public Set<IAtomicMessage> getPossibleAncestorMessages(IEmail email) {
		IEmail handledEmail = email;
		while (handledEmail.getParent() != null) {
			handledEmail = handledEmail.getParent();
			List<IAtomicMessage> messages = handledEmail.getMessages();
			if (!ListUtil.isEmpty(messages)) {
				return Collections.singleton(messages.get(messages.size() - 1));
			} 
		} 
		Set<IAtomicMessage> possibleMessages = new HashSet<>();
		collectPossibleMessages(handledEmail, email, possibleMessages);
		return possibleMessages;
	}

	/**
	 * Depth-first step that adds into the shared set, so the same message found twice counts once.
	 */
	private void collectPossibleMessages(IEmail currentEmail, IEmail email, Set<IAtomicMessage> possibleMessages) {
		if (DataModelUtil.equalsByIds(currentEmail, email)) {
			return;
		}
		List<IAtomicMessage> messages = currentEmail.getMessages();
		if (!ListUtil.isEmpty(messages)) {
			possibleMessages.add(messages.get(messages.size() - 1));
			return;
		}
		List<IEmail> children = currentEmail.getChildren();
		if (ListUtil.isEmpty(children)) {
			return;
		}

		for (IEmail child : children) {
			collectPossibleMessages(child, email, possibleMessages);
		}
		
	}

}
