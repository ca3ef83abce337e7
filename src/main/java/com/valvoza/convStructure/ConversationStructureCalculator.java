package com.valvoza.convStructure;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IConversationStructure;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.CalculationDepthProtector;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ConversationStructureCalculator {

	/**
	 * Per-message working data. The bounds start at their widest values, so an undated message
	 * with no dated descendant keeps Long.MAX_VALUE. completed marks that earlierThan is final.
	 */
	private class CalculationData {
		Integer msgId;
		boolean handled = false;
		public boolean completed = false; 
		long earlierThan = Long.MAX_VALUE;
		long laterThan = Long.MIN_VALUE;
	}

	private static final int CALCULATION_DEPTH_LIMIT = 1000;
	private static final Logger LOG = Logger.getLogger(ConversationStructureCalculator.class);
	private static final Logger PERFORMANCE_LOG = Logger.getLogger("performance." + LOG.getName());
	IDBProxyWrapper dbProxyWrapper;


	private HashMap<Integer, IAtomicMessage> preferredChildById;
	private LinkedList<IAtomicMessage> orderedMessages;
	private HashMap<Integer, CalculationData> calculationDataById; // used to mark which messages were already handled

	
	private IAtomicMessage firstMessage;
	private IAtomicMessage lastMessage;
	private IAtomicMessage rootMessage;
	private CurrentTransactionManager transactionManager;
	private CalculationDepthProtector depthProtector;
	private final int depthLimit = 10;

	
	/**
	 * Entry point.
	 */
	public IConversationStructure calculateStructure(IEmail email, CurrentTransactionManager currentTransactionManager) {
		if (email == null) {
			return null;
		}

		// start the performance
		PerformanceUtil perfUtil = StatisticsCollector
				.getPerformanceUtilByName("Calculating conversation structure.");
		// The code we want to measure.
		IConversationStructure ret = calculateStructureImpl(email, currentTransactionManager);

		// perfUtil.stop() is evaluated as a log argument, so it runs whether or not debug logging
		// is enabled.
		LogMF.debug(
				PERFORMANCE_LOG,
				"Finished calculating conversation structure for email {0}. Total time was {1}.", email.getId(),
				perfUtil.stop());

		return ret;
	}
	/**
	* Calculates the structure using the given transaction manager, without performance measurement.
	*/
	public IConversationStructure calculateStructureImpl(IEmail email, CurrentTransactionManager currentTransactionManager) {
		// Per-call state is kept in fields, so one instance must not run two calculations at the
		// same time.
		transactionManager = currentTransactionManager;
		depthProtector = new CalculationDepthProtector("ConversationStructureCalculator", CALCULATION_DEPTH_LIMIT);

		List<IAtomicMessage> msgsInEmail = email.getMessages();
		if (msgsInEmail == null || msgsInEmail.size() == 0) {
			LogMF.error(LOG, "Email [{0}] has an empty message list - can't display it.", new Object[]{email.getId()});
			return null;
		}

		LOG.trace("Starting email structure calculation.");
		initState(msgsInEmail);
		linkRootAndParents(msgsInEmail);
		transactionManager.stopIfNeeded();
		orderMessages();
		LOG.trace("After buildOrderedMessageList.");
		transactionManager.stopIfNeeded();
		IConversationStructure res = createStructure();
		LOG.debug("Finished email structure calculation.");
		return res;
	}

	private void initState(List<IAtomicMessage> msgsInEmail) {
		orderedMessages = new LinkedList<IAtomicMessage>();
		calculationDataById = new HashMap<Integer, CalculationData>(10);
		preferredChildById = new HashMap<Integer, IAtomicMessage>(msgsInEmail.size() * 2);
		firstMessage = msgsInEmail.get(0);
		lastMessage = msgsInEmail.get(msgsInEmail.size() - 1);
	}

	private void linkRootAndParents(List<IAtomicMessage> msgsInEmail) {
		// The root is searched from the last message, and each parent on the found path gets the
		// path's child as its preferred child.
		rootMessage = findRoot(lastMessage);
		transactionManager.stopIfNeeded();
		// Runs after findRoot, so its entries replace the root-path entries for the same parent
		// id. Each message is keyed to the one before it in the email list: for [A, B, C], C maps
		// to B and B maps to A.
		linkPreferredChildren(msgsInEmail);
		transactionManager.stopIfNeeded();
	}

	private void linkPreferredChildren(List<IAtomicMessage> msgsInEmail) {
		IAtomicMessage tempParent = null;
		for (int i = msgsInEmail.size() - 1; i >= 0 ; i--) {
			transactionManager.stopIfNeeded();
			IAtomicMessage msg = msgsInEmail.get(i);
			if (tempParent != null) {
				preferredChildById.put(tempParent.getId(), msg);
			}
			tempParent = msg;
		}
	}

	// /////////////////////
	// FIND ROOT METHODS //
	// /////////////////////
	/**
	 * Finds the root of msg by a recursive DFS over its parents.
	 */
	private IAtomicMessage findRoot(IAtomicMessage msg) {
		// Every recursion level passes through here, so each parent step enters the protector
		// once, with limit CALCULATION_DEPTH_LIMIT.
		depthProtector.enterSection("HandleRoot");
		IAtomicMessage res = findRootRecursive(msg);
		depthProtector.exitSection("HandleRoot");
		
		return res;
	}

	private IAtomicMessage findRootRecursive(IAtomicMessage msg) {
		if (msg == null) {
			LOG.warn("msg is null when trying to get root - shouldn't happen (msg should be either a normal message or a root). Ignoring msg.");
			return null;
		}
		
		if (msg.isRoot()) {
			LogMF.trace(LOG, "Found root [{0}]", msg.getId());
			return msg;
		}
	
		// Parents are tried in getParents order, and the first one whose chain reaches a root
		// wins. If none does, null is returned.
		for (IAtomicMessage parent : msg.getParents()) {
			transactionManager.stopIfNeeded();
			IAtomicMessage res = findRoot(parent);
			if (res != null) {
				// the root was found through this parent - mark msg as the parent's preferred child,
				// so that it is visited first when the parent's children are iterated
				preferredChildById.put(parent.getId(), msg);
				return res;
			}
		}
		
		return null;
	}

	// ////////////////////////////////
	// BUILD ORDERED MESSAGES LIST //
	// ////////////////////////////////
	
	private void orderMessages() {
		// start from the root's children, with the last message of the email moved to the front
		List<IAtomicMessage> children = getRootChildren();

		addMessagesToList(children);
	}
	
	private List<IAtomicMessage> getRootChildren() {
		List<IAtomicMessage> children = rootMessage.getChildren();
		// Mutates the list returned by getChildren. If the last message is a direct child of the
		// root, it is moved to the front and placed first.
		if (children.contains(lastMessage)) {
			children.remove(lastMessage);
			children.add(0, lastMessage);
		}
		return children;
	}

	private void addMessagesToList(List<IAtomicMessage> rootMsgChildren) {

		// Iterates the hierarchy depth-first using a stack; each entry holds the message and the node
		// after which it should be inserted, so the search for its place starts from there
		LinkedList<ConversationStructureIterationData> stack = new LinkedList<ConversationStructureIterationData>();
		List<IAtomicMessage> reversedChildrenOfRootList = rootMsgChildren;
		// Reverses the same list in place, so the stack pops the root's children in their list
		// order, last message first.
		Collections.reverse(reversedChildrenOfRootList);
		for (IAtomicMessage msgInOriginalList : reversedChildrenOfRootList) {
			stack.push(new ConversationStructureIterationData(msgInOriginalList, null));
		}


		while (!stack.isEmpty()) {
			transactionManager.stopIfNeeded();
			depthProtector.enterSection("AddMessagetoList");
			ConversationStructureIterationData iterationData = stack.pop();
			IAtomicMessage msg = iterationData.message;
			LinkedListNode<IAtomicMessage> addAfterNode = iterationData.addAfterNode;
			int msgId = msg.getId();
			if (LOG.isTraceEnabled()) {
				LogMF.trace(LOG, "Starting adding message [{0}] sub-tree to ordered list.", msgId);
			}
			// A message reachable through more than one parent is placed only on its first visit.
			if (isHandled(msgId)) {
				LogMF.debug(
						LOG,
						"While trying to calculate email structure, encountered a msg with id [{0}] that's already handled. The msg will not be added again to the tree - it's original location will be used.",
						msgId);
				continue;
			}

			// The insert methods read this entry without a null check, so it must exist before
			// findInsertionNode runs.
			calculationDataById.put(msgId, getOrCreateCalculationData(msgId));
			LinkedListNode<IAtomicMessage> addedNode = findInsertionNode(msg, addAfterNode);
			
			// Children are pushed in reverse of iteration order, so the stack pops them in iteration
			// order and the preferred child, which is yielded first, is visited first. Each child's
			// search starts from its parent's node.
			LinkedList<ConversationStructureIterationData> childrenData = new LinkedList<ConversationStructureIterationData>();
			for (IAtomicMessage child : getChildrenIterable(msg)) {
				childrenData.push(new ConversationStructureIterationData(child, addedNode));
			}
			for (ConversationStructureIterationData childData : childrenData) {
				stack.push(childData);
			}
			if (LOG.isTraceEnabled()) {
				LogMF.trace(LOG,
						"Finished adding message [{0}] to ordered list, will now iterate sub-tree if there is one.",
						msgId);
			}
		}
		depthProtector.finishSection("AddMessagetoList");
	}
	
		
	/**
	 * Scans forward from addAfterNode's index, or from the head when it is null. msg is inserted
	 * before the first node it isBefore, or at the end if there is none.
	 */
	private LinkedListNode<IAtomicMessage> findInsertionNode(IAtomicMessage msg,
			LinkedListNode<IAtomicMessage> addAfterNode) {
		IAtomicMessage currentMsg = msg;
		LinkedListNode<IAtomicMessage> currentNode = addAfterNode;
		try {
			while (true) {
				transactionManager.stopIfNeeded();
				depthProtector.enterSection("addMsgAfterNode");
				LinkedListNode<IAtomicMessage> nextNode = getNextNode(currentNode);
				if (nextNode == null) {
					return insertMessage(currentMsg, currentNode);
				} 
				
				if (isBefore(currentMsg, nextNode.value)) {
					return insertMessageAtNode(msg, nextNode);
				}
				currentNode = nextNode;
			}
		} finally {
			depthProtector.finishSection("addMsgAfterNode");
		}
	}

	// The heart of the order calculation: is this msg earlier then the given other message
	private boolean isBefore(IAtomicMessage currMsg, IAtomicMessage otherMsg) {
		long currMsgTimestamp = currMsg.getReceivedTimestamp();
		if (otherMsg == null) {
			return true;
		}
		long otherMsgTimestamp = otherMsg.getReceivedTimestamp();
		// if one of the messages is an ancestor of the other - can relatively easily get the order
		if (currMsg.isAncestorOf(otherMsg)) {
			return true;
		}

		if (otherMsg.isAncestorOf(currMsg)) {
			return false;
		}
		// neither is an ancestor of the other: compare the earliest dates found in their sub-trees,
		// and if those give no order, order them by id

		long currMsgEarlierThan = getEarlierThan(currMsg);
		long otherMsgEarlierThan = getEarlierThan(otherMsg);

		if (otherMsgTimestamp == -1) {
			// The entry exists because getEarlierThan created it for an undated otherMsg.
			calculationDataById.get(otherMsg.getId()).laterThan = (otherMsgEarlierThan - 1);
		}
		if (currMsgTimestamp == -1) {
			CalculationData currCalculationData = getOrCreateCalculationData(currMsg.getId());
			long currMsgLaterThan = currMsgEarlierThan - 1;
			currCalculationData.laterThan = currMsgLaterThan;
			if (otherMsgTimestamp != -1) {
				return currMsgLaterThan <= otherMsgTimestamp;
			} else {

				long otherMsgLaterThan = calculationDataById.get(otherMsg.getId()).laterThan;
				if (currMsgEarlierThan < otherMsgLaterThan) {
					// the current msg must start before the other msg's oldest thing
					return true;
				} else if (otherMsgEarlierThan < currMsgLaterThan) {
					// the current msg must end before other msg's latest thing
					return false;
				} else {
					// we couldn't get any order from here...
					// need to make sure this is deterministic, so just order by id
					return currMsg.getId() < otherMsg.getId();
				}
			}
		}

		if (otherMsgTimestamp == -1) {
			long otherMsgLaterThan = calculationDataById.get(otherMsg.getId()).laterThan;
			// Example: the other message's sub-tree starts at 500, giving laterThan 499, so a
			// message dated 600 does not go before it.
			return (otherMsgLaterThan > currMsgTimestamp);
		}

		return (currMsgTimestamp < otherMsgTimestamp);
	}

	private LinkedListNode<IAtomicMessage> insertMessage(IAtomicMessage msg, LinkedListNode<IAtomicMessage> otherNode) {
		LinkedListNode<IAtomicMessage> addedNode;
		if (otherNode == null) {
			addedNode = insertAtStart(msg);
		} else {
			addedNode = insertAfterNode(otherNode, msg);
		}
		
		// Setting handled here is what makes later visits to this message skip it.
		calculationDataById.get(msg.getId()).handled = true;
		return addedNode;
	}

	private LinkedListNode<IAtomicMessage> insertMessageAtNode(IAtomicMessage msg,
			LinkedListNode<IAtomicMessage> otherNode) {
		LinkedListNode<IAtomicMessage> addedNode;
		addedNode = insertAtNodeIndex(otherNode, msg);
		calculationDataById.get(msg.getId()).handled = true;
		return addedNode;
	}

	private boolean isHandled(int msgId) {
		CalculationData calculationData = calculationDataById.get(msgId);
		if (calculationData == null) {
			return false;
		}
		return calculationData.handled;
	}

	/**
	 * Returns the earliest received timestamp in msg's sub-tree. A dated msg returns its own
	 * timestamp. If nothing below it is dated, it returns Long.MAX_VALUE. The walk is iterative:
	 * hierarchyStack holds ids whose children are still pending. Each expanded message is pushed
	 * back beneath its children, so its second pop finds its own id on top, marks it completed and
	 * passes its minimum up to the next id. Completed results stay in calculationDataById and are
	 * reused by later calls.
	 */
	private long getEarlierThan(IAtomicMessage msg) {
		// if msg has a date - return it's date
		// else - walk its sub-tree and take the earliest date found in it, if any.
		long timestamp = msg.getReceivedTimestamp();
		if (timestamp != -1) {
			return timestamp;
		}
		LinkedList<IAtomicMessage> calculationStack = new LinkedList<IAtomicMessage>();
		LinkedList<Integer> hierarchyStack = new LinkedList<Integer>();
		long earlierThan = Long.MAX_VALUE;
		calculationStack.push(msg);
		while (!calculationStack.isEmpty()) {
			transactionManager.stopIfNeeded();
			depthProtector.enterSection("EarlierThanOfMsgCalculation");
			IAtomicMessage currentMsg = calculationStack.pop();
			CalculationData calculationData = getOrCreateCalculationData(currentMsg.getId());
			Integer valueToUpdate = hierarchyStack.peek();
			if (calculationData.msgId.equals(valueToUpdate)) {
				hierarchyStack.pop();
				calculationData.completed = true;
				valueToUpdate = hierarchyStack.peek();
			}
			timestamp = currentMsg.getReceivedTimestamp();
			if (timestamp != -1) {
				calculationData.earlierThan = timestamp;
				calculationData.completed = true;
			}
			if (calculationData.completed) {
				if (valueToUpdate == null) {
					// no more things to compute
					if (calculationData.earlierThan < earlierThan) {
						earlierThan = calculationData.earlierThan;
					}
					continue;
				}
				// so the previous item has already finished its calculation and it needs to update this.
				CalculationData calculationDataToUpdate = getOrCreateCalculationData(valueToUpdate);
				if (calculationData.earlierThan < calculationDataToUpdate.earlierThan) {
					calculationDataToUpdate.earlierThan = calculationData.earlierThan;
				}
				continue;
			}
			if (!currentMsg.hasChildren()) {
				continue;
			}
			// Skips a message that is already on the current expansion path, so a cycle in the
			// child links cannot loop forever.
			if (hierarchyStack.contains(calculationData.msgId)) {
				LOG.trace("We've already encountered this message in the calculation. No need to add its children to the calculation");
				continue;
			}
			hierarchyStack.push(calculationData.msgId);
			LOG.debug("Adding message to hierarchy"+calculationData.msgId);
			calculationStack.push(currentMsg);
			for (IAtomicMessage child : currentMsg.getChildren()) {
				LOG.debug("Adding message to stack"+child.getId());
				calculationStack.push(child);
			}
		}
		depthProtector.finishSection("EarlierThanOfMsgCalculation");

		return earlierThan;
	}

	// /////////////////
	// UTIL METHODS //
	// /////////////////
	private IConversationStructure createStructure() {
		// dbProxyWrapper must be non-null by now.
		IConversationStructure ret = dbProxyWrapper.getDBProxy().newConversationStructure();
		ret.setMessages(orderedMessages);
		return ret;
	}

	private Iterable<IAtomicMessage> getChildrenIterable(IAtomicMessage parent) {
		IAtomicMessage preferredChild = preferredChildById.get(parent.getId());
		return new MsgChildrenIterator(parent, preferredChild);
	}

	private CalculationData getOrCreateCalculationData(int msgId) {
		CalculationData calculationData = calculationDataById.get(msgId);
		if (calculationData != null) {
			return calculationData;
		}
		calculationData = new CalculationData();
		calculationData.msgId = msgId;
		calculationDataById.put(msgId, calculationData);
		return calculationData;
	}

	public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
		this.dbProxyWrapper = dbProxyWrapper;
	}

	private LinkedListNode<IAtomicMessage> insertAfterNode(LinkedListNode<IAtomicMessage> otherNode, IAtomicMessage node) {
		return addAtIndex(node, otherNode.index + 1);
	}

	private LinkedListNode<IAtomicMessage> insertAtNodeIndex(LinkedListNode<IAtomicMessage> otherNode,
			IAtomicMessage node) {
		return addAtIndex(node, otherNode.index);
	}

	private LinkedListNode<IAtomicMessage> insertAtStart(IAtomicMessage node) {
		return addAtIndex(node, 0);
	}

	/**
	 * LinkedList.get(index) walks the list, so each step is linear and a full scan is quadratic in
	 * the message count.
	 */
	private LinkedListNode<IAtomicMessage> getNextNode(LinkedListNode<IAtomicMessage> node) {
		if (node == null) {
			// first msg
			IAtomicMessage firstNodeMsg = null;
			if (orderedMessages.size() != 0) {
				firstNodeMsg = orderedMessages.getFirst();
			}
			if (firstNodeMsg == null) {
				return null;
			}
			return new LinkedListNode<IAtomicMessage>(firstNodeMsg, 0);
		}

		int nextNodeIndex = node.index + 1;
		if (nextNodeIndex >= orderedMessages.size()) {
			return null;
		}

		return new LinkedListNode<IAtomicMessage>(orderedMessages.get(nextNodeIndex),
				nextNodeIndex);
	}

	/**
	 * Insertion shifts every later element, but LinkedListNode objects created earlier keep their
	 * old index.
	 */
	private LinkedListNode<IAtomicMessage> addAtIndex(IAtomicMessage node, int indexForInsertion) {
		orderedMessages.add(indexForInsertion, node);
		return new LinkedListNode<IAtomicMessage>(orderedMessages.get(indexForInsertion), indexForInsertion);
	}

}
