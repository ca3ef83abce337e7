package com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders;

import com.valvoza.atomicMessageComparing.AtomicMessageComparisonCertainty;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatching;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.GraphUtils.DagPathMergerGraphUtils;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Matches each ancestor of a path node against a bounded set of DAG nodes grown upward from a
 * starting DAG node. Each accepted match is recorded in the given EmailMatching.
 */
public class FastDagPathMerger implements IDagPathMerger {
    private static final Logger logger = Logger.getLogger(FastDagPathMerger.class);
    ////////////////////////////////////fields/////////////////////////////////////

    private DagPathMergerHierarchyChecker _dagPathHierarchyChecker;
    //the limit of nodes we look at each step to match with the path
    long _handledNodesLimit = 50;

    /**
     * Assigned on each matchPathToDag call and read later by addMatchToEmail, so addMatchToEmail
     * depends on an earlier call in the same run.
     */
    private IDagPathMergerNodesComparer _nodesComparer = null;

    /**
     * The hierarchy checker's cache is cleared before and after the run, so no conflict state
     * carries from one run to the next. A checker must be set through setDagPathHierarchyChecker
     * first, or clearCache throws a NullPointerException.
     */
    @Override
    public void findBestPathByNodes (EmailMatching resultMatching, IDagPathMergerNode startingPathNode,
                                     IDagPathMergerNode startingDagGraphNode, IDagPathMergerNodesComparer nodesComparer, AtomicMessageDiff startingPointMatch) {
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("FastDagPathMerger: " +
                "FindBestPathByNodes");
        LogMF.trace(logger, "Finding best path for starting path node {0} and graph node {1}.", startingPathNode,
                startingDagGraphNode);
        // Make sure the cache is clear at the beginning of the calculation phase.
        clearCache();
        matchPathToDag(resultMatching, startingPathNode, startingDagGraphNode, nodesComparer, startingPointMatch);

        //Remove references for better GC and stuff.
        clearCache();

        LogMF.trace(logger, "Finished finding best path for starting path node {0} and graph node {1}.", startingPathNode,
                startingDagGraphNode);
        perfUtil.stop();
    }


