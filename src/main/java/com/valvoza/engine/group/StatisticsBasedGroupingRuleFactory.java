/*
 * Creates a StatisticsBasedGroupingRule keyed on a single sender address. For a received message
 * this is the first From address; for a sent message it is the sender of the second atomic
 * message. No message is filtered out beforehand.
 */
package com.valvoza.engine.group;

import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *Statistics based factory for the auto-generated rules 
 */
public class StatisticsBasedGroupingRuleFactory implements IGroupingRuleFactory {

    public StatisticsBasedGroupingRuleFactory() {
    }

    @Override
    public boolean isGroupingRuleShouldBeCreated(EmailContent.Message aMessage, Conversation aConversation, IEmailEx emailEx,
                    IConversationEx converationEx) {
        // No filtering here: every message qualifies.
        return true;
    }

    @Override
    public IGroupingRule generateRule(EmailContent.Message message, Conversation conversation, IEmailEx aIEmailEx,
            IConversationEx aIConversationEx) {

        // Only the first address unpacked from the From field is used; null is returned when
        // unpacking yields none.
        final Address[] adress = Address.unpack(message.mFrom);
        if (adress != null && adress.length > 0) {
            return new StatisticsBasedGroupingRule(adress[0]);
        }

        return null;
    }

    @Override
    public IGroupingRule generateRuleForSentMessage(EmailContent.Message feedMessage,
            Conversation conversation, IEmailEx emailEx, IConversationEx converationEx) {

        // Needs at least two atomic messages, since the rule is built from the one at index 1; a
        // null emailEx or a single message yields no rule.
        if (emailEx == null || emailEx.getMessageCount() <= 1) return null;

        // The rule is built from the sender of the second atomic message.
        final IAtomicMessageEx secondAM = emailEx.getMessageAtIndex(1);
        if (secondAM == null || secondAM.getFrom() == null) return null;

        final String[] adressesStr = secondAM.getFrom().getEmailAddresses();
        final ArrayList<Address> adresses = new ArrayList<Address>();
        // Every From address string is parsed and collected, but only the first parsed address
        // becomes the rule's sender.
        for (String string : adressesStr) {
            adresses.addAll(Arrays.asList(Address.parse(string)));
        }

        if (adresses.size() > 0) {
            return new StatisticsBasedGroupingRule(adresses.get(0));
        }

        return null;

    }

}
