package com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders;

import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;

/**
 * Interface for implementing the node comparer for the DagPathMerger.
 * <br/>
 * The interface receives two nodes where the first node is a node that is 
 * part of the path that is merged, while the second node is a node of the 
 * subject email, that is, of the email that the path that is merged is compared to.
 */
public interface IDagPathMergerNodesComparer
{

    /**
     * 
     * @param node1 - should be a parent node on the path we are now trying to merge into one. 
     * @param node2 - should be a node on the email that we are attempting to merge into 
     */
    AtomicMessageDiff compareNodes(final IDagPathMergerNode node1, final IDagPathMergerNode node2);

}
