package com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders;

import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatching;

/**
 * Merges a path of nodes into a DAG, recording the chosen message pairs in the given
 * EmailMatching.
 */
public interface IDagPathMerger
{

    /**
     * Computes the best path, using the given matches.
     * @param currentMatching
     * @param firstNode
     * @param secondNode
     * @param matchesComparer
     * @param initialMessageDiff
     */
    void findBestPathByNodes(EmailMatching currentMatching, IDagPathMergerNode firstNode, IDagPathMergerNode secondNode, IDagPathMergerNodesComparer matchesComparer, AtomicMessageDiff initialMessageDiff);

    void clearCache();

    boolean checkIfCanAddMatch(final EmailMatching currentMatching, final IDagPathMergerNode currentPathNode, final IDagPathMergerNode dagPathNode);

}
