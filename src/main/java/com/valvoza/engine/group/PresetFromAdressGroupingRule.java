/*
 * Grouping rule for a fixed sender address whose decision comes only from the configured RuleType,
 * not from the group statistics passed in.
 */
package com.valvoza.engine.group;

import android.util.Log;

import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;

/**
 * The class represents predefined by adress grouping rule
 */
public class PresetFromAdressGroupingRule extends ExactFromAdressBaseGroupingRule {

    RuleType mRuleType;

    PresetFromAdressGroupingRule(Address aFromAdress, RuleType aRuleType) {
        super(aFromAdress);
        mRuleType = aRuleType;
    }

    @Override
    public GroupingAction getGroupingAction(GroupStatistics grouping, EmailContent.Message email,
            Conversation conversation, IEmailEx emailEx, IConversationEx conversationEx) {
        // DONT_GROUP is the default
        GroupingAction result = GroupingAction.DontGroup;
        // AlwaysGroup and DoNotGroup ignore the message; VarientGrouping groups only when no
        // emailEx is given or it holds at most one atomic message, e.g. a count of 3 yields
        // DismissEmailConversation.
        switch (mRuleType) {
            case AlwaysGroup:
                result = GroupingAction.Group;
                break;
            case DoNotGroup:
                result = GroupingAction.DontGroup;
                break;
            case VarientGrouping:
                if (emailEx == null || emailEx.getMessageCount() <= 1) {
                    result = GroupingAction.Group;
                } else {
                    result = GroupingAction.DismissEmailConversation;
                }
                break;
            default:
                // Falls back to DontGroup, the initial value of result.
                Log.e("Tag", "Unknown RuleType: " + mRuleType);
                break;
        }

        return result;
    }

    @Override
    public RuleType getRuleType() {
        return mRuleType;
    }

    @Override
    public GroupType getGroupType() {
        return GroupType.Preset;
    }

}
