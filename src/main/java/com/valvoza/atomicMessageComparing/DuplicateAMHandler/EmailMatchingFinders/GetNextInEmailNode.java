/*
 * Represents a position in an email's ordered message list, so the nodes form a single chain: the
 * successor is the next message in the list and the predecessor is the previous one. Nodes created
 * by stepping share the same list and differ only in index. getMatchingNode leaves this chain and
 * returns a GetParentsNode for the counterpart message, so traversal from a match continues up
 * that message's parents.
 */
package com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders;

import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.utils.DataModelUtil;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class GetNextInEmailNode implements IDagPathMergerNode{

    private static final Logger logger = Logger.getLogger(GetNextInEmailNode.class);

    private final int _index;
    private final List<IAtomicMessage> _messages;

    public GetNextInEmailNode(IAtomicMessage emailMessage, IEmail email) {
        super();
        _messages = email.getMessages();
        // The index is looked up by message id in the email's list; a negative result makes
        // getMessage return null.
        _index = DataModelUtil.indexOfById(email.getMessages(), emailMessage);
    }

    private GetNextInEmailNode(int currentIndex, List<IAtomicMessage> messages) {
        super();
        _index = currentIndex;
        _messages = messages;
    }

    @Override
    public IAtomicMessage getMessage() {
        if (_index < 0) {
            return null;
        }
        return _messages.get(_index);
    }

    @Override
    public List<IDagPathMergerNode> getSuccessors() {
        // For a list of three messages, index 1 yields a node at index 2 and index 2 yields none.
        // A negative index still steps to index 0 when the list is non-empty.
        if (_index >= _messages.size() - 1) {
            return Collections.emptyList();
        } else {
            return Collections.singletonList((IDagPathMergerNode) new GetNextInEmailNode(_index + 1, _messages));
        }
    }

    @Override
    public List<IDagPathMergerNode> getPredecessors() {
        // Index 0 has no predecessor, and a negative index returns none as well.
        if (_index <= 0) {
            return Collections.emptyList();
        } else {
            return Collections.singletonList((IDagPathMergerNode) new GetNextInEmailNode(_index - 1, _messages));
        }
    }

    @Override
    public IDagPathMergerNode getMatchingNode(AtomicMessageDiff matchingForNode) {
        if (matchingForNode == null) {
            return null;
        } else {
            // Compared by reference against the message at the current index. A null diff, or a
            // message on neither side, gives null.
            if (matchingForNode.getOriginalMessage() == getMessage()) {
                return new GetParentsNode(matchingForNode.getDuplicateMessage());
            } else if (matchingForNode.getDuplicateMessage() == getMessage()) {
                return new GetParentsNode(matchingForNode.getOriginalMessage());
            } else {
                return null;
            }
        }
    }

    @Override
    public String toString() {
        return "GetNextInEmailNode [_currentMessage=" + getMessage() + "]";
    }

    //////////////////////////Methods implementations from Object/////////////////////////////////////
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getMessage() == null) ? 0 : getMessage().hashCode());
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
        // Equality depends only on the message ids, not on the index or the list, so two positions
        // holding the same message are equal.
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
