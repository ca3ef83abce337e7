/*
 * Links an incoming email to earlier messages: digest runs every configured associator on it, and
 * the match methods look for existing atomic messages equal to the email's own. A match search
 * first picks candidate ancestor messages (the email's conversation root, a conversation found for
 * its parent, messages from sibling and child emails, or finally associator suggestions). It then
 * walks each candidate's message tree depth first and compares every non-root node through the
 * injected comparer. One counter per call caps comparisons at 5000, and the transaction manager is
 * checked inside every loop; all collaborators arrive through setters.
 */
package com.valvoza.pce;

import com.valvoza.atomicMessageComparing.AtomicMessageComparisonCertainty;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.CalculationDepthProtector;
import com.valvoza.commons.utils.CounterWithLimit;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.convThreadAssociation.AssociationSetter;
import com.valvoza.pceUtils.IAtomicMessageComparer;
import com.valvoza.pceUtils.IConvThreadAssociator;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Main class used to associate emails and create conversations.
 */
public class AssociationManager implements IAssociationManager {

    private static final Logger logger = Logger.getLogger(AssociationManager.class);
    private static final Logger userDataLogger = Logger.getLogger("userdata."+logger.getName());

    /**
     * Comparison budget for one match call; a single counter built from it is shared by every
     * subtree search of that call.
     */
    private static final Integer maxComparisons = 5000;

    List<IConvThreadAssociator> associators;

    IDBProxyWrapper dbProxyWrapper;

    private CurrentTransactionManager currentTransactionManager;

    private AssociationSetter associationSetter;

    private IConversationManager conversationManager;

    private IAtomicMessageComparer messageComparer;


    /* (non-Javadoc)
     * @see com.valvoza.pce.IAssociationManager#digest(com.valvoza.commons.dataModel.IEmail)
     */
    @Override
    public void digest(IEmail email) {
    	PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("AssociationManager: digest");
        // The comparer's cache is emptied at the start of each digest, before any associator runs.
        clearComparerCache();

        boolean foundAssociation = false;
        // Every associator runs; a true result sets the flag but does not end the loop.
        for (IConvThreadAssociator associator : associators) {
            // Checked before each associator, as it is inside every loop of this class.
            currentTransactionManager.stopIfNeeded();
            if (associator.digest(email)) {
            	LogMF.debug(logger, "thread association found for email id {0}", email.getId());
            	foundAssociation = true;
            }
        }
        perfUtil.stop();
        
        if (foundAssociation)
        {
        	return;
        }


    }

    public void setAssociators(List<IConvThreadAssociator> associators) {
        this.associators = associators;
    }

    /**
     * Compares the messages of the email with the subtrees of its possible ancestor messages and
     * returns the matches found with the wanted certainty (or high certainty).
     */
    @Override
    public Set<AtomicMessageDiff> getPossibleMatchesForEmail(IEmail email, AtomicMessageComparisonCertainty wantedCertainty) {
    	PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("AssociationManager: getPossibleMatchesForEmail");
    	StateCounterUtil unifyAtomicMessageStatistics = StatisticsCollector.getStateCounterUtilByName("AssociationManager: getPossibleMatchesForEmail number of matches found");

    	Set<AtomicMessageDiff> res = findPossibleMatches(email, wantedCertainty);
    	// Records either one 'Empty' count or the number of matches under a key built from the
    	// wanted certainty, so 4 matches add 4 to 'Number Of Matches ' followed by the certainty's
    	// string form.
    	if (ListUtil.isEmpty(res)){
    		unifyAtomicMessageStatistics.addToValue("Empty", 1L);
    	}
    	else{
    		unifyAtomicMessageStatistics.addToValue("Number Of Matches "+wantedCertainty, res.size());
    	}
    	perfUtil.stop();
    	return res;
    }


