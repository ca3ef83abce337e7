/*
 * Wraps one atomic message as a graph node that walks the message hierarchy downward: successors
 * are the message's children and predecessors its parents, each wrapped in a fresh
 * GetChildrenNode. Because every call builds new node objects, set and list lookups on these nodes
 * depend on equals, which compares message ids rather than object identity. getMatchingNode
 * crosses from a message to its counterpart in a diff and keeps the same downward traversal.
 */
package com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders;

import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.utils.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A node of {@link IDagPathMerger} which traverses the hirearchy of atomic messages
 * via {@link IAtomicMessage#getChildren()}.
 * Also a the equals and hashcode functiosn are overriden.
 *
 */
public class GetChildrenNode implements IDagPathMergerNode {
    private static final Logger logger = Logger.getLogger(GetChildrenNode.class);

    /**
     * May be null; getMessageId and equals handle that, but getSuccessors and getPredecessors
     * dereference it.
     */
    private final IAtomicMessage _currentMessage;

    public GetChildrenNode(IAtomicMessage pathMessage) {
        _currentMessage = pathMessage;
    }

    @Override
    public IAtomicMessage getMessage() {
        return _currentMessage;
    }

    @Override
    public List<IDagPathMergerNode> getSuccessors() {
        // When ListUtil.isEmpty reports no children, an immutable empty list is returned;
        // otherwise a new list is built in the children's order.
        List<IAtomicMessage> children = _currentMessage.getChildren();
        if (ListUtil.isEmpty(children)) {
            return Collections.emptyList();
        } else {
            List<IDagPathMergerNode> childrenNodes = new ArrayList<IDagPathMergerNode>();
            for (IAtomicMessage child : children) {
                childrenNodes.add(new GetChildrenNode(child));
            }
            return childrenNodes;
        }
    }

    @Override
    public List<IDagPathMergerNode> getPredecessors() {
        List<IAtomicMessage> parents = _currentMessage.getParents();
        if (ListUtil.isEmpty(parents)) {
            return Collections.emptyList();
        } else {
            List<IDagPathMergerNode> parentNodes = new ArrayList<IDagPathMergerNode>();
            for (IAtomicMessage parent : parents) {
                parentNodes.add(new GetChildrenNode(parent));
            }
            return parentNodes;
        }
    }

    @Override
    public IDagPathMergerNode getMatchingNode(AtomicMessageDiff matchingForNode) {
        // Messages are compared by reference here, not by id. If this node's message is the diff's
        // original, the result wraps the duplicate, and the other way round; a message on neither
        // side gives null. The diff must be non-null.
        if (matchingForNode.getOriginalMessage() == _currentMessage) {
            return new GetChildrenNode(matchingForNode.getDuplicateMessage());
        } else if (matchingForNode.getDuplicateMessage() == _currentMessage) {
            return new GetChildrenNode(matchingForNode.getOriginalMessage());
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "GetChildrenNode [_currentMessage=" + _currentMessage + "]";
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

        // Any IDagPathMergerNode type is accepted, so a node of another implementation that wraps
        // a message with the same id compares equal to this one.
        if (!(obj instanceof IDagPathMergerNode))
            return false;
        IDagPathMergerNode other = (IDagPathMergerNode) obj;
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
