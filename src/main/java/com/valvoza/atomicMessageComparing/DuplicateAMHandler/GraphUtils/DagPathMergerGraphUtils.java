package com.valvoza.atomicMessageComparing.DuplicateAMHandler.GraphUtils;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatching;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders.IDagPathMergerNode;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * The utils for searching for a match in DAG and merging paths
 * A DAG is defined as structure of IDagPathMergerNode. Searching a path searches for the nodes successors, usually it goes from the node to it`s successors but 
 * may need to go do the reverse in certain cases. Note that a specific successor link belongs to a path only if it is in the path nodes successor list which is currently
 * a list of size 1. It is theory possible it to be of a larger size but it will probably cause errors in the end as not all such cases can currently be handled.
 */
public class DagPathMergerGraphUtils 
{
    static final Logger                        logger = Logger.getLogger(DagPathMergerGraphUtils.class);
    /**
     * The prefixed names let performance timings and bulky mapping dumps be switched on apart from
     * the main log.
     */
    private static final Logger                performanceLogger = Logger.getLogger("performance."+logger.getName());
    private static final Logger                shortTermLogger = Logger.getLogger("shortterm."+logger.getName());
    
    /**
     * Static and shared by every caller. It must be set before checkForCycleInGraph runs, since
     * hasCycleFromNode calls it on every step.
     */
    private static CurrentTransactionManager transactionManager ;
    
    /**
     * One upward step: the union of the successors of all given nodes, skipping nulls. Empty input
     * gives an immutable empty set.
     */
    public static Set<IDagPathMergerNode> collectParentsOfNodes(final Collection<IDagPathMergerNode> nodes){
        if (ListUtil.isEmpty(nodes)){
            return Collections.emptySet();
        }
        final Set<IDagPathMergerNode> parentsSet = new HashSet<IDagPathMergerNode>();
        for (final IDagPathMergerNode child : nodes){
            if (child == null){
                continue;
            }
            final List<IDagPathMergerNode> parents = child.getSuccessors();
            if (ListUtil.isEmpty(parents)){
                continue;
            }
            parentsSet.addAll(parents);
        }
        
        return parentsSet;
    }

    /**
     * Walks up level by level, skipping nodes already listed, so each ancestor is listed once.
     */
    public static List<IDagPathMergerNode> getAllAncestors(IDagPathMergerNode originalNode)
    {
        final List<IDagPathMergerNode> ancestors = new ArrayList<IDagPathMergerNode>();
        Set<IDagPathMergerNode> unhandledNodes = new HashSet<IDagPathMergerNode>();
        unhandledNodes.add(originalNode);
        unhandledNodes = collectParentsOfNodes(unhandledNodes);
        unhandledNodes.removeAll(ancestors);
        while (!ListUtil.isEmpty(unhandledNodes)){
            ancestors.addAll(unhandledNodes);
            unhandledNodes = collectParentsOfNodes(unhandledNodes);
            unhandledNodes.removeAll(ancestors);
        }
        return ancestors;
    }

    static boolean matchesDiffMessage(final IDagPathMergerNode node, final AtomicMessageDiff matchDiff)
    {
        return ((matchDiff.getOriginalMessage().getId() == node.getMessageId()) ||
                (matchDiff.getDuplicateMessage().getId() == node.getMessageId()));
    }

    /**
     * The path of an email is just the list of messages going down the list
     * So it is list of single nodes each on its own. So the parent part of a node is the first successor only
     * or none at all (if there is no such successor or there is more than one)
     * @param node
     * @return
     */
    public static IDagPathMergerNode getParentNodeInPath(final IDagPathMergerNode node)
    {
        final List<IDagPathMergerNode> parents = node.getSuccessors();
        if (ListUtil.isEmpty(parents)){
            return null;
        }
        // More than one parent means the path branches, which a single-link path walk cannot
        // follow, so the walk stops here.
        if (parents.size() != 1){
            LogMF.warn(logger, "More than 1 node appears as parent of path node. Path node : {0}. Parents : {1}. Stopping.", node, parents);
            return null;
        }
        return parents.get(0);
    }

    /**
     * Nodes known to be equal, through the email matching or the extra matches, are grouped under
     * one integer key. The new pair starts as group 1, and a cycle is any group reached again on
     * the current upward path. Returns true when adding the pair would create a cycle.
     */
    public static boolean checkForCycleInGraph(final EmailMatching emailMatching,
            final IDagPathMergerNode firstNode, final IDagPathMergerNode matchingNode, Multimap<IDagPathMergerNode, IDagPathMergerNode> additionalMatchesToVerify)
    {
        logger.trace("Starting to check for cycle in graph.");
        // Algorithm : we want to update this mapping with the new match and see if the DAG if maintained (that is there isn't a cycle we don`t unite already united nodes)
        // For this, we insert the new match and start going down it. If we encounter an already handled one we finished, the DAG isn't kept
        // If we never find an already handled one than all is well.
        final SetMultimap<Integer, IDagPathMergerNode> graphNodesMapping  = HashMultimap.create();
        final Map<IDagPathMergerNode, Integer> reverseGraphNodesMapping = new HashMap<IDagPathMergerNode, Integer>();
        final List<ICorrespondingNodesMapper> corresponidngNodesWrapperList = new ArrayList<ICorrespondingNodesMapper>();
        // Extra matches are consulted before the email matching, so their equivalent nodes come
        // first in each group.
        if ((additionalMatchesToVerify != null) &&
                (!additionalMatchesToVerify.isEmpty())){
            final ICorrespondingNodesMapper additionalMatches = new GetCorrespondingNodesMultiMapWrapper(additionalMatchesToVerify);
            corresponidngNodesWrapperList.add(additionalMatches);
        }
        final ICorrespondingNodesMapper emailMatchingMapper = new GetCorrespondingNodesEmailMatchingWrapper(emailMatching);
        corresponidngNodesWrapperList.add(emailMatchingMapper);
        final int defaultIndex = 1;
        graphNodesMapping.put(defaultIndex, firstNode);
        graphNodesMapping.put(defaultIndex, matchingNode);
        reverseGraphNodesMapping.put(firstNode, defaultIndex);
        reverseGraphNodesMapping.put(matchingNode, defaultIndex);
        final List<Integer> handledNodesInPath = new ArrayList<Integer>();
        final PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("Check for cycle in graph");
        logger.trace("Starting to check for cycle in graph - internal.");
        final boolean res = hasCycleFromNode(defaultIndex, graphNodesMapping, reverseGraphNodesMapping, corresponidngNodesWrapperList, handledNodesInPath);
        logger.trace("Finished to check for cycle in graph.");
        LogMF.trace(performanceLogger, "Check for cycle in graph took {0} milliseconds.", perfUtil.stop());
        return res;
    }

    /**
     * 
     * @param nodeToHandle - we should handle all the parents of this
     * @param graphNodesMapping 
     * @param reverseGraphNodesMapping 
     * @param corresponidngNodesWrapperList - mappers from every node to its kin (the matched nodes basically).
     * @param handledNodesInPath
     * @return
     */
    private static boolean hasCycleFromNode(final int nodeToHandle, final SetMultimap<Integer, IDagPathMergerNode> graphNodesMapping,
            final Map<IDagPathMergerNode, Integer> reverseGraphNodesMapping,
            final List<ICorrespondingNodesMapper> corresponidngNodesWrapperList, final List<Integer> handledNodesInPath)
    {
        // Depth-first search over groups. The parents of a group are the successors of every
        // member, mapped to their own groups.
        if (logger.isTraceEnabled()){
            LogMF.trace(logger, "Checking for cycle in graph. Node {0}.", nodeToHandle);
        }
        // Polled for every node and every parent, because the search keeps no memo and can revisit
        // the same groups many times.
        transactionManager.stopIfNeeded();
        if (shortTermLogger.isTraceEnabled()){
            LogMF.trace(shortTermLogger, "Checking for cycle in graph. Node {0}. Mapping: {1}. Reverse mapping: {2},", nodeToHandle, graphNodesMapping, reverseGraphNodesMapping);
            LogMF.trace(shortTermLogger, "Handled in path: {0}", handledNodesInPath);
        }
        // The loop iterates over a copy, so groups merged by assignParentToNode inside the loop
        // don't disturb it.
        final Set<IDagPathMergerNode> parents = new HashSet<IDagPathMergerNode>(getParentsOfIndex(nodeToHandle, graphNodesMapping));
        if (ListUtil.isEmpty(parents)){
            return false;
        }
        final List<Integer> nodesHandledAtThisPoint = new ArrayList<Integer>();
        for (final IDagPathMergerNode parent : parents)
        {
            transactionManager.stopIfNeeded();
            final Integer nodeIndex = assignParentToNode(nodeToHandle, parent, graphNodesMapping,
                    reverseGraphNodesMapping, corresponidngNodesWrapperList, handledNodesInPath);
            // Equivalent parents land in the same group, which is searched only once per node.
            if (nodesHandledAtThisPoint.contains(nodeIndex)){
                LogMF.trace(logger, "While handling node {0}, requested to handle parent node {1} more than once (Probably equivilant nodes).", nodeToHandle, nodeIndex);
                continue;
            }
            nodesHandledAtThisPoint.add(nodeIndex);
            
            // The group is already on the current path from the start, so the new match closes a
            // cycle.
            if (handledNodesInPath.contains(nodeIndex)){
                if (logger.isTraceEnabled()){
                    LogMF.trace(logger, "Found a cycle in the graph. Cycle ends in parent {0} which was already handled.", parent);
                }
                return true;
            }
            handledNodesInPath.add(nodeIndex);
            final boolean cycleInChildren = DagPathMergerGraphUtils.hasCycleFromNode(nodeIndex, graphNodesMapping,
                    reverseGraphNodesMapping, corresponidngNodesWrapperList, handledNodesInPath);
            if (cycleInChildren) {
                return true;
            }

            // nodeIndex is an Integer, so this removes by value, not by position. Unmarking after
            // a clean subtree lets sibling branches reach the same group without a false cycle.
            handledNodesInPath.remove(nodeIndex);
        }
        LogMF.trace(logger, "While handling node {0}, handled the following parent nodes : {1}", nodeToHandle, nodesHandledAtThisPoint);
        return false;
    }

    /**
     * Assign a parent node to a specific graph node.
     * @param nodeToHandle
     * @param parent
     * @param graphNodesMapping
     * @param reverseGraphNodesMapping
     * @param corresponidngNodesWrapperList
     * @param handledNodesInPath
     * @return
     */
    private static Integer assignParentToNode(final Integer nodeToHandle, final IDagPathMergerNode parent,
            final SetMultimap<Integer, IDagPathMergerNode> graphNodesMapping,
            final Map<IDagPathMergerNode, Integer> reverseGraphNodesMapping,
            final List<ICorrespondingNodesMapper> corresponidngNodesWrapperList, final List<Integer> handledNodesInPath)
    {
        // Finds or creates the group for a parent and everything equivalent to it. If those nodes
        // already sit in different groups, the later groups are merged into the first one found.
        Integer nodeIndex = null;
        final List<IDagPathMergerNode> equivilantNodesToParent = getEquivalentNodes(parent, corresponidngNodesWrapperList);
        LogMF.trace(logger, "When working on node {0}, Got parent {1} with {2} equivilant parent nodes.", nodeToHandle, parent, equivilantNodesToParent.size());
        if (logger.isTraceEnabled()){
            LogMF.trace(logger, "equivilant parent nodes are {0}.", equivilantNodesToParent);
        }
        // First we check if we already know the parents. This is to ensure consistence in the graph. 
        // If we find it, we make sure to only deal with that node afterwards.
        // If we find it multiple times (in different groups), then we unite the two groups, moving the handled mark
        // to the united group so a cycle isn't missed.
        for (final IDagPathMergerNode equivParent : equivilantNodesToParent){
            if (reverseGraphNodesMapping.containsKey(equivParent)){
                final Integer newNodeIndex = reverseGraphNodesMapping.get(equivParent);
                if ((nodeIndex != null) && (!nodeIndex.equals(newNodeIndex))){
                   mergeNodeGroups(nodeIndex, newNodeIndex, graphNodesMapping, reverseGraphNodesMapping, handledNodesInPath);
                } else {
                    nodeIndex = newNodeIndex;
                }
            }
        }
        if (nodeIndex == null){
            // If we didn`t find any of the parents nodes, than we create a new group for all of them in the graphNodesMapping.
            // The reverse mapping of the new parent will be inserted later.
            nodeIndex = equivilantNodesToParent.hashCode();
            while (graphNodesMapping.containsKey(nodeIndex)){
                nodeIndex++;
            }
        }
        LogMF.trace(logger, "Adding all equivilant parents to node {0}.", nodeIndex);
        // Guava's get returns a live view, so adding to it updates the multimap.
        if (graphNodesMapping.containsKey(nodeIndex)){
            // We already have a group to place the parent, so we just place the new equivilant nodes there
            graphNodesMapping.get(nodeIndex).addAll(equivilantNodesToParent);
        } else {
            // Create a new group
            graphNodesMapping.putAll(nodeIndex, equivilantNodesToParent);
        }
        // Update the reverse mapping. 
        // A parent shouldn`t be written in different groups, so a warning is logged if that happens.
        for (final IDagPathMergerNode equivParent : equivilantNodesToParent){
            if (reverseGraphNodesMapping.containsKey(equivParent) && (!nodeIndex.equals(reverseGraphNodesMapping.get(equivParent)))){
                LogMF.warn(logger, "Trying to put a parent already in one node into another. This is probably a bug. Parent: {0}. Old node: {1}. New node: {2}.", equivParent, reverseGraphNodesMapping.get(equivParent), nodeIndex);
            }
            reverseGraphNodesMapping.put(equivParent, nodeIndex);
        }
        return nodeIndex;
    }

    /**
     * @param resultMatching
     * @param pathStart
     * @param pathMergeEnd
     * @param nodeToFind
     * @param matchingNodeToFind
     * @return
     */
    public static boolean checkIfBetweenNodes(final EmailMatching resultMatching, final IDagPathMergerNode pathStart,
            final IDagPathMergerNode pathMergeEnd, final IDagPathMergerNode nodeToFind, IDagPathMergerNode matchingNodeToFind)
    {

        // Check if it is on the DFS path of the second email - that`s if it is between the end and the start nodes
        boolean found = false;
        IDagPathMergerNode currentNode = pathStart;
        // The end check is by reference. If pathMergeEnd is never reached, the walk stops where
        // the path has no single parent.
        while ((currentNode != null) && (currentNode != pathMergeEnd)){
            if (currentNode.equals(nodeToFind)){
                found = true;
                break;
            }
            currentNode = getParentNodeInPath(currentNode);
        }
        if (!found){
            return false;
        }
        
        // Check if it is on the BFS path of the first email - that`s it is after the matched start node and before the matched end node 
        if (!resultMatching.hasMatchingForNode(pathStart)) {
            LogMF.warn(logger, "Checking if between nodes for start node with no match. Start node: {0}. End node: {1}, checked node: {2}, {3}", pathStart, pathMergeEnd, nodeToFind, matchingNodeToFind);
            return false;
        }
        if (!resultMatching.hasMatchingForNode(pathMergeEnd)) {
            LogMF.warn(logger, "Checking if between nodes for end node with no match. Start node: {0}. End node: {1}, checked node: {2}, {3}", pathStart, pathMergeEnd, nodeToFind, matchingNodeToFind);
            return false;
        }
        
        final IDagPathMergerNode matchedStartNode = pathStart.getMatchingNode(resultMatching.getMatchingForNode(pathStart));
        final IDagPathMergerNode matchedEndNode = pathMergeEnd.getMatchingNode(resultMatching.getMatchingForNode(pathMergeEnd));

        // Breadth-first upward from the matched start, with no visited set, so this relies on the
        // graph having no cycle.
        Set<IDagPathMergerNode> bfsNodes = Collections.singleton(matchedStartNode); 
        boolean foundMatchNode = false;
        while (!ListUtil.isEmpty(bfsNodes)){
            boolean foundMatchNodeNow = false;
            IDagPathMergerNode matchNode = null;
            if (bfsNodes != null){
                for (final IDagPathMergerNode node : bfsNodes){
                    if (node == null){
                        continue;
                    }
                    if (node.equals(matchingNodeToFind)){
                        foundMatchNodeNow = true;
                        matchNode = node;
                        break;
                    } else if (node.equals(matchedEndNode)) {
                        // Reaching the matched end before the match node gives false. Reaching it
                        // at a level after the match was found gives true.
                        return foundMatchNode;
                    }
                }
            } else {
                LogMF.warn(logger, "bfsNodes list is null, though we have already checked it. Very strange. [{0}]" , bfsNodes);
                break;
            }
            if (foundMatchNodeNow){
                foundMatchNode = true;
                // The search narrows to the found node, so the matched end must be an ancestor of
                // it.
                bfsNodes = Collections.singleton(matchNode);
            }
            bfsNodes = collectParentsOfNodes(bfsNodes);
        }
        return false;
    }

    /**
     * The node comes first, then each mapper's nodes in list order. Duplicates are allowed because
     * the group set removes them.
     */
    private static List<IDagPathMergerNode> getEquivalentNodes(final IDagPathMergerNode node,
            final List<ICorrespondingNodesMapper> corresponidngNodesWrapperList)
    {
        final List<IDagPathMergerNode> equivNodes = new ArrayList<IDagPathMergerNode>();
        equivNodes.add(node);
        for (final ICorrespondingNodesMapper correspondingMapper : corresponidngNodesWrapperList){
            final Collection<? extends IDagPathMergerNode> correspondingNodes = correspondingMapper.getCorrespondingNodes(node);
            equivNodes.addAll(correspondingNodes);
        }
        return equivNodes;
    }

    /**
     * Moves every node of the second group into the target, repoints their reverse entries and
     * drops the second group. The path mark moves with them so a cycle through either group is
     * still found.
     */
    private static void mergeNodeGroups(final Integer targetNodeIndex, final Integer toBeUnitedNodeIndex,
            final SetMultimap<Integer, IDagPathMergerNode> graphNodesMapping,
            final Map<IDagPathMergerNode, Integer> reverseGraphNodesMapping,
            final List<Integer> handledNodesInPath)
    {
        if (handledNodesInPath.contains(toBeUnitedNodeIndex)) {
            // Integer argument, so this removes by value.
            handledNodesInPath.remove(toBeUnitedNodeIndex);
            handledNodesInPath.add(targetNodeIndex);
        }
        if (!graphNodesMapping.containsKey(toBeUnitedNodeIndex)){
            // This shouldn`t happen but just to be sure.
            return;
        }
        // This is a live view of the group. putAll must run before removeAll, or the view would
        // already be empty.
        final Set<IDagPathMergerNode> nodesToMove = graphNodesMapping.get(toBeUnitedNodeIndex);
        for (final IDagPathMergerNode node : nodesToMove){
            reverseGraphNodesMapping.put(node, targetNodeIndex);
        }
        graphNodesMapping.putAll(targetNodeIndex, nodesToMove);
        graphNodesMapping.removeAll(toBeUnitedNodeIndex);
    }

    /**
     * The union of the successors of every node in the group. Null members are skipped.
     */
    private static Set<IDagPathMergerNode> getParentsOfIndex(final Integer nodeToHandle,
            final SetMultimap<Integer, IDagPathMergerNode> graphNodesMapping)
    {
        if (!graphNodesMapping.containsKey(nodeToHandle)) {
            return Collections.emptySet();
        }
        final Set<IDagPathMergerNode> nodesList = graphNodesMapping.get(nodeToHandle);
        if (ListUtil.isEmpty(nodesList)){
            return Collections.emptySet();
        }
        final Set<IDagPathMergerNode> parentsList = new HashSet<IDagPathMergerNode>();
        for (final IDagPathMergerNode child : nodesList){
            if (child == null){
                LogMF.trace(logger, "child node is null for nodeToHandle [{0}]", nodeToHandle);
                continue;
            }
            if (ListUtil.isEmpty(child.getSuccessors())){
                continue;
            }
            parentsList.addAll(child.getSuccessors());
        }
        return parentsList;
    }

    /**
     * Recursive, with the node itself counting as its own ancestor. Shared subgraphs are walked
     * again on each route, and the recursion depth equals the path length.
     */
    public static boolean checkIfAncestor(final IDagPathMergerNode currentPathNode, final IDagPathMergerNode pathNode)
    {
        if (currentPathNode.equals(pathNode)){
            return true;
        }
        final List<IDagPathMergerNode> parents = currentPathNode.getSuccessors();
        if (ListUtil.isEmpty(parents)){
            return false;
        }
        for (final IDagPathMergerNode parent : parents){
            if (checkIfAncestor(parent, pathNode)){
                return true;
            }
        }
        return false;
    }


    public static void setCurrentTransactionManager(final CurrentTransactionManager currentTransactionManager)
    {
        DagPathMergerGraphUtils.transactionManager = currentTransactionManager;
    }


}