    /**
     * Precondition: startingPointMatch is non-null.
     */
    private void matchPathToDag(EmailMatching resultMatching, IDagPathMergerNode startingPathNode,
                                IDagPathMergerNode startingDagGraphNode, IDagPathMergerNodesComparer nodesComparer, AtomicMessageDiff startingPointMatch) {
        LogMF.trace(logger, "Matching path to Dag, recieved matching starting points: {0}, {1}.", startingPathNode,
                startingDagGraphNode);
        _nodesComparer = nodesComparer;
        List<IDagPathMergerNode> pathAncestors = DagPathMergerGraphUtils.getAllAncestors(startingPathNode);
        // Verify that startingPointMatch is the same as the recieved starting points.
        if (!startingPointMatch.areTheSame()) {
            LogMF.warn(logger, "When matching path to Dag, recieved mismatched starting points: {0}, {1}.", startingPathNode,
                    startingDagGraphNode);
            // A mismatched start is not recorded. Instead the starting path node is appended after
            // its ancestors, so it is tried last like any other path node.
            pathAncestors.add(startingPathNode);
        } else {
            LogMF.trace(logger, "When matching path to Dag, recieved matching starting points: {0}, {1}.",
                    startingPathNode, startingDagGraphNode);
            // Make sure those starting points do not violate a hierarcy conflict, i.e., the hierarcy on the path
            // side againt that in the dag.
            //Two matching messages cannot be nested one inside the other. There might be an earlier match, that is
            // causing a conflict.
            if (_dagPathHierarchyChecker.checkForHierarchyConflict(resultMatching
                    , startingPathNode, startingDagGraphNode, null)) {
                // There is a hierarchy conflict, so there is no point in further adding matches.
                LogMF.warn(logger, "When matching path to Dag, encountered an hierarchy conflict between the starting points: {0}, {1}.",
                        startingPathNode, startingDagGraphNode);
            } else {
                // The starting match is recorded only when it is the same and raises no hierarchy
                // conflict. Either way, matching goes on with the ancestors.
                resultMatching.addMatchToEmailMatching(startingPointMatch);
            }
        }
        // Nothing left on the path to match.
        if (ListUtil.isEmpty(pathAncestors)) {
            // For example, when the starting nodes matched and the path node has no ancestors, the
            // method ends here.
            return;
        }

        // Set of the nodes from the graph that we need to look at in the next comparison phase.
        // Those will be updated with the matching set of nodes from the dag path, and their parents, as is needed.
        Set<IDagPathMergerNode> currentHandledNodesInDag = new HashSet<IDagPathMergerNode>();
        // The search set starts as just the starting DAG node, and each iteration widens it by one
        // level of parents.
        currentHandledNodesInDag.add(startingDagGraphNode);
        // This is used to remember the last certain match, if such exists. This is used down the line when we need
        // to compare and match other possible matches.
        IDagPathMergerNode lastCertainlyHandledNodeMatch = startingDagGraphNode;

        // Each path ancestor is tried once. An ancestor with no accepted match is skipped, and the
        // search set keeps growing for the next one.
        for (IDagPathMergerNode currentPathNode : pathAncestors) {
            ///////////////////////////////
            //updating the parents list of dag
            //////////////////////////////
            // Finds the direct parents of the handled nodes ancestor list,
            // and appending those to current dag tracked ancestors
            Set<IDagPathMergerNode> collectParentsOfNodes = DagPathMergerGraphUtils.collectParentsOfNodes(currentHandledNodesInDag);

            // we do not want to grow to much
            if (currentHandledNodesInDag.size() + collectParentsOfNodes.size() >= _handledNodesLimit) {
                // we try to append until the limit is reached
                for (IDagPathMergerNode newParent : collectParentsOfNodes) {
                    // Parents are added in set order until the search set holds _handledNodesLimit
                    // nodes. For example, 45 nodes plus 8 new distinct parents adds only 5. Nodes
                    // already held are never dropped.
                    currentHandledNodesInDag.add(newParent);

                    // if the limit has been reached
                    if (currentHandledNodesInDag.size() >= _handledNodesLimit) {
                        break; // as we do not want to grow anymore
                    }
                }
            } else if (!ListUtil.isEmpty(collectParentsOfNodes)) {
                // we shall try to add those parents onto the ancestor list
                currentHandledNodesInDag.addAll(collectParentsOfNodes);
            } // else this the last ancestor in this gtaph so we just end

            // means that no parents were found, thus we can just end
            if (ListUtil.isEmpty(currentHandledNodesInDag)) {
                break;
            }

            // Contains the nodes from the dagGraph that can currently be considered as a match fro the handled
            // currentPathNode.
            Set<IDagPathMergerNode> possibleMatches = new HashSet<IDagPathMergerNode>();
            // Every node in the search set, including those from earlier levels, is compared with
            // the current path node.
            for (IDagPathMergerNode dagGraphNode : currentHandledNodesInDag) {
                // compare the two messages belonging to each node to make sure those will be possible nodes to match.
                if (logger.isTraceEnabled()) {
                    LogMF.trace(logger, "Comparing the following nodes in graph comparison {0}, {1}.", currentPathNode, dagGraphNode);
                }
                AtomicMessageDiff diffResult = nodesComparer.compareNodes(currentPathNode, dagGraphNode);
                logger.trace("Finished comparison.");

                // A null diff counts as no match.
                if (diffResult != null && (diffResult.areTheSame())) {
                    logger.trace("Messages are considered the same.");
                    // After we found that both message are the same, we test to see if adding the match
                    // will violate our hierarchy rules.
                    if (_dagPathHierarchyChecker.checkForHierarchyConflict(resultMatching, currentPathNode, dagGraphNode, null)) {
                        logger.trace("Found hierarchy conflict");
                    } else {
                        // Only nodes that compare the same and pass the hierarchy check become
                        // candidates.
                        possibleMatches.add(dagGraphNode);
                    }
                }

            }

            // Deciding which node to ultimately add to the dag as a match.
            if (logger.isTraceEnabled()) {
                LogMF.trace(logger, "Deciding on a match out of the following possible matches: {0} to the following node: {1}",
                        possibleMatches, currentPathNode);
            }
            // Returns null when there are no candidates.
            IDagPathMergerNode chosenMatching = chooseBestMatch(currentPathNode, possibleMatches,
                    lastCertainlyHandledNodeMatch, nodesComparer);

            // If a chosen match was decided on, we will add it to the given dag path and continue.
            if (chosenMatching != null) {
                LogMF.debug(logger, "Adding the following match to path. Match nodes: {0}, {1}", currentPathNode.getMessageId(),
                        chosenMatching.getMessageId());
                // The pair is compared again to build the diff that gets stored.
                addMatchToEmail(resultMatching, currentPathNode, chosenMatching);
                // A new match was added, so reset the list of neighbours. In other words, no chosen match means we
                // don't update the currentHandledNodesInDag, hence reseting it is corrent only on the previous case.
                currentHandledNodesInDag = new HashSet<IDagPathMergerNode>();
                // After a match the search set restarts from the chosen node, and
                // lastCertainlyHandledNodeMatch moves to the chosen node as well.
                currentHandledNodesInDag.add(chosenMatching);
                // We decided on a match, so set last certainly handled node accordingly.
                lastCertainlyHandledNodeMatch = chosenMatching;
            }
        }
    }

