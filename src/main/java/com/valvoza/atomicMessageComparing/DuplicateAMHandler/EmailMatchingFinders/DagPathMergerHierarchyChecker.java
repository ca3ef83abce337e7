/*
 * Decides whether matching two dag path merger nodes would clash with an existing email matching
 * plus a set of pending matches, and memoizes each answer. A call first looks the combination up
 * in a map; on a miss it runs the detection, times it, and stores the answer under both node
 * orders. The detection rejects nodes already matched elsewhere or pending with other partners,
 * and otherwise delegates to a graph cycle check. Cache contents and hit and miss counters are
 * shared instance state, reported and reset together by clearCache.
 */
package com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatching;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.GraphUtils.DagPathMergerGraphUtils;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Utility class for checking for hierarchy conflicts. It also includes the cache part for the actual detection. 
 *
 */
public class DagPathMergerHierarchyChecker {

    static final Logger logger = Logger
            .getLogger(DagPathMergerHierarchyChecker.class);
    private static final Logger performanceLogger = Logger.getLogger("performance." + logger.getName());

    /**
     * Must be set through setCurrentTransactionManager before any call that misses the cache,
     * because each detection calls it first.
     */
    private CurrentTransactionManager transactionManager;
    
    /**
     * Keys are the checked combinations themselves (see computeCacheKey), not hash values of them.
     * Entries stay until clearCache is called.
     */
    private final Map<List<Object>, Boolean> resultCache = new HashMap<List<Object>, Boolean>();
    /**
     * Counts since the last clearCache, reported there and then reset to zero.
     */
    private int cacheHits = 0; 
    private int cacheMisses = 0;

	/**
	 * Checks for hierarchy conflicts for two matching nodes based on a given dag path merging and an additional list of approved potential matchings.
	 * Results are cached per combination of matching, nodes and matches to verify.
	 */
	public boolean checkForHierarchyConflict(EmailMatching resultMatching, final IDagPathMergerNode firstNode, final IDagPathMergerNode matchingNode, final Multimap<IDagPathMergerNode, IDagPathMergerNode> matchesToVerify)
	{
	    StateCounterUtil cacheCounter = StatisticsCollector.getStateCounterUtilByName(
	    		"CacheCounterForHierarchyConflictChecker");
	    // A null result means no entry exists for this exact combination; stored answers are never
	    // null.
	    Boolean res = getCachedResult(resultMatching, firstNode, matchingNode, matchesToVerify);
	    if (res != null){
	        if (logger.isTraceEnabled())
	            LogMF.trace(logger, "Cache hit for nodes {0}, {1}, {2}", firstNode, matchingNode);
	        cacheHits++;
            cacheCounter.addToValue("Cache hit", 1L);
	        return res;
	    }
	    cacheMisses++;
		if (logger.isTraceEnabled())
		    LogMF.trace(logger, "Cache miss for nodes {0}, {1}, {2}", firstNode, matchingNode);
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("DagPathMerger: Check for hierarchy conflict");
	    res = detectHierarchyConflict(resultMatching, firstNode, matchingNode, matchesToVerify);
        long time = perfUtil.stop();
        LogMF.trace(performanceLogger, "Checking for hierarchy conflicy took {0} milliseconds", time);
        // Checks slower than 1000 ms are logged as warnings; a null matchesToVerify is shown there
        // with a size of -1.
        if (time > 1000){
            LogMF.warn(logger, "WARNING: Checking for hierarchy conflicy took {0} milliseconds. Number of matches to verify: {1}.", Long.valueOf(time), Integer.valueOf(matchesToVerify == null ? -1 : matchesToVerify.size()));
            if(logger.isTraceEnabled()){
                LogMF.trace(logger, "Email matching that took very long to handle is: \n {0} \n Matches to verify are: \n{1}\n" ,
                        resultMatching == null ? "NULL" : resultMatching.getCompleteMatchingString(),
                        matchesToVerify == null ? "Null" : matchesToVerify );
            }
        }
        cacheCounter.addToValue("Cache miss", 1L);
        // Stored only after detection finishes, so a detection that throws leaves no cache entry.
        cacheResult(resultMatching, firstNode, matchingNode, matchesToVerify, res);
        return res;
	}
	
	private void cacheResult(EmailMatching resultMatching,
			final IDagPathMergerNode firstNode, final IDagPathMergerNode matchingNode,
			final Multimap<IDagPathMergerNode, IDagPathMergerNode> matchesToVerify, Boolean res) {
		resultCache.put(computeCacheKey(resultMatching, firstNode, matchingNode, matchesToVerify), res);
		// Stored again with the nodes swapped, so a later call for (matchingNode, firstNode) with
		// the same matching and pending matches is answered from the cache.
		resultCache.put(computeCacheKey(resultMatching, matchingNode, firstNode, matchesToVerify), res);
	}
	private Boolean getCachedResult(EmailMatching resultMatching,
			IDagPathMergerNode firstNode, IDagPathMergerNode matchingNode,
			final Multimap<IDagPathMergerNode, IDagPathMergerNode> matchesToVerify) {
		List<Object> cacheKey = computeCacheKey(resultMatching, firstNode,
				matchingNode, matchesToVerify);
		// containsKey separates a missing key from a stored value; get alone would return null for
		// both.
		if (resultCache.containsKey(cacheKey)){
		    return resultCache.get(cacheKey);
		}
		return null;
	}
	
