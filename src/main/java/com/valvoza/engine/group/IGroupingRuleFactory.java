package com.valvoza.engine.group;

import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;

/**
 * Builds grouping rules from messages. The implementations shown return null when no rule applies,
 * so callers must check the result. The email ex and conversation ex arguments may be null.
 */
public interface IGroupingRuleFactory {


    /**
     * Generates the grouping rule based on the given conversation\email.
     * @param feedMessage feed message of the conversation
     * @param conversation used for a quick check to dismiss the creation of the rule
     * @param emailEx optional email ex of the filtered object. Can be <code> null</code>
     * @param converationEx optional conversation ex object of the filtered object. Can be <code> null</code>
     */
    public IGroupingRule generateRule(EmailContent.Message feedMessage, Conversation conversation, IEmailEx emailEx, IConversationEx converationEx);

    /**
     * Generates the grouping rule based on the given sent message.
     * @param feedMessage feed message of the conversation
     * @param conversation used for a quick check to dismiss the creation of the rule
     * @param emailEx optional email ex of the filtered object. Can be <code> null</code>
     * @param converationEx optional conversation ex object of the filtered object. Can be <code> null</code>
     */
    public IGroupingRule generateRuleForSentMessage(EmailContent.Message feedMessage, Conversation conversation, IEmailEx emailEx, IConversationEx converationEx);


    /**
     * @param aMessage feed message of the conversation
     * @param aConversation used for a quick check to dismiss the creation of the rule
     * @param emailEx optional email ex of the filtered object. Can be <code> null</code>
     * @param converationEx optional conversation ex object of the filtered object. Can be <code> null</code>
     */
    public boolean isGroupingRuleShouldBeCreated(EmailContent.Message aMessage, Conversation aConversation, IEmailEx emailEx, IConversationEx converationEx);
}