    ///////////////////////////////private functions//////////////////////////////////

    private IDagPathMergerNode chooseBestMatch(IDagPathMergerNode currentPathNode, Set<IDagPathMergerNode> possibleMatches, IDagPathMergerNode lastCertainlyHandledNodeMatch, IDagPathMergerNodesComparer nodesComparer) {
        // If there are no possible matches, return null.
        if (ListUtil.isEmpty(possibleMatches)) {
            return null;
        }
        // Priority: a single high-certainty candidate; then a consecutive candidate that is also
        // certain; then any consecutive candidate; then any candidate if none is certain; then a
        // certain candidate whose successors match; then any certain candidate. Picks of "any"
        // follow HashSet iteration order.
        Set<IDagPathMergerNode> certainMatches = null;
        // HintMatches are matches that are considered consecutive matches for our current handled node, considering
        // the last certainly handled node we have. Those might not be necessary be actual direct parents (e.g.
        // consecutive to the last certainly handled node in a message hirarchy), but are on the same level as them.
        Set<IDagPathMergerNode> consecutiveMatches = null;

        // Possible matches found among the successors of the last certain match are considered consecutive.
        List<IDagPathMergerNode> certainMatchParents = lastCertainlyHandledNodeMatch.getSuccessors();

        // Each candidate is compared again only to read its certainty.
        for (IDagPathMergerNode possibleMatch : possibleMatches) {
            // Compare the currentPathNode and the possible match again to get the certainty of the match.
            AtomicMessageDiff diffResult = nodesComparer.compareNodes(currentPathNode, possibleMatch);

            if (diffResult.getCertainty() == AtomicMessageComparisonCertainty.HIGH_CERTAINTY) {
                if (certainMatches == null) {
                    certainMatches = new HashSet<IDagPathMergerNode>();
                }
                certainMatches.add(possibleMatch);
            }

            // Collect the possible matches that are successors of the last certain match.
            if (certainMatchParents.contains(possibleMatch)) {
                if (consecutiveMatches == null) {
                    consecutiveMatches = new HashSet<IDagPathMergerNode>();
                }
                consecutiveMatches.add(possibleMatch);
            }
        }
        // We are only certain only if there is only one certain match, of that we are sure.
        if (certainMatches != null && certainMatches.size() == 1) {
            // Exactly one high-certainty candidate wins outright, even over consecutive ones.
            return certainMatches.iterator().next();
        }
        // Reached with either zero or several certain matches.
        if (consecutiveMatches != null) {
            // are any of the certain matches also are consecutive, e.g. we can safely lead to that them
            for (IDagPathMergerNode node : consecutiveMatches) {
                // If there are no certain matches, then just return consecutive match
                if (certainMatches != null) {
                    if (certainMatches.contains(node)) {
                        return node;
                    }
                } else {
                    // With no certain matches, this ends on the first pass and falls through to
                    // returning any consecutive match.
                    break;
                }
            }
            // If there is no certain match, then just return any hint match.
            return consecutiveMatches.iterator().next();
        }

        // If we didn't have any hints, lest check for certain matches on closer manner
        if (certainMatches == null) {
            // With neither certain nor consecutive candidates, an arbitrary candidate is returned.
            return possibleMatches.iterator().next();
        } else {
            // if there are multiple certain matches, try to match the parent of a certain match to the parent of
            // the current node. if they match, we have a valid match.
            for (IDagPathMergerNode certainMatch : certainMatches) {
                if (haveParentMatch(currentPathNode, certainMatch, nodesComparer)) {
                    return certainMatch;
                }
            }
            // we cannot decide well enough on the match so we return just about any one of the possible
            // matches with high enough certainty to try
            return certainMatches.iterator().next();
        }

    }

