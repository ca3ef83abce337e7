/*
 * Creates preset-address rules for messages whose first From address fully matches a configured
 * regular expression, ignoring case. Each generated rule carries the configured RuleType.
 * Depending on which display fields are set, the rule uses either a fixed address and name or the
 * message's own sender. Sent messages never produce a rule here.
 */
package com.valvoza.engine.group;

import com.google.common.base.Strings;
import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateBasedGroupingRuleFactory implements IGroupingRuleFactory {

    private Pattern mAddressTemplate;

    // Address and display name used for the generated rule instead of the template.
    private String mDisplayAddress;
    private String mDisplayName;
    private RuleType mRuleType;

    TemplateBasedGroupingRuleFactory(String aAddressTemplate, String aDisplayAddress, String aDisplayName, RuleType aRuleType) {
        // Compiled once with CASE_INSENSITIVE; an invalid template throws PatternSyntaxException
        // from the constructor.
        mAddressTemplate = Pattern.compile(aAddressTemplate, Pattern.CASE_INSENSITIVE);
        mDisplayAddress = aDisplayAddress;
        mDisplayName = aDisplayName;
        mRuleType = aRuleType;
    }

    @Override
    public IGroupingRule generateRuleForSentMessage(EmailContent.Message feedMessage, Conversation conversation, IEmailEx emailEx,
                    IConversationEx converationEx) {
        return null;
    }

    @Override
    public IGroupingRule generateRule(EmailContent.Message aMessage, Conversation aConversation, IEmailEx aIEmailEx,
                    IConversationEx aIConversationEx) {
        if (!isGroupingRuleShouldBeCreated(aMessage, aConversation, aIEmailEx, aIConversationEx)) {
            return null;
        }

        Address ruleAdress = null;
        // When both display fields are set, every match gets the same fixed address; otherwise the
        // message's first From address is used, with its personal name replaced by mDisplayName
        // when only the name is configured.
        if (Strings.isNullOrEmpty(mDisplayAddress) || Strings.isNullOrEmpty(mDisplayName)) {

            if (aMessage != null && !Strings.isNullOrEmpty(aMessage.mFrom)) {
                final Address[] addresses = Address.unpack(aMessage.mFrom);
                if (addresses != null && addresses.length > 0) {
                    ruleAdress = addresses[0];
                }

                if (!Strings.isNullOrEmpty(mDisplayName)) {
                    ruleAdress.setPersonal(mDisplayName);
                }
            }
        } else {
            ruleAdress = new Address(mDisplayAddress, mDisplayName);
        }

        if (ruleAdress != null) {
            return new PresetFromAdressGroupingRule(ruleAdress, mRuleType);
        }
        return null;
    }

    @Override
    public boolean isGroupingRuleShouldBeCreated(EmailContent.Message aMessage, Conversation aConversation, IEmailEx emailEx,
                    IConversationEx converationEx) {

        if (aMessage != null && !Strings.isNullOrEmpty(aMessage.mFrom)) {
            final Address[] addresses = Address.unpack(aMessage.mFrom);
            if (addresses != null && addresses.length > 0) {
                // matches() needs the whole address to fit the template, e.g. the template news@.*
                // accepts NEWS@host but not my-news@host.
                final Matcher addressMatcher = mAddressTemplate.matcher(addresses[0].getAddress());
                if (addressMatcher.matches()) {
                    return true;
                }
            }
            
        }

        return false;
    }

}