	/**
	 * List equality compares element by element, and the copied map and multimap compare by
	 * content, so two calls with equal matchings, nodes and pending matches build equal keys.
	 * resultMatching must not be null here.
	 */
	private List<Object> computeCacheKey(EmailMatching resultMatching,
			IDagPathMergerNode firstNode, IDagPathMergerNode matchingNode,
			final Multimap<IDagPathMergerNode, IDagPathMergerNode> matchesToVerify) {
		// The matchings are all that the check reads of resultMatching. They and matchesToVerify
		// are copied, as both change between checks.
		return Arrays.<Object>asList(new HashMap<Integer, AtomicMessageDiff>(resultMatching.getMatchings()),
				firstNode, matchingNode,
				matchesToVerify == null ? null : ArrayListMultimap.create(matchesToVerify));
	}
	/**
	 * Checks for a hierarchy conflict for two matching nodes based on a given dag path merging and an additional list of approved potential matchings.
	 * Returns false if both nodes already share the same matching, true if either node is matched elsewhere,
	 * otherwise checks whether the matching would form a cycle in the graph.
	 */
	private boolean detectHierarchyConflict(EmailMatching resultMatching, final IDagPathMergerNode firstNode, final IDagPathMergerNode matchingNode, final Multimap<IDagPathMergerNode, IDagPathMergerNode> matchesToVerify)
	{
	    transactionManager.stopIfNeeded();
		Multimap<IDagPathMergerNode, IDagPathMergerNode> additionalMatchesToVerify = matchesToVerify;
		// A null argument is treated as an empty multimap, so the checks below and the cycle check
		// always get a non-null collection.
		if (additionalMatchesToVerify == null){
			additionalMatchesToVerify = ArrayListMultimap.create();
		}
		// For example, firstNode matched to group A and matchingNode unmatched returns true; both
		// matched to A returns false; A and B returns true.
		if (resultMatching.hasMatchingForNode(firstNode))
		{
			if (!resultMatching.hasMatchingForNode(matchingNode))
			{
			    if (logger.isTraceEnabled()){
			    	LogMF.trace(logger, "Found a different match for node {0}. Matching node requested is {1}. Matching found is {2}.", firstNode, matchingNode, resultMatching.getMatchingForNode(firstNode));
			    }
				return true;
			}
			// Both matchings are compared with equals, so two separately built but equal matchings
			// count as the same.
			if (resultMatching.getMatchingForNode(firstNode).equals(resultMatching.getMatchingForNode(matchingNode)))
			{
				return false;
			}
			if (logger.isTraceEnabled())
		    {
		    	LogMF.trace(logger, "Both nodes have matching, but the matching mismath First node:{0}. Matching node requested is {1}. Matching found is {2}.", firstNode, matchingNode, resultMatching.getMatchingForNode(firstNode));
		    }
			return true;
		}
			
		// Reached only when firstNode is unmatched, so any existing matching for matchingNode
		// means it is already taken.
		if (resultMatching.hasMatchingForNode(matchingNode))
		{
		    if (logger.isTraceEnabled()){
		    	LogMF.trace(logger, "Found a different match for matching node {0}. Matching node requested is {1}. Matching found is {2}.", matchingNode, firstNode, resultMatching.getMatchingForNode(matchingNode));
		    }
			return true;
		}
		
		// Any pending partner of firstNode other than matchingNode is a conflict; with pending
		// partners {matchingNode, X}, the loop returns true when it reaches X.
		if (additionalMatchesToVerify.containsKey(firstNode))
		{
			Collection<IDagPathMergerNode> matchesForNode = additionalMatchesToVerify.get(firstNode);
			for (IDagPathMergerNode matchForNode : matchesForNode) {
				if (!matchForNode.equals(matchingNode)){
					return true;
				}
			}
		}
		
		// The same rule applied from the other side: matchingNode may only be pending with
		// firstNode.
		if (additionalMatchesToVerify.containsKey(matchingNode))
		{
			Collection<IDagPathMergerNode> matchesForNode = additionalMatchesToVerify.get(matchingNode);
			for (IDagPathMergerNode matchForNode : matchesForNode) {
				if (!matchForNode.equals(firstNode)){
					return true;
				}
			}
		}
		
		// Reached only when neither node is matched and every pending partner is the other node;
		// the cycle check then gets the pending matches, never null.
		return DagPathMergerGraphUtils.checkForCycleInGraph(resultMatching, firstNode, matchingNode, additionalMatchesToVerify);
	}
    
    /**
     * Drops every cached answer and moves the hit and miss counts into the shared statistics
     * before resetting them.
     */
    public void clearCache(){
        resultCache.clear();
        if (performanceLogger.isTraceEnabled()){
            LogMF.trace(performanceLogger, "Cache summary of DagPathMergerHierarchyChecker. Cache hits: {0}. Cache misses: {1}.", Integer.valueOf(cacheHits), Integer.valueOf(cacheMisses));
        }
        StateCounterUtil cacheStatistics = StatisticsCollector.getStateCounterUtilByName("DagPathMergerHierarchyChecker: Cache statistics");
        // A clear with no lookups since the last one is counted separately and adds no hit or miss
        // values.
        if (cacheHits + cacheMisses != 0){
            cacheStatistics.addToValue("#Clear cache for non-empty cache", 1L);
            cacheStatistics.addToValue("Cache hits", cacheHits);
            cacheStatistics.addToValue("Cache misses", cacheMisses);
        }else{
            cacheStatistics.addToValue("#Clear cache for empty cache", 1L);
        }
        cacheHits = 0;
        cacheMisses = 0;
    }
	                
    public void setCurrentTransactionManager(CurrentTransactionManager currentTransactionManager) {
        this.transactionManager = currentTransactionManager;        
    }
	
}
