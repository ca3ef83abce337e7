/*
 * Recomputes a conversation's structure and attaches per-email figures to it. handleConversation
 * first has the calculator build the structure from the conversation's latest email, passing the
 * transaction manager through, and stores it on the conversation. Only then does
 * populateEmailStructureData read that stored structure and fill in, for each email, the
 * descendant count of its primary message and the ancestor count of its last message.
 */
package com.valvoza.pce;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IConversationStructure;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.EmailSpecificConversationStructureData;
import com.valvoza.commons.utils.MessageHierarchyUtil;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.convStructure.ConversationStructureCalculator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class ConversationStructureHandler
{

    private static final Logger logger = Logger
            .getLogger(ConversationStructureHandler.class);

    private static final Logger performanceLogger = Logger
            .getLogger("performance."
                    + logger.getName());


    public static void handleConversation(IConversation conv,
            ConversationStructureCalculator conversationStructureCalculator,
            CurrentTransactionManager shouldStop)
    {
        ConversationStructureHandler.updateConversationStructure(conv,
                conversationStructureCalculator, shouldStop);
        // This must run second, because it writes into the structure object that
        // updateConversationStructure has just stored on the conversation.
        ConversationStructureHandler.populateEmailStructureData(conv);
    }

    private static void updateConversationStructure(IConversation conv,
            ConversationStructureCalculator conversationStructureCalculator,
            CurrentTransactionManager shouldStop)
    {
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("Email digestion: Updating conversation structure");
        IEmail lastEmailInConv = conv.getLatestEmail();
        // The whole structure is derived from the latest email alone, and shouldStop is handed to
        // the calculator unchanged.
        IConversationStructure structure = conversationStructureCalculator
                .calculateStructure(lastEmailInConv, shouldStop);

        conv.setConversationStructure(structure);
        perfUtil.stop();


    }

    private static void populateEmailStructureData(IConversation conv)
    {

        List<IEmail> convEmails = conv.getEmails();

        // Cache of ancestor counts keyed by message id and shared across all emails of this
        // conversation, so a message that ends several emails has its ancestors counted only once.
        HashMap<Integer, Integer> msgId2AncestorCount = new HashMap<Integer, Integer>(
                10);
        HashMap<Integer, EmailSpecificConversationStructureData> emailId2structureData = new HashMap<Integer, EmailSpecificConversationStructureData>(
                convEmails.size());
        for (IEmail emailInConv : convEmails)
        {

            EmailSpecificConversationStructureData emailSpecificStructureData = buildEmailStructureData(msgId2AncestorCount, emailInConv);
            emailId2structureData.put(emailInConv.getId(),
                    emailSpecificStructureData);
        }
        IConversationStructure conversationStructure = conv
                .getConversationStructure();
        // The whole per-email map is set at once, keyed by email id, with one entry per email in
        // the conversation.
        conversationStructure
                .setEmailSpecificStructureDatas(emailId2structureData);
    }


    private static EmailSpecificConversationStructureData buildEmailStructureData(
            HashMap<Integer, Integer> msgId2AncestorCount, IEmail emailInConv)
    {
        EmailSpecificConversationStructureData emailSpecificStructureData = new EmailSpecificConversationStructureData();
        IAtomicMessage primary = emailInConv.getPrimaryMessage();
        // Counts every descendant of the primary message, not only direct replies.
        HashSet<Integer> messages = MessageHierarchyUtil.getAllDescendantsIdsForMsg(primary);
        emailSpecificStructureData.numberOfDescendantsOfPrimary = messages
                .size();
        // Index messageCount - 1 picks the last message, so each email must hold at least one
        // message here.
        IAtomicMessage lastMsgInEmail = emailInConv.getMessageAtIndex(emailInConv
                .getMessageCount() - 1);
        // Ancestor counts are cached per message id
        if (msgId2AncestorCount.containsKey(lastMsgInEmail.getId()))
        {
            emailSpecificStructureData.numberOfAncestorsOfLastMessage = msgId2AncestorCount
                    .get(lastMsgInEmail.getId());
        } else
        {
            int ancestorsCount = MessageHierarchyUtil.getAllAncestorsIdsForMsg(lastMsgInEmail)
                    .size();
            emailSpecificStructureData.numberOfAncestorsOfLastMessage = ancestorsCount;
            msgId2AncestorCount.put(lastMsgInEmail.getId(), ancestorsCount);
        }
        return emailSpecificStructureData;
    }
}