    /**
     * Compares each message of the email with every candidate subtree and unions the resulting
     * diffs; with no candidates it returns an empty set without any comparison.
     */
    private Set<AtomicMessageDiff> findPossibleMatches(IEmail email, AtomicMessageComparisonCertainty certainty) {

        Set<AtomicMessageDiff> result = new HashSet<AtomicMessageDiff>();
        Set<IAtomicMessage> possibleAncestors = findPossibleAncestors(email);
        if (ListUtil.isEmpty(possibleAncestors)) {
        	LogMF.debug(logger, "Found no possible matches with certainty {0} for email {1}", certainty, email.getId());
            return result;
        }
        // The same counter goes into every subtree search, so the 5000 limit covers all messages
        // and roots together: 3 messages and 2 roots mean six searches drawing on one budget.
        CounterWithLimit numberOfComparison = new CounterWithLimit(maxComparisons);
        List<IAtomicMessage> messages = email.getMessages();
        for (IAtomicMessage message : messages) {
            currentTransactionManager.stopIfNeeded();
            for (IAtomicMessage root : possibleAncestors) {
                currentTransactionManager.stopIfNeeded();
                Set<AtomicMessageDiff> comparisonResult = compareSubtree(message, root, certainty, false, numberOfComparison);
                if (!ListUtil.isEmpty(comparisonResult)) {
                    result.addAll(comparisonResult);
                }
                // The limit is checked only between subtree searches, and the outer check then
                // skips the remaining messages; a search that has started runs to its end, so the
                // final count can pass 5000.
                if (numberOfComparison.passedLimit()){
                	break;
                }
            }
            if (numberOfComparison.passedLimit()){
            	LogMF.debug(logger, "Reaching number of comparison limit on email {0} for certainty {1}. Not comparing more messages.", email.getId(), certainty );
            	break;
            }
        }
        LogMF.debug(logger, "Found {0} possible matches with certainty {1} for email {2}", result.size(), certainty, email.getId());
        return result;
    }
    /* (non-Javadoc)
     * @see com.valvoza.pce.IAssociationManager#getPossibleMatchWithTailForMessage(com.valvoza.commons.dataModel.IEmail, com.valvoza.commons.dataModel.IAtomicMessage, com.valvoza.atomicMessageComparing.AtomicMessageComparisonCertainty)
     */
    @Override
    public Set<AtomicMessageDiff> getPossibleMatchWithTailForMessage(IEmail email, IAtomicMessage messageWithTail, AtomicMessageComparisonCertainty wantedCertainty)
    {

        // Unlike findPossibleMatches, only the one given message is compared, with true passed as
        // the tail flag; an empty candidate set simply leaves the result empty.
        Set<AtomicMessageDiff> result = new HashSet<AtomicMessageDiff>();
        Set<IAtomicMessage> possibleAncestors = findPossibleAncestors(email);
        CounterWithLimit numberOfComparison = new CounterWithLimit(maxComparisons);
        for (IAtomicMessage root : possibleAncestors) {
            currentTransactionManager.stopIfNeeded();
            Set<AtomicMessageDiff> comparisonResult = compareSubtree(messageWithTail, root, wantedCertainty, true,numberOfComparison);
            if (!ListUtil.isEmpty(comparisonResult)) {
                result.addAll(comparisonResult);
            }
            if (numberOfComparison.passedLimit()){
            	LogMF.debug(logger, "Reaching number of comparison limit on email {0} when searching for tail, for certainty {1}. Not comparing more messages.", email.getId(), wantedCertainty );
            	break;
            }
        }
      
        return result;
	}

	/**
	 * Times one subtree search under a named counter; checkForPrefix is passed on unchanged as
	 * checkForTail.
	 */
	private Set<AtomicMessageDiff> compareSubtree(IAtomicMessage message, IAtomicMessage root, AtomicMessageComparisonCertainty certainty, boolean checkForPrefix, CounterWithLimit numberOfComparison) 
	{
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("AssociationManager: compareSubtreeToMessage");
		Set<AtomicMessageDiff> res = searchSubtreeDfs(message, root, certainty, checkForPrefix, numberOfComparison);
		perfUtil.stop();
        return res;
    }

