package com.valvoza.atomicMessageComparing.DuplicateAMHandler.GraphUtils;

import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders.IDagPathMergerNode;

import java.util.Collection;

/**
 * Looks up the nodes linked to a given node, treating every directed edge as an undirected one.
 */
public interface ICorrespondingNodesMapper {
	/**
	 * 
	 * Note that if there is a directed edge A->B, then B--A is also an undirected edge.
	 * So if we're looking for corresponding nodes to B we should also see A returned from this function.
	 */
	Collection<? extends IDagPathMergerNode> getCorrespondingNodes(
			IDagPathMergerNode node);

}
