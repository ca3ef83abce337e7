/*
 * Exposes an EmailMatching as an ICorrespondingNodesMapper. The nodes corresponding to a node are
 * the ones on the other side of its recorded match. The cycle check in DagPathMergerGraphUtils
 * uses this through getEquivalentNodes, which adds these nodes to the node's equivalence group.
 */
package com.valvoza.atomicMessageComparing.DuplicateAMHandler.GraphUtils;

import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatching;
import com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders.IDagPathMergerNode;

import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

public class GetCorrespondingNodesEmailMatchingWrapper implements ICorrespondingNodesMapper
{
    private static final Logger                       logger                  = Logger.getLogger(GetCorrespondingNodesEmailMatchingWrapper.class);
    private final EmailMatching emailMatching;

    public GetCorrespondingNodesEmailMatchingWrapper(final EmailMatching emailMatching)
    {
        this.emailMatching = emailMatching;
    }


    /*
     * (non-Javadoc)
     * 
     * @see
     * com.valvoza.atomicMessageComparing.DuplicateAMHandler.GraphUtils.ICorrespondingNodesMapper#getCorrespondingNodes(com.valvoza
     * .atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders.IDagPathMergerNode)
     */
    @Override
    public Collection<? extends IDagPathMergerNode> getCorrespondingNodes(final IDagPathMergerNode node)
    {
        // A node has either no match or one match, so the result holds either no nodes or one
        // node. Returning an empty set lets callers add the result without checking for null.
        if (emailMatching.hasMatchingForNode(node)){
            final AtomicMessageDiff matchingForNode = emailMatching.getMatchingForNode(node);
            // The node decides which side of the diff is its counterpart; for example, a
            // GetPrevInEmailNode returns a GetChildrenNode for the other message.
            final IDagPathMergerNode matchingNode = node.getMatchingNode(matchingForNode);
            return Collections.singleton(matchingNode);
        }
        return Collections.emptySet();
    }

}
