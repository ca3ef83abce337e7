/*
 * Wraps one atomic message as a graph node that walks the hierarchy upward: successors are the
 * message's parents and predecessors its children, the reverse of GetChildrenNode. Each call wraps
 * the related messages in new GetParentsNode objects, so lookups rely on equals, which matches any
 * IDagPathMergerNode whose message has the same id. getMatchingNode maps a message to its
 * counterpart in a diff and keeps the upward direction. This is also the node type
 * GetNextInEmailNode hands out for matches.
 */
package com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders;

import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.utils.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

// Node whose successors are the parents of its message.
public class GetParentsNode implements IDagPathMergerNode {

    private static final Logger logger = Logger.getLogger(GetParentsNode.class);

    /**
     * May be null; getMessageId, equals and hashCode allow it, while getSuccessors and
     * getPredecessors dereference it.
     */
    private final IAtomicMessage _currentMessage;

    public GetParentsNode(IAtomicMessage pathMessage) {
        _currentMessage = pathMessage;
    }

    @Override
    public IAtomicMessage getMessage() {
        return _currentMessage;
    }

    @Override
    public List<IDagPathMergerNode> getSuccessors() {
        // Parents become successors in list order. When ListUtil.isEmpty reports no parents, an
        // immutable empty list is returned.
        List<IAtomicMessage> parents = _currentMessage.getParents();
        if (ListUtil.isEmpty(parents)) {
            return Collections.emptyList();
        } else {
            List<IDagPathMergerNode> parentNodes = new ArrayList<IDagPathMergerNode>();
            for (IAtomicMessage parent : parents) {
                parentNodes.add(new GetParentsNode(parent));
            }
            return parentNodes;
        }
    }

    @Override
    public List<IDagPathMergerNode> getPredecessors() {
        List<IAtomicMessage> children = _currentMessage.getChildren();
        if (ListUtil.isEmpty(children)) {
            return Collections.emptyList();
        } else {
            List<IDagPathMergerNode> childrenNodes = new ArrayList<IDagPathMergerNode>();
            for (IAtomicMessage child : children) {
                childrenNodes.add(new GetParentsNode(child));
            }
            return childrenNodes;
        }
    }

    @Override
    public IDagPathMergerNode getMatchingNode(AtomicMessageDiff matchingForNode) {
        // Reference comparison: the original side maps to the duplicate and the duplicate side to
        // the original, as a new GetParentsNode. A message on neither side gives null, and the
        // diff must be non-null.
        if (matchingForNode.getOriginalMessage() == _currentMessage) {
            return new GetParentsNode(matchingForNode.getDuplicateMessage());
        } else if (matchingForNode.getDuplicateMessage() == _currentMessage) {
            return new GetParentsNode(matchingForNode.getOriginalMessage());
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "GetParentsNode [_currentMessage=" + _currentMessage + "]";
    }

    //////////////////////////Methods implementations from Object/////////////////////////////////////
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_currentMessage == null) ? 0 : _currentMessage.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;

        if (!(obj instanceof IDagPathMergerNode))
            return false;
        IDagPathMergerNode other = (IDagPathMergerNode) obj;
        // Two null messages count as equal; a null on only one side does not.
        if (this.getMessage() == null) {
            if (other.getMessage() != null)
                return false;
        } else if (other.getMessage() == null)
            return false;
        else if (this.getMessage().getId() != other.getMessage().getId())
            return false;
        return true;
    }

    @Override
    public Integer getMessageId() {
        IAtomicMessage message = getMessage();
        if (message == null) {
            return null;
        }
        return message.getId();
    }
}