    /**
     * Depth first search over the subtree under root, comparing every non-root node with the given message.
     * @param message
     * @param root
     * @param checkForTail
     * @return the matching diffs, or null if none were found
     */
    private Set<AtomicMessageDiff> searchSubtreeDfs(IAtomicMessage message, IAtomicMessage root, AtomicMessageComparisonCertainty certainty, boolean checkForTail, CounterWithLimit numberOfComparison)
    {
        // Stays null until the first accepted match, so callers get null rather than an empty set
        // when nothing matches.
        Set<AtomicMessageDiff> res = null;
        CalculationDepthProtector calculationDepthProtector = new CalculationDepthProtector("compareSubtreeToMessage", 1000);
        // A budget already spent before this search starts skips it entirely.
        if (numberOfComparison.passedLimit()){
        	return res;
        }

        // Ids of nodes already pushed, so that no node is visited twice
        Set<Integer> encounteredIds = new HashSet<Integer>();
        // List of ids that were in the hierarchy until this moment
        LinkedList<Integer> idsInHierarchy = new LinkedList<Integer>();
        // We do a dfs search, this is the stack of the dfs
        LinkedList<IAtomicMessage> stack = new LinkedList<IAtomicMessage>();
        encounteredIds.add(root.getId());
        stack.push(root);
        // The stack holds nodes still to handle and idsInHierarchy holds nodes whose children were
        // pushed. For root R with children A and B: R goes on the hierarchy and A, B onto the
        // stack, B and A are compared and popped as leaves, then R finds its own id on the
        // hierarchy top and both entries are popped.
        while (!stack.isEmpty())
        {
            currentTransactionManager.stopIfNeeded();
            calculationDepthProtector.enterSection("AssociationManager: DFS");
            IAtomicMessage currentMsg = stack.peek();
            Integer currentMsgId = currentMsg.getId();
            Integer lastMsgIdInHierarchy = idsInHierarchy.peek();
            // If the current node is equal to the top of the last node in usage - this is a node whose children were all parsed, pop the stack and then the usage stack
            if (currentMsgId.equals(lastMsgIdInHierarchy)) {
                idsInHierarchy.pop();
                stack.pop();
                continue;
            }

            // The root is never compared, so only nodes below it use up the budget.
            if (!currentMsg.isRoot()) {
                AtomicMessageDiff comparisonResult = compareMessages(message, currentMsg, certainty, checkForTail);
                numberOfComparison.increase();
                if (comparisonResult != null && comparisonResult.areTheSame())
                {
                    // A diff is kept only when the comparer reports the messages as the same and
                    // its certainty is either the wanted one or high.
                    if (comparisonResult.getCertainty() == certainty || comparisonResult.getCertainty() == AtomicMessageComparisonCertainty.HIGH_CERTAINTY)
                    {
                        if (res == null)
                        {
                            res = new HashSet<AtomicMessageDiff>();
                        }
                        res.add(comparisonResult);
                    }
                }
            }
            List<IAtomicMessage> children = currentMsg.getChildren();
            if (ListUtil.isEmpty(children)) {
                //Nothing to do here
                stack.pop();
            } else {
                // A node goes on the hierarchy even if all its children were seen before; the next
                // pass then finds it on top and pops it.
                idsInHierarchy.push(currentMsgId);
                //the children are pushed on the stack and visited next
                for (IAtomicMessage child : children) {
                    currentTransactionManager.stopIfNeeded();
                    // Null children are skipped, and the id set stops a node reached through two
                    // parents from being pushed twice.
                    if (child!=null && !encounteredIds.contains(child.getId())) {
                        encounteredIds.add(child.getId());
                        stack.push(child);
                    }
                }
            }
        }
        calculationDepthProtector.finishSection("AssociationManager: DFS");
        return res;

    }


    private AtomicMessageDiff compareMessages(IAtomicMessage message1, IAtomicMessage message2, AtomicMessageComparisonCertainty certainty, boolean checkForTail) {
        // Every call from this class passes false as the fourth comparer argument.
        return messageComparer.areMessagesTheSame(message1, message2, certainty, false, checkForTail);
    }

