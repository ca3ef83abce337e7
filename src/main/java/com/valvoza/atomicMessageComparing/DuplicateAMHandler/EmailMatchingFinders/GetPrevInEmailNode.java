/*
 * Represents one position in a single email's message list as a node in a path-merging graph. The
 * node holds the shared list and an index into it. Successors step to the next lower index and
 * predecessors to the next higher one, so following successors walks back toward the start of the
 * list. Each step creates a new node over the same list. When a diff involves this node's message,
 * getMatchingNode crosses to a GetChildrenNode for the other message. Equality and hashing depend
 * only on the current message.
 */
package com.valvoza.atomicMessageComparing.DuplicateAMHandler.EmailMatchingFinders;

import com.valvoza.atomicMessageComparing.DuplicateAMHandler.AtomicMessageDiff;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.utils.DataModelUtil;
import com.valvoza.commons.utils.ListUtil;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * A path node walking backwards over the messages list of a single email.
 */
public class GetPrevInEmailNode implements IDagPathMergerNode
{
    private static final Logger              logger      = Logger.getLogger(GetPrevInEmailNode.class);

    private final List<IAtomicMessage> messages;
    /**
     * Negative when the constructor could not find the message; getMessage then returns null and
     * getSuccessors returns an empty list.
     */
    private final int         index;

    public GetPrevInEmailNode(IAtomicMessage currentMessage, IEmail email)
    {
        messages = email.getMessages();
        if (ListUtil.isEmpty(messages))
        {
            LogMF.warn(logger, "Encountered email with no messages. Email id : {0}", email.getId());
        }
        // A negative result is kept rather than rejected, so callers get a node whose message is
        // null instead of an exception.
        index = DataModelUtil.indexOfById(email.getMessages(), currentMessage);
        if (index < 0)
        {
            LogMF.warn(logger, "Requested email node for email {0} with message {1}. Email doesn't contain that message."
                            + " Email messages : {2}.", email.getId(), (currentMessage == null ? null : currentMessage.getId()), messages);
        }
    }

    /**
     * Used by the successor and predecessor steps; the new node shares the same list and only the
     * index changes.
     */
    private GetPrevInEmailNode(final int currentIndex, final List<IAtomicMessage> messages)
    {
        this.index = currentIndex;
        this.messages = messages;
    }

    @Override
    public IAtomicMessage getMessage()
    {
        if ((index >= 0) && (index < (messages.size())))
        {
            return messages.get(index);
        }
        else
        {
            LogMF.warn(logger, "While in getPrevInEmail, requesting message of index {0} with messages list of size {1}.",
                    index, messages.size());
            return null;
        }
    }

    @Override
    public List<IDagPathMergerNode> getSuccessors()
    {
        // Index 0 is the first message and has no successor; for example, index 3 yields a single
        // node at index 2.
        if (index <= 0)
        {
            return Collections.<IDagPathMergerNode> emptyList();
        }
        return Collections.<IDagPathMergerNode> singletonList(new GetPrevInEmailNode(index - 1, messages));
    }

    @Override
    public List<IDagPathMergerNode> getPredecessors()
    {
        // The last message has no predecessor; for example, with 4 messages, index 3 yields an
        // empty list and index 1 yields a node at index 2.
        if (index >= messages.size() - 1)
        {
            return Collections.<IDagPathMergerNode> emptyList();
        }
        return Collections.<IDagPathMergerNode> singletonList(new GetPrevInEmailNode(index + 1, messages));
    }

    @Override
    public IDagPathMergerNode getMatchingNode(final AtomicMessageDiff matchingForNode)
    {
        // Compares by reference; if neither side of the diff is this message, the result is null.
        if (matchingForNode.getOriginalMessage() == getMessage())
        {
            return new GetChildrenNode(matchingForNode.getDuplicateMessage());
        }
        if (matchingForNode.getDuplicateMessage() == getMessage())
        {
            return new GetChildrenNode(matchingForNode.getOriginalMessage());
        }
        return null;
    }

    @Override
    public String toString()
    {
        return "GetPrevInEmailNode [_currentMessage=" + getMessage() + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only the message feeds the hash, so nodes at the same message hash alike whatever their
        // index or class.
        result = prime * result + ((getMessage() == null) ? 0 : getMessage().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Accepts any node type, so this node can equal a node of another class that wraps a
        // message with the same id; two nodes with no message are equal.
        if (!(obj instanceof IDagPathMergerNode))
            return false;
        IDagPathMergerNode other = (IDagPathMergerNode) obj;
        if (getMessage() == null) {
            if (other.getMessage() != null)
                return false;
        } else 
            if (other.getMessage() == null)
            return false;
        else if (getMessage().getId() != other.getMessage().getId())
            return false;
        return true;
    }

    @Override
    public Integer getMessageId()
    {
        // Null when the index is out of range, because getMessage returns null then.
        IAtomicMessage message = getMessage();
        if (message == null){
            return null;
        }
        return message.getId();
    }


}
