package com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.valvoza.atomicMessageComparing.AtomicMessageComparisonCertainty;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatching;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.GraphUtils.DagPathMergerGraphUtils;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.Pair;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * A class which searches for the best match for a path in the DAG.
 */
public class ExactDagPathMerger implements IDagPathMerger {

  private static final Logger logger = Logger.getLogger(ExactDagPathMerger.class);

  private DagPathMergerHierarchyChecker hierarchyChecker;

  /**
   * Set on each findBestPathByNodes call and null until the first one.
   */
  private IDagPathMergerNodesComparer nodesComparer = null;

  /**
   * Branches the path and checks the best option for merging.
   * 
   * @param resultMatching Current best email matching for this 2 paths. Null if not exists (yet)
   * @param startingPathNode First node in path being merges
   * @param startingDagGraphNode First node in dag being merges with path
   * @param nodesComparer A utility that is used to compare nodes
   * @param startingPointMatch the nodes to match at starter point
   */
  @Override
  public void findBestPathByNodes(EmailMatching resultMatching, IDagPathMergerNode startingPathNode,
      IDagPathMergerNode startingDagGraphNode, IDagPathMergerNodesComparer nodesComparer,
      AtomicMessageDiff startingPointMatch) {

    PerformanceUtil perfUtil =
        StatisticsCollector.getPerformanceUtilByName("ExactDagPathMerger: FindBestPathByNodes");
    // The hierarchy checker's cache is cleared before the search, so nothing cached for another
    // matching is reused, and it is cleared again after the search.
    clearCache();

    LogMF.trace(logger, "Finding best path for starting path node {0} and graph node {1}.",
        startingPathNode, startingDagGraphNode);
    matchPathToDag(resultMatching, startingPathNode, startingDagGraphNode, nodesComparer,
        startingPointMatch);
    clearCache();
    LogMF.trace(logger, "Finished finding best path for starting path node {0} and graph node {1}.",
        startingPathNode, startingDagGraphNode);

    perfUtil.stop();
  }

  /**
   * Matches a path to a dag. The path and dag are represented by their starting nodes.
   * 
   * @param resultMatching Current best email matching for this 2 paths. Null if not exists (yet)
   * @param startingPathNode First node in path being merges
   * @param startingDagGraphNode First node in dag being merges with path
   * @param nodesComparer A utility that is used to compare nodes
   * @param startingPointMatch the nodes to match at starter point
   */
  private void matchPathToDag(EmailMatching resultMatching, IDagPathMergerNode startingPathNode,
      IDagPathMergerNode startingDagGraphNode, IDagPathMergerNodesComparer nodesComparer,
      AtomicMessageDiff startingPointMatch) {

    StateCounterUtil statisticsUtil =
        StatisticsCollector
            .getStateCounterUtilByName("ExactDagPathMerger: FindBestPathByNodes statistics");

    LogMF.trace(logger, "Matching path to Dag, recieved matching starting points: {0}, {1}.",
        startingPathNode, startingDagGraphNode);

    // Kept in the field because addMatchToEmailMatching and canNodesBeMatched read the comparer
    // from it; each call overwrites it.
    this.nodesComparer = nodesComparer;

    List<IDagPathMergerNode> pathAncestors = DagPathMergerGraphUtils.getAllAncestors(startingPathNode);
    // This must run before the emptiness check. On mismatched starting points it appends
    // startingPathNode to pathAncestors, which therefore has to be a modifiable list, and a path
    // with no ancestors then still gets searched. startingPointMatch is dereferenced, so it must
    // not be null.
    addStartingPointMatch(resultMatching, startingPathNode, startingDagGraphNode, startingPointMatch,
        statisticsUtil, pathAncestors);
    if (ListUtil.isEmpty(pathAncestors)) {
      // nothing more to do here
      return;
    }

    Multimap<IDagPathMergerNode, IDagPathMergerNode> possibleMatches =
        ArrayListMultimap.create();
    // possibleMatches is filled here and then feeds the remaining-nodes search. After a certain
    // match, entries that fail the ancestor checks against that match have already been removed.
    Pair<IDagPathMergerNode, IDagPathMergerNode> lastCertainlyHandledNodeAndMatch =
        findHighCertaintyMatches(resultMatching, startingPathNode, startingDagGraphNode,
            pathAncestors, nodesComparer, possibleMatches);

    // Only the ancestors of the last certain path node remain to be resolved. If no certain match
    // was found, the list built above is kept as it is.
    if ((lastCertainlyHandledNodeAndMatch.first != startingPathNode)
        || (lastCertainlyHandledNodeAndMatch.second != startingDagGraphNode)) {
      pathAncestors = DagPathMergerGraphUtils.getAllAncestors(lastCertainlyHandledNodeAndMatch.first);
    }

    if (!ListUtil.isEmpty(pathAncestors)) {
      // Scan over remaining ancestors and resolve to best fit
      PerformanceUtil perfUtilRemaining =
          StatisticsCollector
              .getPerformanceUtilByName("ExactDagPathMerger: FindBestPathByNodes: Handle remaining matches");

      statisticsUtil.addToValue("High certainty matching finished with remaining nodes", 1);
      statisticsUtil.addToValue("#remaining nodes after high certainty matching ",
          pathAncestors.size());

      List<Pair<IDagPathMergerNode, IDagPathMergerNode>> bestPathForAncestors =
          findBestPathForRemainingNodes(resultMatching, pathAncestors, possibleMatches,
              lastCertainlyHandledNodeAndMatch.first, lastCertainlyHandledNodeAndMatch.second);

      addBestPath(resultMatching, bestPathForAncestors);

      statisticsUtil.addToValue(
          "#found matches for remaining nodes after low certainty matching ",
          bestPathForAncestors.size());
      perfUtilRemaining.stop();
    } else {
      statisticsUtil.addToValue("Found path finished with no more nodes", 1);
    }

  }

