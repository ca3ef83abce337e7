package com.valvoza.engine.group;

import android.content.Context;

import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;

/**
 * One group's rule. getGroupHash identifies the group's row in the statistics table, and the
 * GroupStatistics passed to getGroupingAction carries that group's counters. getGroupType and
 * getRuleType describe how the rule was made.
 */
public interface IGroupingRule {

    /**
     * @param grouping the grouping object is used to get needed params for the filtering process
     * @param email of the filtered object
     * @param conversation conversation of the filtered object
     * @param emailEx current email ex of the filtered object
     * @param conversationEx current conversation ex
     * @return the relevant action
     */
    public GroupingAction getGroupingAction(GroupStatistics grouping, EmailContent.Message email, Conversation conversation, IEmailEx emailEx, IConversationEx conversationEx);

    /**
     * @param grouping the grouping object is used to get needed params for the filtering process
     * @return is group should be displayed in groups list
     */
    public boolean isDisplayGroup(GroupStatistics grouping);

    /**
     * @return string for group identification in database. Used to avoid duplications.
     */
    public String getGroupHash();

    /**
     * @return  String from info that are used to create filter. It is stored in group metadata
     */
    public String getGroupFromList();

    /**
     * Current group type that represents the rule.
     */
    public GroupType getGroupType();

    /**
     * Rule type of the rule.
     */
    public RuleType getRuleType();

    /**
     * @param context to get resources
     * @return group subject is special word for the group SenderInfo from current IEMail contained
     */
    public String getGroupSubject(Context context);

    /**
     * @return group display name is a name showen in UI for the group from current IEMail contained
     */
    public String getGroupDisplyName();

    /**
     * @return true if the email is part of the group
     */
    public boolean isPartOfTheGroup(EmailContent.Message email,
            IEmailEx emailEx, IConversationEx conversationEx);

    /**
     * Takes the same arguments as isPartOfTheGroup. Each membership test looks at one message in
     * isolation.
     */
    public boolean isForwardFromGroup(EmailContent.Message email,
            IEmailEx emailEx, IConversationEx conversationEx);

    // Detects messages that the user sent to this group
    public boolean isSentToGroup(EmailContent.Message email,
            IEmailEx emailEx, IConversationEx conversationEx);
}
