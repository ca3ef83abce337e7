/*
 * Assigns an email to a conversation and keeps related emails in it. decideOnConversation tries
 * these sources in order: a conversation already held by one of the email's messages, then the
 * nearest ancestor's conversation if the subjects are compatible, then a compatible child's
 * conversation, and finally a new conversation. Whatever is chosen goes through applyConversation.
 * That step folds the other conversations of the email's messages into it, stores the email there,
 * and recursively brings in the parent and children that have no conversation yet. A conversation
 * that has reached the configured size is then closed to further merging.
 */
package com.valvoza.pce;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ConversationManager implements IConversationManager
{
    private static final Logger LOGGER = Logger.getLogger(ConversationManager.class);

    /**
     * Used for logging user's data such as subjects, body etc...
     */
    private static final Logger userDataLogger = Logger.getLogger("userdata." +
                                                                  ConversationManager.LOGGER.getName());

    /**
     * Child logger under a "structureInfo." prefix, so conversation merges can be logged at info
     * level and configured apart from the main logger.
     */
    private static final Logger structureLogger = Logger
            .getLogger("structureInfo."
                    + ConversationManager.LOGGER.getName());

    IDBProxyWrapper dbProxyWrapper;
    /**
     * Read by markConversationFullIfNeeded. It stays 0 unless the setter is called, and with 0
     * every non-null conversation that is decided on is marked full.
     */
    private int maxMessagesInConversation;


    public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper)
    {
        this.dbProxyWrapper = dbProxyWrapper;
    }
    
    @Override
    public IConversation decideOnConversation(IEmail email)
    {
        // The timer covers the whole decision, including the recursive application to parents and
        // children and the full-marking step.
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("ConversationManager: decideOnConversation");

        IConversation res = findConversationForEmail(email);
        // Marking this conversation as full conversation not
        // to be added to another conversation!!
        markConversationFullIfNeeded(res);
        perfUtil.stop();
        return res;
    }

    private void markConversationFullIfNeeded(IConversation conversation)
    {
        if (null == conversation)
        {
            // There's no conversation
            return;
        }
        // A conversation counts as full once its count reaches the limit, not only when it goes
        // above it. With a limit of 500, a conversation of 499 messages stays open and one of 500
        // is marked.
        if (conversation.getMessageCount() < getMaxMessagesInConversation())
        {
            // The conversation has not reached the maximal number of messages yet
            return;
        }
        LogMF.info(
                LOGGER,
                "Marking conversation {0} as full with {1} messages.",
                conversation.getId(), conversation.getMessageCount());
        conversation.setCanMergeMoreMessagesIntoConversation(false);
    }


    private IConversation findConversationForEmail(IEmail email)
    {
        LogMF.debug(LOGGER, "Trying to decide on conversation for email {0}",
                email.getId());
        IConversation conversation = null;
        // Messages are checked first, so a message that already belongs to a conversation decides
        // the outcome without any subject check.
        conversation = findConversationOfMessages(email, conversation);

        if (conversation != null)
        {
            LogMF.debug(LOGGER,
                    "Decided upon conversation based on email messages. Conversation is {0}",
                    conversation.getId());
            return applyConversation(email, conversation);
        }

        // Captured as is and possibly null. Only findConversationBySubject turns null into an
        // empty string, so the children search and a new conversation receive the raw value.
        String emailSubject = email.getSearchableSubject();
        conversation = findConversationBySubject(email);
        if (conversation != null)
        {
            LogMF.debug(
                    LOGGER,
                    "Decided upon conversation based on subject relations. Conversation is {0}",
                    conversation.getId());
            return applyConversation(email, conversation);
        }

        // The current null value is passed as the fallback that comes back when no child
        // qualifies.
        conversation = findConversationAmongChildren(email, conversation,
                emailSubject);
        if (conversation != null)
        {
            LogMF.debug(LOGGER,
                    "Decided upon conversation based on children emails. Conversation is {0}",
                    conversation.getId());
            return applyConversation(email, conversation);
        }

        // Reached only when no message, ancestor or child yields a conversation. The new
        // conversation takes the email's searchable subject.
        conversation = createConversation(emailSubject);
        LogMF.debug(LOGGER,
                "Decided to create a new conversation for email. Conversation is {0}",
                conversation.getId());
        return applyConversation(email, conversation);
    }


    private IConversation createConversation(String emailSubject)
    {
        IConversation conversation;
        conversation = dbProxyWrapper.getDBProxy().newConversation();
        conversation.setSubject(emailSubject);
        return conversation;
    }


    /**
     * Returns the conversation of the first child, in list order, that has one and whose subject
     * is compatible. Children with no conversation or an incompatible subject are skipped, and the
     * passed-in conversation is returned if none qualifies.
     */
    private IConversation findConversationAmongChildren(IEmail email,
            IConversation conversation, String emailSubject)
    {
        // A child email may already belong to a conversation.
        List<IEmail> children = email.getChildren();
        for (IEmail childEmail : children)
        {
            IConversation possibleConversation = childEmail.getConversation();
            if (possibleConversation == null)
            {
                continue;
            }
            String possibleSubject = childEmail.getSearchableSubject();
            // We do not want to tie emails with different subjects to the same
            // conversation.
            if (!dbProxyWrapper.getDBProxy().getEmailSubjectUtil().areCompatible(emailSubject, possibleSubject))
            {
                continue;
            }

            return possibleConversation;
        }
        return conversation;
    }


    private IConversation findConversationBySubject(IEmail email)
    {
        String emailSubject = email.getSearchableSubject();
        // An empty string is used instead of null because findConversationOnAncestors treats a
        // null subject as an instruction to ignore the subject, which would skip the compatibility
        // check.
        if (emailSubject == null)
        {
            emailSubject = "";
        }
        return findConversationOnAncestors(email, emailSubject);
    }

    @Override
    public IConversation searchForConversationOnParent(IEmail email)
    {
        // A null subject makes the ancestor search return the nearest ancestor's conversation with
        // no subject check. The result is only returned here and not applied to the email.
        return findConversationOnAncestors(email, (String)null);
    }

    /**
     * Searches for a conversation over ancestors of the email. The nearest
     * ancestor that has a conversation is checked for a subject compatible to the
     * subject of the email (unless subject is not relevant for search
     * in which case the compability filter will not be taken).
     * If it is related its conversation is returned, otherwise null.
     * @param email - The email that is searched for possible conversations
     * @param emailSubject - The subject that the ancestors should have compatible to. Set to null if the subject is irrelevant for the search (i.e.
     * we know they have to be part of the conversation).
     * @return the conversation found, or null
     */
    private IConversation findConversationOnAncestors(IEmail email,
            String emailSubject)
    {
        boolean ignoreSubject = false;
        if (emailSubject==null){
            ignoreSubject=true;
        }
        if (userDataLogger.isDebugEnabled())
        {
            if (!ignoreSubject){
                LogMF.debug(userDataLogger,
                        "Searching for conversation with subject matching: [{0}]", emailSubject);
            } else {
                LogMF.debug(userDataLogger,
                        "Searching for conversation without subject affiliation.", emailSubject);
            }
        }
        IConversation conversation = null;
        IEmail parent = email.getParent();
        boolean foundParentWithConversation = false;
        // Ancestors without a conversation are skipped, and only the nearest one that has a
        // conversation is examined. If its subject is incompatible, the flag ends the loop and
        // null is returned, so older ancestors are never tried. For example, if the parent has no
        // conversation and the grandparent's subject is incompatible, the result is null even when
        // a great-grandparent's conversation would match.
        while (parent != null && !foundParentWithConversation)
        {
            if (parent.getConversation() == null)
            {
                parent = parent.getParent();
                continue;
            }

            if (ignoreSubject){
                return parent.getConversation();
            }
            
            foundParentWithConversation = true;
            String possibleSubject = parent.getSearchableSubject();
            // We do not want to tie emails with different subjects to the same
            // conversation.
            if (dbProxyWrapper.getDBProxy().getEmailSubjectUtil().areCompatible(emailSubject, possibleSubject))
            {
                LogMF.debug(
                        LOGGER,
                        "Email {0} have compatible subject to its ancestor {1} - adding to the conversation",
                        email.getId(), parent.getId());
                conversation = parent.getConversation();
                break;
            }
        }
        return conversation;
    }


    /**
     * Returns the first non-null conversation among the email's messages in list order. With no
     * messages the passed-in value comes back unchanged, and when every message has none the
     * result is null.
     */
    private IConversation findConversationOfMessages(IEmail email,
            IConversation conversation)
    {
        List<IAtomicMessage> messages = email.getMessages();
        for (IAtomicMessage messageOnEmail : messages)
        {
            conversation = messageOnEmail.getConversation();
            if (null != conversation)
            {
                break;
            }
        }
        return conversation;
    }


    private IConversation applyConversation(IEmail email,
            IConversation conversation)
    {

        LogMF.debug(LOGGER, "Applying conversation {0} to email {1}", conversation.getId(), email.getId());
        // Uniting happens before the email is stored so the email lands in the conversation that
        // survives the merges, which may differ from the one passed in.
        IConversation conversation1 = uniteEquivalentConversations(email, conversation);
        dbProxyWrapper.getDBProxy().addEmailToConversation(email, conversation1);

        // The parent is handled before the children. Each recursive applyConversation again
        // unites, stores and walks further up and down, and the null-conversation checks in both
        // helpers decide which relatives are visited.
        addParentToConversation(email, conversation1);
        addChildrenToConversation(email, conversation1);

        return conversation1;
    }


    private IConversation uniteEquivalentConversations(IEmail email,
            IConversation conversation)
    {
        Set<IConversation> equivilantConversations = new HashSet<IConversation>();
        Set<Integer> equivilantConversationsIds = new HashSet<Integer>();
        List<IAtomicMessage> messages = email.getMessages();
        for (IAtomicMessage messageInEmail : messages)
        {
            IConversation conv = messageInEmail.getConversation();
            // The reference comparison leaves out the target itself. The sets keep a conversation
            // held by several messages to a single merge, and the id set only feeds the log line.
            if (conv!=null&&conv!=conversation)
            {
                equivilantConversations.add(conv);
                equivilantConversationsIds.add(conv.getId());
            }
        }
        if (!equivilantConversations.isEmpty()){
            LogMF.debug(LOGGER,
                    "Uniting {0} conversations into conversation {1}",
                    equivilantConversations.size(), conversation.getId());

            LogMF.info(structureLogger, "Uniting conversations: {0} -> {1}",
                    equivilantConversationsIds, conversation.getId());

            for (IConversation conv : equivilantConversations)
            {
                LogMF.trace(LOGGER, "Uniting conversation {0}.", conv.getId());
                // uniteConversations returns the conversation to keep. That result becomes the
                // target of the next merge and is what the caller receives.
                conversation = dbProxyWrapper.getDBProxy().uniteConversations(conversation, conv);
            }
        }
        return conversation;
    }

    private void addParentToConversation(IEmail email,
            IConversation conversation)
    {
        IEmail parent = email.getParent();
        if (parent != null && parent.getConversation() == null)
        {
            LogMF.trace(LOGGER,
                    "Adding parent email with id {0} to conversation {1}.",
                    parent.getId(), conversation.getId());
            applyConversation(parent, conversation);
        }
    }

    private void addChildrenToConversation(IEmail email,
            IConversation conversation)
    {
        List<IEmail> children = email.getChildren();

        if (!ListUtil.isEmpty(children))
        {
            for (IEmail childEmail : children)
            {
                // Null entries and children already in a conversation are left alone.
                if (childEmail != null && childEmail.getConversation() == null)
                {
                    LogMF.trace(LOGGER,
                            "Adding child email with id {0} to conversation {1}.",
                            childEmail.getId(), conversation.getId());
                    applyConversation(childEmail, conversation);
                }
            }
        }
    }


    public int getMaxMessagesInConversation()
    {
        return maxMessagesInConversation;
    }


    public void setMaxMessagesInConversation(int maxMessagesInConversation)
    {
        this.maxMessagesInConversation = maxMessagesInConversation;
    }
}