  /**
   * Find and commit matches of high certainty.
   * 
   * @param resultMatching email matching to update with new matches
   * @param startingPathNode the largest node in path to start with
   * @param startingDagGraphNode the largest node in graph to start with
   * @param pathAncestorsStartingPoint the list of ancestors of startingPathNode
   * @param nodesComparer nodes comparer to use for comparison
   * @param possibleMatches helper multimap for later resolution of nodes without a definitive
   *        match. This map will be filled by calling this method.
   * @return a pair containing the last matches made
   */
  private Pair<IDagPathMergerNode, IDagPathMergerNode> findHighCertaintyMatches(
      EmailMatching resultMatching, IDagPathMergerNode startingPathNode,
      IDagPathMergerNode startingDagGraphNode,
      Collection<IDagPathMergerNode> pathAncestorsStartingPoint,
      IDagPathMergerNodesComparer nodesComparer,
      Multimap<IDagPathMergerNode, IDagPathMergerNode> possibleMatches) {
    // This pair object is updated in place on each certain match and then returned. It ends as the
    // last certain pair, or as the starting points if none was found.
    Pair<IDagPathMergerNode, IDagPathMergerNode> lastCertainlyHandledNodeAndMatch =
        new Pair<IDagPathMergerNode, IDagPathMergerNode>(startingPathNode, startingDagGraphNode);

    PerformanceUtil perfUtil =
        StatisticsCollector
            .getPerformanceUtilByName("ExactDagPathMerger: FindBestPathByNodes: Search for high certainty matches");
    StateCounterUtil statisticsUtil =
        StatisticsCollector.getStateCounterUtilByName("ExactDagPathMerger: FindBestPathByNodes "
            + "(handling certain matches) statistics");

    // keep track of the last certain handled nodes
    // initialize them to the "start" of the merging path
    // these two node pairs denote that every
    // ancestor of them could be merged
    Set<IDagPathMergerNode> currentHandledNodesInDag =
        Collections.singleton(startingDagGraphNode);
    Collection<IDagPathMergerNode> pathAncestors = pathAncestorsStartingPoint;

    // iteratively handle starting from the parent node pair, and then to their parents etc
    while (!ListUtil.isEmpty(pathAncestors) && (!ListUtil.isEmpty(currentHandledNodesInDag))) {
      // collect the parents of dag nodes found in the previous stage
      // (we will be checking each of the parents of this nodes for a match with the
      // pathAncestors list)
      currentHandledNodesInDag =
          DagPathMergerGraphUtils.collectParentsOfNodes(currentHandledNodesInDag);

      // if we reached the roots of the dag, and there is no match yet,
      // then stop; this works, as the parents of current nodes are empty
      if (ListUtil.isEmpty(currentHandledNodesInDag)) {
        break;
      }

      for (IDagPathMergerNode dagGraphNode : currentHandledNodesInDag) {

        boolean foundCertainMatch = false;
        LogMF.trace(logger, "Handling the following graph node: {0}.", dagGraphNode);
        for (IDagPathMergerNode currentPathNode : pathAncestors) {
          if (logger.isDebugEnabled()) {
            LogMF.debug(logger, "Comparing the following nodes in graph comparison {0}, {1}.",
                currentPathNode, dagGraphNode);
          }

          AtomicMessageDiff diffResult =
              nodesComparer.compareNodes(currentPathNode, dagGraphNode);

          logger.debug("Finished comparison.");
         

          // A null comparison result is treated as no match.
          if ((diffResult != null) && (diffResult.areTheSame())) {
            logger.debug("Messages are considered the same.");
            // we found a pair of the same nodes - check for conflict
            // (if both nodes are in the same subpath - then there is a conflict)
            if (hierarchyChecker.checkForHierarchyConflict(resultMatching, currentPathNode,
                dagGraphNode, null)) {
              logger.debug("Found hierarchy conflict");
              // Conflicting pairs are not recorded in possibleMatches at all.
              continue;
            }
            
            // Every equal pair without a conflict is recorded here, before the certainty test and
            // whatever its certainty. This keeps low-certainty pairs available to
            // findMatchSupportedByParents and to the remaining-nodes search. A certainty that is
            // neither high nor low leaves the pair only here.
            possibleMatches.put(currentPathNode, dagGraphNode);

            if (diffResult.getCertainty() == AtomicMessageComparisonCertainty.HIGH_CERTAINTY) {
              statisticsUtil.addToValue("Found direct high certainty match", 1);
              logger.debug("Found direct high certainty match.");
              foundCertainMatch = true;

            }

            else if (diffResult.getCertainty() == AtomicMessageComparisonCertainty.LOW_CERTAINTY) {
              // For example, path node P low-matches dag node D. If P's predecessor P1 has a
              // possible match D1 among D's predecessors, and P1's predecessor P2 has one among
              // D1's predecessors, then (P1, D1) is returned and treated as certain.
              Pair<IDagPathMergerNode, IDagPathMergerNode> newHighCertaintyMatch =
                  findMatchSupportedByParents(resultMatching, possibleMatches, currentPathNode,
                      dagGraphNode);
              if (newHighCertaintyMatch == null) {
                continue;
              }
              
              // The promoted pair is compared again and is used only if the comparer still reports
              // it as the same.
              if (!nodesComparer.compareNodes(newHighCertaintyMatch.first, newHighCertaintyMatch.second).areTheSame()) {
                LogMF.warn(logger, "A match that should be considered as a high certainty match retrospectivly, "+
                    "is not a match. Nodes are {0}, {1}", newHighCertaintyMatch.first,
                    newHighCertaintyMatch.second);
                continue;
              }
              statisticsUtil
                  .addToValue("Found high certainty match supported by another match", 1);
              LogMF.debug(logger,
                  "Found high certainty match of historic matches. Matches are {0} and {1}",
                  currentPathNode, dagGraphNode);
              // When a predecessor pair is promoted, the certain match becomes that pair rather
              // than the pair just compared, and everything below uses the promoted nodes.
              // Reassigning the loop variable is harmless because the loop breaks right after.
              currentPathNode = newHighCertaintyMatch.first;
              dagGraphNode = newHighCertaintyMatch.second;
              foundCertainMatch = true;

            }
            
            if (foundCertainMatch) {

              // always add this match to the result matching

              LogMF
                  .trace(
                      logger,
                      "Adding certain match to path. Match nodes: {0}, {1}",
                      currentPathNode.getMessageId(), dagGraphNode.getMessageId());
              addMatchToEmailMatching(resultMatching,
                  currentPathNode, dagGraphNode);

              // record found uncertain matches between this one and the last certainly handled
              mergeUncertainMatches(resultMatching, possibleMatches,
                  lastCertainlyHandledNodeAndMatch.first, currentPathNode);

              // remove possible matches that are inconsistent with this match
              removeInconsistentPossibleMatches(possibleMatches, currentPathNode,
                  dagGraphNode);

              // track the current certain handled nodes
              currentHandledNodesInDag = Collections.singleton(dagGraphNode);
              // The path search restarts from the ancestors of the new certain path node, and the
              // dag frontier from its match, so nodes below the match are no longer compared.
              pathAncestors = DagPathMergerGraphUtils.getAllAncestors(currentPathNode);
              lastCertainlyHandledNodeAndMatch.first = currentPathNode;
              lastCertainlyHandledNodeAndMatch.second = dagGraphNode;

              // This break leaves the ancestor loop, and the flag check after it leaves the
              // graph-node loop, so the next round of the outer while starts from the new
              // singleton frontier.
              break;
            } // new match was considered certain
          } // if nodes are the same
        } // iterating over ancestors

        // if we encountered any certain match, then we merge it and break;
        if (foundCertainMatch) {
          break;
        }

      } // iterating over graph nodes
    } // iterating over path ancestors
    perfUtil.stop();
    return lastCertainlyHandledNodeAndMatch;
  }