    /**
     * Check if parents of the two nodes to match together, have exactly the same parent, or if they can be
     * considered parent of the matching node ( parent of pathNode matches pathMatchingNode).
     *
     * @param node
     * @param matchingNode
     */
    private boolean haveParentMatch(IDagPathMergerNode node, IDagPathMergerNode matchingNode, IDagPathMergerNodesComparer nodesComparer) {
        // True when some successor of node equals, or compares the same as, some successor of
        // matchingNode. False when either node is null or either has no successors. May call the
        // comparer once per successor pair.
        if (node == null || matchingNode == null) {
            return false;
        } else {
            List<IDagPathMergerNode> parentsOfOriginalNode = node.getSuccessors();
            if (parentsOfOriginalNode.isEmpty()) {
                return false;
            } else {
                // Get both nodes parents and compare them.
                List<IDagPathMergerNode> parentsOfMatchingNode = matchingNode.getSuccessors();
                //if matchNode has no parents => null or empty list
                if (ListUtil.isEmpty(parentsOfMatchingNode)) {
                    return false; // Parents not matching.
                } else {
                    //for each parent for the original node
                    for (IDagPathMergerNode parentOfOriginal : parentsOfOriginalNode) {
                        // if this is the same parent then return true for we know it is a match
                        if (parentsOfMatchingNode.contains(parentOfOriginal)) {
                            return true;
                        } else {
                            // no direct link
                            for (IDagPathMergerNode parentOfMatchingNode : parentsOfMatchingNode) {
                                AtomicMessageDiff diff = nodesComparer.compareNodes(parentOfOriginal, parentOfMatchingNode);
                                if (diff != null && diff.areTheSame()) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }
            }
        }
    }

    private void addMatchToEmail(EmailMatching dagPath, IDagPathMergerNode pathNode,
                                 IDagPathMergerNode dagPathNode) {
        LogMF.trace(logger, "Performing comparison for adding match node to email matching: {0}, {1}", pathNode,
                dagPathNode);
        // Uses the comparer stored by matchPathToDag, not one passed in.
        AtomicMessageDiff match = _nodesComparer.compareNodes(pathNode, dagPathNode);

        LogMF.trace(logger, "Adding the following match [{0}] to the email matching [{1}].", match, dagPath);
        // Add the new match to path.
        dagPath.addMatchToEmailMatching(match);
    }

    @Override
    public boolean checkIfCanAddMatch(EmailMatching path, IDagPathMergerNode firstNode, IDagPathMergerNode secondNode) {
        // True when adding the pair raises no hierarchy conflict.
        return !_dagPathHierarchyChecker.checkForHierarchyConflict(path, firstNode, secondNode, null);
    }

    ///////////////////////////////public getters & setters////////////////////////
    public DagPathMergerHierarchyChecker getDagPathHierarchyChecker() {
        return _dagPathHierarchyChecker;
    }

    public void setDagPathHierarchyChecker(DagPathMergerHierarchyChecker dagPathHierarchyChecker) {
        _dagPathHierarchyChecker = dagPathHierarchyChecker;
    }

    @Override
    public void clearCache () {
        _dagPathHierarchyChecker.clearCache ();
    }

}
