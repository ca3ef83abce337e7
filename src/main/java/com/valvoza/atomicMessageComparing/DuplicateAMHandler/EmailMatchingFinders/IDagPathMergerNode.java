package com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders;

import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.commons.dataModel.IAtomicMessage;

import java.util.List;

/**
 * Used for merging two paths in a DAG 
 *
 */
public interface IDagPathMergerNode
{
    

    /**
     * May be null when the node points at no message, as GetPrevInEmailNode does for an index
     * outside its list.
     */
    IAtomicMessage getMessage();
    
    /**
     * Null when there is no message. The graph utilities compare these ids rather than message
     * instances.
     */
    Integer getMessageId();

    /**
     * Get successors of this node
     * @return - list of successors. 
     */
    List<IDagPathMergerNode> getSuccessors();


    /**
     * Get the predecessors of this node.
     * @return - list of predecessors. 
     */
    List<IDagPathMergerNode> getPredecessors(); 

    /**
     * 
     * @param matchingForNode
     * @return the matching node
     */
    IDagPathMergerNode getMatchingNode(AtomicMessageDiff matchingForNode);
}