  /**
   * Checks the comparison of the starting points of the path and graph and adds a match
   */
  private void addStartingPointMatch(EmailMatching resultMatching,
      IDagPathMergerNode startingPathNode, IDagPathMergerNode startingDagGraphNode,
      AtomicMessageDiff startingPointMatch, StateCounterUtil statisticsUtil,
      List<IDagPathMergerNode> pathAncestors) {
    // if the starting points are not matching, the starting path node is added to the
    // ancestors to be matched
    if (!startingPointMatch.areTheSame()) {
      LogMF.warn(logger, "When matching path to Dag, recieved mismatched"
          + " starting points: {0}, {1}.", startingPathNode, startingDagGraphNode);
      // startingPathNode is then compared, like its ancestors, with the dag nodes above
      // startingDagGraphNode.
      pathAncestors.add(startingPathNode);
      
    } else {
      LogMF.trace(logger, "When matching path to Dag, recieved matching"
          + " starting points: {0}, {1}.", startingPathNode, startingDagGraphNode);
      // A conflict here leaves the starting match out of resultMatching, but the search of the
      // ancestors still goes on.
      if (hierarchyChecker.checkForHierarchyConflict(resultMatching, startingPathNode, startingDagGraphNode, null)) {
        LogMF.warn(logger, "When matching path to Dag, encountered an hierarchy "
            + "conflict between the starting points: {0}, {1}.", startingPathNode, startingDagGraphNode);
        statisticsUtil
            .addToValue("ERROR: Encountered hierarchy conflict between starting points", 1);
      } else {
        // always add starting point result mathcing
        resultMatching.addMatchToEmailMatching(startingPointMatch);
        
      }
  
    }
  }

  /**
   * Find a match between nodes, where their parents are matched as well (so it is probable that the
   * two nodes are indeed the same). If no such nodes are found, then return null.
   * 
   * @param resultMatching the email matching to check for hierarchy matches within already
   *        certainly resolved matches
   * @param possibleMatches HELPER: a multimap which contains the min nodes of a merge path, mapped
   *        to its matching node. These objects were taken from the consideration list in
   *        findBestPathByNodes(..)
   * @param currentPathNode the node in the path which caused trying to find a certain match
   *        (indirectly, i.e. through its parents)
   * @param dagGraphNode the node in the dag graph which caused trying to find a certain match
   * @return The new high certainty match, if found. Null otherwise.
   */
  private Pair<IDagPathMergerNode, IDagPathMergerNode> findMatchSupportedByParents(
      EmailMatching resultMatching,
      Multimap<IDagPathMergerNode, IDagPathMergerNode> possibleMatches,
      IDagPathMergerNode currentPathNode, IDagPathMergerNode dagGraphNode) {

    // This method uses an heuristic, where for a given match, we try to find a match which have
    // the same parents. This is done in order to minimize errors (as two messages which have the
    // same subtree are most likely to be the same messages).
    // The algorithm works as follows: Gather all matches between currentPathNode and dagGraphNode's
    // parents, and find matches between these nodes and currentPathNode and dagGraphNode
    // respectively.
    // Using this method, we find matches which are likely to match, which were considered to be
    // historic matches.

    List<Pair<IDagPathMergerNode, IDagPathMergerNode>> matchingParents =
        findMatchingParents(resultMatching, possibleMatches, currentPathNode, dagGraphNode);

    // if we found no potential matching parents, then there is no "parents heuristic"
    // support for this match, so we can't try to replace it
    if (ListUtil.isEmpty(matchingParents)) {
      return null;
    }

    // iterate over matching parents, and check if they have matching parents as well
    for (Pair<IDagPathMergerNode, IDagPathMergerNode> specificParentsMatching : matchingParents) {
      // The first pair, in findMatchingParents order, whose nodes are both unmatched and which has
      // its own supporting predecessor pair wins; later pairs are not examined.
      boolean isPairUnmatched =
          isPairUnmatched(resultMatching, specificParentsMatching);
      // check if the parents have no matching in the result matching yet
      // because if one of them has, then new match has conflict (will be checked later)
      if (!isPairUnmatched) {
        continue;
      }

      // find grandparents matching and check for any matches
      List<Pair<IDagPathMergerNode, IDagPathMergerNode>> matchingGrandParents =
          findMatchingParents(resultMatching, possibleMatches, specificParentsMatching.first,
              specificParentsMatching.second);

      // if found matching grand parents, then we have a new match
      if (!ListUtil.isEmpty(matchingGrandParents)) {
        return specificParentsMatching;
      }
    }

    return null;
  }