    /**
     * Returns the first non-empty source in this order: the email's own conversation root, a
     * conversation found through its parent, sibling and child messages, then associator
     * suggestions. The sets from the first two cases come from Collections.singleton and cannot be
     * modified.
     */
    private Set<IAtomicMessage> findPossibleAncestors(IEmail email) {

        IConversation conversation = email.getConversation();

        if (conversation != null)
        {
        	return Collections.singleton(conversation.getRoot());
        }

        conversation = conversationManager.searchForConversationOnParent(email);
        if (conversation != null)
        {
        	return Collections.singleton(conversation.getRoot());
        }

        Set<IAtomicMessage> possibleAncestors = new HashSet<IAtomicMessage>();

        /*
         * Candidates from sibling and child emails come first; the associators are asked only if none were found
         */
        addAncestorsFromSiblings(email, possibleAncestors);
        addAncestorsFromChildren(email, possibleAncestors);

        // Associators are asked only when siblings and children yielded no candidate.
        if (possibleAncestors.size() > 0){
        	return possibleAncestors;
        }

        addAncestorsFromAssociators(email, possibleAncestors);

        return possibleAncestors;
    }

    /*
     * ask every associator and the association setter for possible ancestors
     */
    private void addAncestorsFromAssociators(IEmail email, Set<IAtomicMessage> possibleAncestors) {
        for (IConvThreadAssociator associator : associators) {
            // Suggestions repeated by several associators collapse into one entry of the set.
            possibleAncestors.addAll(associator.getPossibleAncestorMessages(email));
        }
        possibleAncestors.addAll(associationSetter
                .getPossibleAncestorMessages(email));
    }

    /*
     * each child's conversation root, or else its last message, is a possible ancestor
     */
    private void addAncestorsFromChildren(IEmail email, Set<IAtomicMessage> possibleAncestors) {
        List<IEmail> children = email.getChildren();
        if (!ListUtil.isEmpty(children)) {
            for (IEmail child : children) {
                IConversation conversation = child.getConversation();
                if (conversation != null)
                {
                	possibleAncestors.add(conversation.getRoot());
                }
                else
                {
                	IAtomicMessage lastMessageInEmail = getLastMessage(child);
                	if (lastMessageInEmail != null)
                	{
                		possibleAncestors.add(lastMessageInEmail);
                	}
                }
            }
        }
    }

    /**
     * Returns the final element of the email's message list, or null when that list is empty.
     */
    private IAtomicMessage getLastMessage(IEmail email) {
        List<IAtomicMessage> messages = email.getMessages();
        IAtomicMessage lastMessageInEmail = null;
        if (!ListUtil.isEmpty(messages)) {
            lastMessageInEmail = messages.get(messages.size()-1);
        }
        return lastMessageInEmail;
    }

    private void addAncestorsFromSiblings(IEmail email, Set<IAtomicMessage> possibleAncestors) {
        IEmail emailParent = email.getParent();
        // Siblings count only when a parent exists and that parent is not a received email.
        if (emailParent != null && !emailParent.isRecievedEmail())
        {
            List<IEmail> siblings = emailParent.getChildren();
            for (IEmail sibling : siblings) {
                // The identity check keeps the email out of its own sibling list.
                if (sibling == email)
                    continue;
                IAtomicMessage lastMessageInEmail = getLastMessage(sibling);
                if (lastMessageInEmail!=null){
                	possibleAncestors.add(lastMessageInEmail);
                }
            }
        }
    }


    public AssociationSetter getAssociationSetter() { return associationSetter; }

    public void setAssociationSetter(AssociationSetter associationSetter) { this.associationSetter = associationSetter; }

	public IConversationManager getConversationManager() {
		return conversationManager;
	}

	public void setConversationManager(IConversationManager conversationManager) {
		this.conversationManager = conversationManager;
	}

    public IAtomicMessageComparer getMessageComparer() { return messageComparer; }

    public void setMessageComparer(IAtomicMessageComparer messageComparer) { this.messageComparer = messageComparer; }

    public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
        this.dbProxyWrapper = dbProxyWrapper;
    }

	/**
	 * The value is stored in the currentTransactionManager field that every stopIfNeeded call in
	 * this class uses.
	 */
	public void setCurrentTransactionManager(CurrentTransactionManager currentDigestionManager) {
		this.currentTransactionManager = currentDigestionManager;

	}
	
	private void clearComparerCache() {
		messageComparer.clearCache();
	}

}