  /**
   * Check if a pair of nodes are not matched in a given matching
   * @param resultMatching the matching to check 
   * @param matchingPair the matching pair of nodes
   * @return true iff the pair is not matched in the given matching
   */
  private boolean isPairUnmatched(EmailMatching resultMatching,
      Pair<IDagPathMergerNode, IDagPathMergerNode> matchingPair) {
    if (resultMatching.hasMatchingForNode(matchingPair.first)) {
      return false;
    }

    return !resultMatching.hasMatchingForNode(matchingPair.second);
  }

  /**
   * Helper method for finding pairs of matching nodes such that one member belongs to the
   * predecessors of path node and the other to predecessors of the dag node.
   * 
   * @param resultMatching the email matching which determines whether a parents of the current
   *        path/dag nodes can be matched (and if so, to which parent)
   * @param possibleMatches helper structure which contains possible matchings between parents of
   *        path and dag nodes. This object is merely a safety net
   * @param currentPathNode the current path node which is being matched
   * @param dagGraphNode the current dag node which is being matched
   * @return the matching node pairs, in the order of the matching parents of each of the given
   *         nodes
   */
  private List<Pair<IDagPathMergerNode, IDagPathMergerNode>> findMatchingParents(
      EmailMatching resultMatching,
      Multimap<IDagPathMergerNode, IDagPathMergerNode> possibleMatches,
      IDagPathMergerNode currentPathNode, IDagPathMergerNode dagGraphNode) {
    List<Pair<IDagPathMergerNode, IDagPathMergerNode>> tempMatchingParents =
        new ArrayList<Pair<IDagPathMergerNode, IDagPathMergerNode>>();

    // get the parents of the path node
    List<IDagPathMergerNode> pathNodeChildren = currentPathNode.getPredecessors();

    // get the parents of the dag node
    List<IDagPathMergerNode> dagNodeChildren = dagGraphNode.getPredecessors();

    // Returns null, not an empty list, when either node has no predecessors; both callers pass the
    // result to ListUtil.isEmpty.
    if (ListUtil.isEmpty(pathNodeChildren)) {
      return null;
    }

    if (ListUtil.isEmpty(dagNodeChildren)) {
      return null;
    }

    // for each parent of the path node, check if a matching of that node exists
    // and it's also a parent of the dag node
    for (IDagPathMergerNode childInPath : pathNodeChildren) {
      Collection<IDagPathMergerNode> possibleMatchesForPathChild = null;

      if (possibleMatches.containsKey(childInPath)) {
        possibleMatchesForPathChild = possibleMatches.get(childInPath);
      }

      if (resultMatching.hasMatchingForNode(childInPath)) {
        AtomicMessageDiff matchingForChildInPath =
            resultMatching.getMatchingForNode(childInPath);

        IDagPathMergerNode matchingNode = childInPath.getMatchingNode(matchingForChildInPath);
        if (possibleMatchesForPathChild == null) {
          // Collections.singleton is immutable. It is only built when possibleMatches has no entry
          // for childInPath, so the add in the other branch never reaches it.
          possibleMatchesForPathChild = Collections.singleton(matchingNode);
        }
        else {
          // possibleMatchesForPathChild is the live view returned by ArrayListMultimap.get, so
          // this add also stores the committed match in possibleMatches under childInPath. The
          // multimap keeps duplicates, so it can sit beside an equal value already there.
          possibleMatchesForPathChild.add(matchingNode);
        }
      }

      // we found no possible matches for the current childInPath (neither as a historic match nor
      // as a certain match), so can't find matching parents
      if ((possibleMatchesForPathChild == null) || (ListUtil.isEmpty(possibleMatchesForPathChild))) {
        continue;
      }

      // no intersection between possibleMatchesForPathChild and dagNodeChildren means we can't find
      // matching parents
      if (Collections.disjoint(possibleMatchesForPathChild, dagNodeChildren)) {
        continue;
      }

      // find any possible children of the dag that can match childInPath
      for (IDagPathMergerNode childInDag : possibleMatchesForPathChild) {

        if (!dagNodeChildren.contains(childInDag)) {
          continue;
        }

        // check for hierarchy conlflicts between the current children - if they exist, then continue
        if (hierarchyChecker.checkForHierarchyConflict(resultMatching, childInPath, childInDag, null)) {
          logger.trace(
              "Found hierarchy conflict when checking parents of low priority match");
          continue;
        }

        // we found a matching parent
        tempMatchingParents.add(new Pair<IDagPathMergerNode, IDagPathMergerNode>(childInPath,
            childInDag));

      }

    }

    // list with possible parent matches found
    return tempMatchingParents;
  }

  /**
   * Removes from the possible matches all possible matches which are inconsistent with the current
   * matching made.
   * 
   * @param possibleMatches the possible matches structure
   * @param currentPathNode the current path node whose match was certainly found
   * @param dagGraphNode the current dag node which is a certain match of the current path node
   */
  private void removeInconsistentPossibleMatches(
      Multimap<IDagPathMergerNode, IDagPathMergerNode> possibleMatches,
      IDagPathMergerNode currentPathNode, IDagPathMergerNode dagGraphNode) {

    if (possibleMatches.isEmpty()) {
      // nothing to do here
      return;
    }

    // collect path nodes and pairs that are inconsistent with the current match
    Set<IDagPathMergerNode> pathNodesToRemove = new HashSet<IDagPathMergerNode>();
    Set<Pair<IDagPathMergerNode, IDagPathMergerNode>> pathNodesPairsToRemove =
        new HashSet<Pair<IDagPathMergerNode, IDagPathMergerNode>>();
    for (IDagPathMergerNode pathNode : possibleMatches.keySet()) {

      // if the path node is not an ancestor of the current path node - then remove all its
      // possible matches
      if (currentPathNode.equals(pathNode)
          || !DagPathMergerGraphUtils.checkIfAncestor(currentPathNode, pathNode)) {
        pathNodesToRemove.add(pathNode);
        continue;
      }

      Collection<IDagPathMergerNode> matches = possibleMatches.get(pathNode);
      for (IDagPathMergerNode match : matches) {

        // if the possible match is not an ancestor of the current dag node, then remove this match
        if (dagGraphNode.equals(match)
            || !DagPathMergerGraphUtils.checkIfAncestor(dagGraphNode, match)) {
          pathNodesPairsToRemove.add(new Pair<IDagPathMergerNode, IDagPathMergerNode>(pathNode,
              match));
        }
      }
    }

    // remove collected possible matches
    if (!ListUtil.isEmpty(pathNodesToRemove)) {
      for (IDagPathMergerNode node : pathNodesToRemove) {
        possibleMatches.removeAll(node);
      }
    }

    if (!ListUtil.isEmpty(pathNodesPairsToRemove)) {
      for (Pair<IDagPathMergerNode, IDagPathMergerNode> pair : pathNodesPairsToRemove) {
        // remove(key, value) drops one occurrence of the pair; the rest of the key's candidates
        // stay.
        possibleMatches.remove(pair.first, pair.second);
      }
    }
  }

  /**
   * Find the best path for the remaining nodes, starting from the given certainly handled node
   * (ancestor of the given remaining nodes).
   * 
   * @param resultMatching the matching for nodes which appear above the current scanned area of the
   *        graph
   * @param pathNodes the list of remaining path nodes
   * @param possibleMatches multimap of uncertain matches, used to quickly get matching nodes
   *        per uncertain matching nodes
   * @param certainNode the node which is certainly matched with certainNodeMatch
   * @param certainNodeMatch the node of the dag graph which is a certain match of certainNode
   * @return the list of matching pairs of path nodes and dag graph nodes found for the remaining
   *         path nodes
   */
  public List<Pair<IDagPathMergerNode, IDagPathMergerNode>> findBestPathForRemainingNodes(
      EmailMatching resultMatching, List<IDagPathMergerNode> pathNodes,
      Multimap<IDagPathMergerNode, IDagPathMergerNode> possibleMatches,
      IDagPathMergerNode certainNode, IDagPathMergerNode certainNodeMatch) {

    // if no remaining nodes, then there is no best path
    if (ListUtil.isEmpty(pathNodes)) {
      return Collections.emptyList();
    }

    // if there is only one unresolved node in the remaining nodes, then
    // we should find it a match (unless all it's matches raise hierarchy conflicts...)
    if (pathNodes.size() == 1) {
      IDagPathMergerNode node = pathNodes.get(0);
      if (!possibleMatches.containsKey(node)) {
        // no possible matches for the remaining node
        return Collections.emptyList();
      }
      Collection<IDagPathMergerNode> matches = possibleMatches.get(node);
      // With a single remaining node, the first candidate in insertion order without a hierarchy
      // conflict is taken. Unlike the multi-node search, it is not compared again and not checked
      // against certainNodeMatch.
      for (IDagPathMergerNode matchedNode : matches) {
        if (hierarchyChecker.checkForHierarchyConflict(resultMatching, node, matchedNode, null)) {
          logger
              .debug("Found hierarchy conflict when finding best path for remaining matches");
          continue;
        }
        LogMF
            .trace(logger,
                "Adding uncertain match to path, on remaining matches (only 1 match remaining): {0}, {1}",
                node.getMessageId(), matchedNode.getMessageId());
        return Collections.singletonList(new Pair<IDagPathMergerNode, IDagPathMergerNode>(
            node, matchedNode));
      }

      return Collections.emptyList();
    }

    // matches (in both directions) verified on the path currently being built
    Multimap<IDagPathMergerNode, IDagPathMergerNode> nodesToCheckOnPath =
        ArrayListMultimap.create();

    // certainNodeMatch serves both as the root match and as the first ancestor bound. The root
    // pair is compared again inside and, if it can still be matched, becomes the last element of
    // the result.
    return findBestPathInSubtree(resultMatching,
            new Pair<IDagPathMergerNode, IDagPathMergerNode>(certainNode, certainNodeMatch),
            certainNodeMatch, nodesToCheckOnPath, possibleMatches);
  }

  private void addBestPath(EmailMatching resultMatching,
      List<Pair<IDagPathMergerNode, IDagPathMergerNode>> path) {
    // after finding the best path, we need to add the uncertain matches in this path into
    // resultMatching
    for (Pair<IDagPathMergerNode, IDagPathMergerNode> nodeInBestPath : path) {

      // only add nodes with actual matching - not ones matched with null
      if (nodeInBestPath.second != null) {
        LogMF.trace(logger, "Adding uncertain match to path, on remaining matches: {0}, {1}",
            nodeInBestPath.first.getMessageId(), nodeInBestPath.second.getMessageId());
        // The checker sees the matches added earlier in this same loop, so each pair is checked
        // against the path added so far as well as the earlier matching.
        if (hierarchyChecker.checkForHierarchyConflict(resultMatching, nodeInBestPath.first,
            nodeInBestPath.second, null)) {
          // this should not happen since hierarchy conflicts are checked when computing the best
          // path
          logger
              .error("Found hierarchy conflict in best path found for remaining messages - this shouldn't happen");
          LogMF.warn(
              logger,
              "Hierarchy conflict encountered in best path found. Current matching: {0}. \nPath: {1}. \nNode causing conflict: {2}",
              resultMatching.getCompleteMatchingString(), path, nodeInBestPath);
          continue;
        }
        addMatchToEmailMatching(resultMatching, nodeInBestPath.first, nodeInBestPath.second);
      }
    }
  }

  /**
   * Helper function to findBestPathForRemainingNodes(..). Finds the longest path of matches in
   * the subtree starting with rootNode, by recursively choosing, for each parent, the path with
   * the most matches.
   * 
   * @param resultMatching what was matched before (upper nodes)
   * @param rootNode the current node and its selected match (may be null)
   * @param subTreeRootNodeMatch the last match made in the subtree
   * @param nodesToCheckOnPath matches (in both directions) verified on the current path
   * @param possibleMatches the possible matches of path nodes
   * @return the best path found in the subtree, with rootNode added at its end if it can be
   *         matched
   */
  private List<Pair<IDagPathMergerNode, IDagPathMergerNode>> findBestPathInSubtree(
      EmailMatching resultMatching, Pair<IDagPathMergerNode, IDagPathMergerNode> rootNode,
      IDagPathMergerNode subTreeRootNodeMatch,
      Multimap<IDagPathMergerNode, IDagPathMergerNode> nodesToCheckOnPath,
      Multimap<IDagPathMergerNode, IDagPathMergerNode> possibleMatches) {

    // first see if we can match current node - if we can then add it to temp matching nodes list
    boolean currentMessageAMatch = false;
    if (rootNode.second != null) {
      LogMF.trace(logger, "When finding best path, starting root node matching between {0} and {1}.",
          rootNode.first, rootNode.second);
      currentMessageAMatch = canNodesBeMatched(resultMatching, rootNode.first, rootNode.second, nodesToCheckOnPath);

      if (currentMessageAMatch) {
        // The pair is recorded in both directions for the hierarchy checker while its subtree is
        // explored, and it is taken out again below. nodesToCheckOnPath therefore only holds pairs
        // on the current recursion chain.
        nodesToCheckOnPath.put(rootNode.first, rootNode.second);
        nodesToCheckOnPath.put(rootNode.second, rootNode.first);
      }
      logger.trace("When finding best path, finished root node matching.");
    }

    List<Pair<IDagPathMergerNode, IDagPathMergerNode>> matchList = null;

    // Every successor branch is explored recursively with no memoization. The work grows with the
    // number of distinct successor paths above certainNode, not with the number of nodes.
    if (!ListUtil.isEmpty(rootNode.first.getSuccessors())) {
      // find the best parent to choose
      for (IDagPathMergerNode parent : rootNode.first.getSuccessors()) {

        IDagPathMergerNode selectedMatch =
            selectMatchForParent(resultMatching, rootNode, parent, subTreeRootNodeMatch,
                possibleMatches, nodesToCheckOnPath);
        // Each successor starts from the same ancestor bound, so siblings do not affect each
        // other.
        IDagPathMergerNode parentSubTreeRootNodeMatch = subTreeRootNodeMatch;
        if (selectedMatch != null) {
          // the selected match becomes the last match in the subtree
          parentSubTreeRootNodeMatch = selectedMatch;
        }

        List<Pair<IDagPathMergerNode, IDagPathMergerNode>> bestPathForParent =
            findBestPathInSubtree(resultMatching,
                new Pair<IDagPathMergerNode, IDagPathMergerNode>(parent, selectedMatch),
                parentSubTreeRootNodeMatch, nodesToCheckOnPath, possibleMatches);

        // Ties keep the earlier successor: if the first branch yields 3 pairs and the second also
        // yields 3, the first branch's list stays.
        if ((matchList != null) && (matchList.size() >= bestPathForParent.size())) {
          // the path found for the current parent is not the best for the sub tree
          continue;
        }

        matchList = bestPathForParent;
      }
    }

    if (matchList == null) {
      // no path was found for any of the parents
      matchList = new ArrayList<Pair<IDagPathMergerNode, IDagPathMergerNode>>();
    }

    if (currentMessageAMatch) {
      // found a match for our message. Lets add ourselves to the best list.
      nodesToCheckOnPath.remove(rootNode.first, rootNode.second);
      nodesToCheckOnPath.remove(rootNode.second, rootNode.first);
      // The list is built bottom-up: the topmost matched successor comes first and this root pair
      // is appended last. A root without a match adds nothing, but its successors' pairs are still
      // kept.
      matchList.add(rootNode);
    }

    return matchList;
  }

  /**
   * Check if two nodes can be successfully matched
   * @param resultMatching the matching up to now
   * @param node node to match with matchingNode
   * @param matchingNode match for node
   * @param nodesToCheckOnPath a multimap conatining pairs of nodes for which their match has been checked 
   * and validated
   * @return true iff the nodes are the same and matching them raises no hierarchy conflict
   */
  private boolean canNodesBeMatched(EmailMatching resultMatching, IDagPathMergerNode node, IDagPathMergerNode matchingNode,
      Multimap<IDagPathMergerNode, IDagPathMergerNode> nodesToCheckOnPath) {
    boolean nodeCanBeAdded = false;
    // Both a fresh comparison and the conflict check must pass. The conflict check also sees the
    // pairs in nodesToCheckOnPath for the current recursion chain.
    AtomicMessageDiff diffResult = nodesComparer.compareNodes(node, matchingNode);
    if (diffResult.areTheSame()) {
      // if the 2 are the same, then check if we can add them (check for hierarchy conflicts)
      if (!hierarchyChecker.checkForHierarchyConflict(resultMatching, node, matchingNode, nodesToCheckOnPath)) {
        nodeCanBeAdded = true;
      }
    }
    return nodeCanBeAdded;
  }

  /**
   * Chooses a dag match for parent from its possible matches. A candidate must pass the ancestor
   * check against lastMatchingInSubtree and pass canNodesBeMatched. The first candidate that is a
   * successor of the root's match, or that has consecutive matches, is returned at once. Otherwise
   * the most descendant accepted candidate is returned, or null if none passes.
   */
  private IDagPathMergerNode selectMatchForParent(EmailMatching resultMatching,
      Pair<IDagPathMergerNode, IDagPathMergerNode> rootNode, IDagPathMergerNode parent,
      IDagPathMergerNode lastMatchingInSubtree,
      Multimap<IDagPathMergerNode, IDagPathMergerNode> possibleMatches,
      Multimap<IDagPathMergerNode, IDagPathMergerNode> nodesToCheckOnPath) {

    Collection<IDagPathMergerNode> matches = possibleMatches.get(parent);
    if (ListUtil.isEmpty(matches)) {
      // no possible matches, nothing to do here
      return null;
    }

    List<IDagPathMergerNode> rootNodeMatchParents = null;
    // With no root match, only hasConsecutiveMatches can end the search early.
    if (rootNode.second != null) {
      rootNodeMatchParents = rootNode.second.getSuccessors();
    }
    IDagPathMergerNode possibleMatch = null;

    // if multiple matches - prefer one that is consecutive with the previous matches,
    // otherwise select the one that is most descendant
    for (IDagPathMergerNode parentMatchingNode : matches) {

      // skip matches that fail the ancestor check against the last match in the subtree
      if (!DagPathMergerGraphUtils.checkIfAncestor(lastMatchingInSubtree, parentMatchingNode)) {
        continue;
      }

      // skip matches that can't be matched with the parent
      if (!canNodesBeMatched(resultMatching, parent, parentMatchingNode, nodesToCheckOnPath)) {
        continue;
      }

      if (possibleMatch == null) {
        // save the first match we find
        possibleMatch = parentMatchingNode;
      } else {
        // if the new possible match is more of a descendant than the current chosen possible
        // match, then choose it instead
        if (DagPathMergerGraphUtils.checkIfAncestor(parentMatchingNode, possibleMatch)) {
          possibleMatch = parentMatchingNode;
        }
      }

      // return the first node that can be matched with parent and is a "consecutive" match with
      // previous matches in the subtree
      if (rootNodeMatchParents != null && rootNodeMatchParents.contains(parentMatchingNode)) {
        LogMF
            .trace(
                logger,
                "Found a consequtive match for parent {0}. Match is {1}. previous matching is {2}. Using this match",
                parent, parentMatchingNode, rootNode);
        return parentMatchingNode;

      }
      if (hasConsecutiveMatches(parent, parentMatchingNode, possibleMatches)) {
        LogMF
            .trace(
                logger,
                "Found a match for parent {0} that has consequtive matches. Match is {1}. previous matching is {2}. Using this match",
                parent, parentMatchingNode, rootNode);
        return parentMatchingNode;
      }
    }

    // didnt find any match that fits, return the best fitting one we found
    LogMF.trace(logger, "Not found an informative match for parent {0}. Chosen match is {1}.",
        parent, possibleMatch);
    return possibleMatch;
  }

  /**
   * Checks whether node's parents can be matched with current match's parents.
   * 
   * @param node the node whose match is being considered, to be from "historic matches".
   * @param matchingNode the possible match of node
   * @param possibleMatches the possible matches of path nodes
   * @return true iff a parent of node is also a parent of matchingNode, or has a possible match
   *         among the parents of matchingNode
   */
  private boolean hasConsecutiveMatches(IDagPathMergerNode node, IDagPathMergerNode matchingNode,
      Multimap<IDagPathMergerNode, IDagPathMergerNode> possibleMatches) {
    if ((node == null) || (matchingNode == null)) {
      return false;
    }

    // For example, node N has successor S and candidate M has successors {S2, S3}. The result is
    // true if S is S2 or S3, or if possibleMatches lists S2 or S3 for S.
    List<IDagPathMergerNode> parentsOfOriginalNode = node.getSuccessors();
    if (parentsOfOriginalNode.isEmpty()) {
      // won't be able to find a parent
      return false;
    }

    List<IDagPathMergerNode> parentsOfMatchingNode = matchingNode.getSuccessors();
    if (ListUtil.isEmpty(parentsOfMatchingNode)) {
      // won't be able to find a common ancestor for 2 if they don't have ancestors
      return false;
    }

    // find a parent of the original node that matches any parents of matching node
    for (IDagPathMergerNode parentOfOriginal : parentsOfOriginalNode) {
      // if we found a parent that is also a parent of the matching node - then return
      if (parentsOfMatchingNode.contains(parentOfOriginal)) {
        return true;
      }

      // check if any of the possible matches of this parent are in the matching node's parents
      Collection<IDagPathMergerNode> matchesForParentOfOriginal =
          possibleMatches.get(parentOfOriginal);

      if (ListUtil.isEmpty(matchesForParentOfOriginal)) {
        continue;
      }

      if (!Collections.disjoint(parentsOfMatchingNode, matchesForParentOfOriginal)) {
        // found a node in the possible matches of 'parentOfOriginal' that is also
        // a parent of the matching node - so there is at least one consequtive match
        return true;
      }
    }

    return false;
  }

  /**
   * Merges the uncertain matches between pathStart to the pathMergeEnd into the result matching.
   * 
   * @param resultMatching the matching of the larger set of the subtree
   * @param possibleMatches helper structure containing all uncertain matches in the subtree. This
   *        method WILL mutate this structure: the possible matches of every handled node will
   *        be removed from this structure
   * @param pathStart the lowest node in the path so far
   * @param pathMergeEnd the current node which is a certain match and it's the highest on the path
   *        scanned in this iteration
   */
  private void mergeUncertainMatches(EmailMatching resultMatching,
      Multimap<IDagPathMergerNode, IDagPathMergerNode> possibleMatches,
      IDagPathMergerNode pathStart, IDagPathMergerNode pathMergeEnd) {
    LogMF.debug(logger, "Handling certain match at node :{0}", pathMergeEnd);

    // iterate over nodes in the path from the current path start
    // to the current Ancestor (exclusive)
    IDagPathMergerNode currentNode = DagPathMergerGraphUtils.getParentNodeInPath(pathStart);
    // The walk compares by reference, so it ends only on the very pathMergeEnd object or when
    // getParentNodeInPath returns null. pathMergeEnd itself is never handled here.
    while ((currentNode != pathMergeEnd) && (currentNode != null)) {

      // skip nodes that already have a matching
      if (resultMatching.hasMatchingForNode(currentNode)) {
        currentNode = DagPathMergerGraphUtils.getParentNodeInPath(currentNode);
        continue;
      }

      // check if node has any possible matches
      if (!possibleMatches.containsKey(currentNode)) {
        // no possible matches to this node... can pop it from the next level up
        currentNode = DagPathMergerGraphUtils.getParentNodeInPath(currentNode);
        continue;
      }

      // node has possible, uncertain matches
      Collection<IDagPathMergerNode> currentMatchingNodeCollection =
          possibleMatches.get(currentNode);

      // go over collection of possible ancestors - if we find a an ancestor within the limits of
      // pathStart & currentNode we add it to the given EmailMatching object (resultMatching).
      LogMF.trace(logger, "Handling uncertain matches for node {0}. Number of such matches to check: {1}.",
          currentNode, currentMatchingNodeCollection.size());
      // At most one match is added per node: the first candidate, in insertion order, that has no
      // hierarchy conflict and lies between pathStart and pathMergeEnd.
      for (IDagPathMergerNode specificMatchToCheck : currentMatchingNodeCollection) {
        logger.debug("Handling specific match:" + specificMatchToCheck);
        if (hierarchyChecker.checkForHierarchyConflict(resultMatching, currentNode,
            specificMatchToCheck, null)) {
          logger.trace("Found hierarchy conflict when merging paths");
          continue;
        }

        // check if the possible match lies between the path start and the merge end
        if (DagPathMergerGraphUtils.checkIfBetweenNodes(resultMatching, pathStart, pathMergeEnd,
            currentNode, specificMatchToCheck)) {
          LogMF.debug(logger,"Adding uncertain match to path. Match nodes: {0}, {1}",
              currentNode.getMessageId(), specificMatchToCheck.getMessageId());
          addMatchToEmailMatching(resultMatching, currentNode, specificMatchToCheck);
          // in the next iteration, handle the new close ancestor as the lowest ancestor
          pathStart = currentNode;

          // there should be only one matching node to a path
          break;
        }
      }

      // remove all possible matches of this specific node
      possibleMatches.removeAll(currentNode);

      // The node's candidates were removed just above even when none was added, so the
      // remaining-nodes search will not retry them. Nodes skipped earlier keep their entries.
      currentNode = DagPathMergerGraphUtils.getParentNodeInPath(currentNode);

    }

  }

  /**
   * Adds a pair of matching nodes to a given EmailMatching
   * @param dagPath the email matching to add to
   * @param firstNode the first node of the matching pair
   * @param secondNode the second node of the matching pair
   */
  private void addMatchToEmailMatching(EmailMatching dagPath, IDagPathMergerNode firstNode, IDagPathMergerNode secondNode) {
    LogMF.trace(logger, "Performing comparison for adding match node to email matching: {0}, {1}", firstNode, secondNode);
    // The pair is compared again rather than trusting the caller, and added only if the comparer
    // says they are the same. A mismatch or a null result is only logged, and the caller is not
    // told.
    AtomicMessageDiff match = nodesComparer.compareNodes(firstNode, secondNode);
    LogMF.trace(logger, "Adding the following match [{0}] to the email matching [{1}].", match, dagPath);
    if ((match != null) && (match.areTheSame())) {
      dagPath.addMatchToEmailMatching(match);
      
    }
    else {
      LogMF.warn(logger, "Trying to add a mismatch to email matching for email {0}. nodes : {1}, {2}. " +
      		"Match: {3}", dagPath.getEmailId(), firstNode, secondNode, match);
    }
  }

  public DagPathMergerHierarchyChecker getDagPathHierarchyChecker() {
    return this.hierarchyChecker;
  }

  public void setDagPathHierarchyChecker(DagPathMergerHierarchyChecker dagPathHierarchyChecker) {
    this.hierarchyChecker = dagPathHierarchyChecker;
  }

  @Override
  public void clearCache() {
    // hierarchyChecker must be set through setDagPathHierarchyChecker before any search, because
    // it is dereferenced here and in every check without a null test.
    hierarchyChecker.clearCache();

  }

  @Override
  public boolean checkIfCanAddMatch(EmailMatching path, IDagPathMergerNode firstNode,
      IDagPathMergerNode secondNode) {
    
    // True when the hierarchy checker finds no conflict. No path-local pairs are passed, so only
    // the given matching is considered.
    return !hierarchyChecker.checkForHierarchyConflict(path, firstNode, secondNode, null);
  }

}
