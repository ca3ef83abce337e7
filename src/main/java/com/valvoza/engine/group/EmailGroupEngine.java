/*
 * Decides, for each email fed in, whether it joins a group conversation and which one. Grouping
 * rules are kept in a map keyed by rule type. An incoming message is matched against them in a
 * fixed priority. A sent message only updates statistics unless it is a forward. When nothing
 * matches, preset factories build and register a new rule. Per-group statistics are counted on a
 * match and then read back so the chosen rule can pick a grouping action, which processEmail
 * carries out on the group conversation. Both public entry points end in processEmail and return a
 * group conversation id or -1.
 */
package com.valvoza.engine.group;

import android.content.Context;

import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.EmailContent.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class EmailGroupEngine {
  private static final Logger LOG = Logger.getLogger(EmailGroupEngine.class);

  /**
   * Rules are filed under their own getRuleType(). The lists grow at run time as factories create
   * rules, so one engine instance keeps what it learned across messages.
   */
  private Map<RuleType, List<IGroupingRule>> mGroupingRulesByAction = new HashMap<RuleType, List<IGroupingRule>>();
  private long mAccountId;
  /**
   * Starts empty, so the factory loops simply do nothing when the constructor gets null factories.
   */
  private List<IGroupingRuleFactory> mPresetRuleFactories=new ArrayList<IGroupingRuleFactory>();

  public EmailGroupEngine(long accountId,
      List<IGroupingRule> presetRules, List<IGroupingRuleFactory> presetRuleFactories) {
    mAccountId = accountId;
    // presetRules must be non-null, and each rule is filed under its type. A null factory list
    // leaves the empty default. A non-null one is kept as the caller's own list, not copied.
    for (IGroupingRule iGroupingRule : presetRules) {
      addGroupToMapping(iGroupingRule);
    }
    if (presetRuleFactories!=null){
      mPresetRuleFactories=presetRuleFactories;
    }
  }


  private void addGroupToMapping(IGroupingRule rule) {
    // Creates the list on first use for a type. Duplicates are not filtered, and putting the same
    // list back is harmless when it already existed.
    List<IGroupingRule> groupList=mGroupingRulesByAction.get(rule.getRuleType());
    if (groupList==null){
      groupList=new ArrayList<IGroupingRule>();
    }
    groupList.add(rule);
    mGroupingRulesByAction.put(rule.getRuleType(), groupList);
  }

  private IGroupingRule getCorrelatingGroupingRuleFromList(List<IGroupingRule> ruleList,  
      Message message, IEmailEx emailEx, IConversationEx conversationEx) {
    IGroupingRule rule=null;
    if (ruleList!=null){
      // Every rule is tested and the loop does not stop, so when several rules match, the last one
      // in list order is returned. A null list or no match gives null.
      for (IGroupingRule iGroupingRule : ruleList) {
        if (iGroupingRule.isPartOfTheGroup(message, emailEx, conversationEx)){
          rule=iGroupingRule;
        }
      }
      return rule;
    }else {
      return rule;
    }
  }

  private IGroupingRule getCorrelatingGroupingRule(Message message,
      Conversation conversation,  IEmailEx emailEx, IConversationEx conversationEx) {
    
    // Priority order is DoNotGroup rules first, then AlwaysGroup, then VarientGrouping, so a
    // DoNotGroup match wins even if an AlwaysGroup rule also fits.
    IGroupingRule rule;
    List<IGroupingRule> groupList=mGroupingRulesByAction.get(RuleType.DoNotGroup);
    rule=getCorrelatingGroupingRuleFromList(groupList, message, emailEx, conversationEx);
    
    if (rule!=null){
      return rule;
    }
    groupList=mGroupingRulesByAction.get(RuleType.AlwaysGroup);
    rule=getCorrelatingGroupingRuleFromList(groupList, message, emailEx, conversationEx);
    
    if (rule!=null){
      return rule;
    }
    groupList=mGroupingRulesByAction.get(RuleType.VarientGrouping);
    rule=getCorrelatingGroupingRuleFromList(groupList, message, emailEx, conversationEx);
    
    if (rule!=null){
      return rule;
    }

    // we have a preset rule, generate specific group rule instance for it
    for (IGroupingRuleFactory factory : mPresetRuleFactories) {
      // Only the first factory that accepts the message builds a rule; the rest are not asked.
      if (factory.isGroupingRuleShouldBeCreated(message, conversation, emailEx, conversationEx)){
        rule=factory.generateRule(message, conversation, emailEx, conversationEx);
        break;
      }
    }

    if (rule!=null){
      // Registering the new rule means the next message from the same source matches it in the
      // lists above instead of going to the factories again.
      addGroupToMapping(rule);
      return rule;
    }
    // cannot be here.. but anyway
    LOG.error("Could not find or create GroupingRule for the givan message id" + message.mMessageId);
    return null;
  }

  /**
   * returns the Id of the belonged Group of Conversation (if matching), otherwise returns -1
   */
  private long processEmail(Context context, MessageCharacteristic messageCharacteristic,
      Message feedMessage, Conversation conversation, IEmailEx emailEx,
      IConversationEx conversationEx) {
    try {
      // -1 marks an ungrouped message. Any other value means it was already placed, so that value
      // is returned without counting statistics again.
      if (feedMessage.mGroupConversationId!=-1){
        LOG.warn("Try to reprocess a grouped Email, return the existing group id");
        return feedMessage.mGroupConversationId;
      }
      IGroupingRule groupingRule;
      if (messageCharacteristic==MessageCharacteristic.SentMessage){
        groupingRule = processSentMessage(context, messageCharacteristic, feedMessage, conversation, emailEx, conversationEx);
      } else {
        groupingRule = processIncomingMessage(context, messageCharacteristic, feedMessage, conversation, emailEx, conversationEx);
      }

      // resultGroupingRule is null if was not match
      if (groupingRule == null) {
        return -1;
      }

      // Statistics were already counted in processSentMessage or processIncomingMessage. This
      // fetch only reads the current totals so the rule can choose an action from them.
      GroupStatistics statistics = GroupStatistics.getOrCreateGroupStatistics(context,
          groupingRule.getGroupHash(), mAccountId, groupingRule.getGroupType());
      if (statistics==null){
        LOG.debug("Skip grouping for email id: " + feedMessage.mMessageId
            + " no Group Statistics found");
        return -1;
      }

      GroupingAction action = groupingRule.getGroupingAction(statistics, feedMessage, conversation, emailEx, conversationEx);

      switch (action) {
        case Group:
        case DismissGroup:
          // The group conversation is looked up by account key and rule hash, giving -1 when none
          // exists yet.
          String groupHash = groupingRule.getGroupHash();
          long emailGroupConversationId = Conversation.getGroupConversationIdWithGroupIdentifier(
              context,  String.valueOf(feedMessage.mAccountKey), groupHash);
          if (action == GroupingAction.DismissGroup) {
            // remove the group Conversation & remove all conversation messages to be ind. conversation.
            // TODO: currently dismiss the group doesn't remove the items from the statistics
            EmailContent.Message.dismissGroup(context, emailGroupConversationId);
            return -1;
          }
          if (emailGroupConversationId == -1) {
            // New email group Conversation should be created
            emailGroupConversationId = Conversation.createGroupConversationForEmail(context, feedMessage,
                groupingRule.getGroupHash(), groupingRule.getGroupDisplyName(),
                groupingRule.getGroupSubject(context), groupingRule.getGroupFromList());
            if (emailGroupConversationId == -1) {
              LOG.error("Failed creating Group Conversation for: " + feedMessage.mMessageId);
              return -1;
            }
          }
          // isDisplayGroup gets the fresh statistics, so a group may collect messages before it is
          // shown. Only a successful add returns the group id; otherwise the switch breaks and -1
          // is returned.
          boolean messageAdded = Conversation.addToGroupAndHandleDisplayFetures(context, feedMessage,
              emailGroupConversationId, groupingRule.isDisplayGroup(statistics),
              groupingRule.getGroupDisplyName(), groupingRule.getGroupSubject(context));
          if (messageAdded){
            return emailGroupConversationId;
          }
          break;
        case DontGroup:
          LOG.debug("Rule returned GroupingAction.DontGroup for " +feedMessage.mMessageId) ;
          return -1;
        case DismissEmailConversation:
          // conversation is null on the non-digested path, so there this action only returns -1.
          if(conversation!=null){
            EmailContent.Message.removeConversationMessagesFromGroup(context, conversation.mId);
          }
          return -1;
        default:
          break;
      }
      LOG.error("Unknown GroupingAction: " + action + " avoid grouping");
    } catch (Exception e) {
      LOG.error("processEmail() failed processing email group", e);
    }
    return -1;
  }

  /**
   * returns the matching grouping rule of the processed Incoming message. if no matching rule than create one.
   */
  private IGroupingRule processIncomingMessage(Context context,
      MessageCharacteristic messageCharacteristic, Message feedMessage, Conversation conversation,
      IEmailEx emailEx, IConversationEx conversationEx) {
    
    // Unlike the sent path, the matched or newly created rule always has its statistics counted
    // before the action is chosen.
    IGroupingRule resultGroupingRule = getCorrelatingGroupingRule(feedMessage, conversation, emailEx, conversationEx);

    if (resultGroupingRule==null){
      LOG.debug("Skip grouping for email: " + feedMessage.mMessageId + " no groupingRule found");
      return null;
    }

    GroupStatistics resultStatistics = updateGroupStatistics(context, resultGroupingRule,
        messageCharacteristic);
    
    if (resultStatistics==null){
      LOG.debug("Skip grouping for email: " + feedMessage.mMessageId + " no Group Statistics found");
      return null;
    }
    return resultGroupingRule;
  }

  /**
   *  returns the matching grouping rule of the processed Sent message. if no matching rule than create one.
   * if forward create more statistics for sender.
   */
  private IGroupingRule processSentMessage(Context context,
      MessageCharacteristic messageCharacteristic, Message feedMessage, Conversation conversation,
      IEmailEx emailEx, IConversationEx conversationEx) {
    IGroupingRule resultGroupingRule=null;
    // A digested email with more than one atomic message counts as a forward. With a null emailEx,
    // as in processNonDigestedEmail, it never does.
    boolean isForwardMsg=emailEx!=null&&emailEx.getMessageCount()>1;
    for (List<IGroupingRule> rules : mGroupingRulesByAction.values()) {
      for (IGroupingRule rule : rules) {
        // we still need to process sent msg for other groupings but keep only the first (forward) group.
        if (resultGroupingRule!=null || !isForwardMsg || !rule.isForwardFromGroup(feedMessage, emailEx, conversationEx)){
          if (rule.isSentToGroup(feedMessage, emailEx, conversationEx)){
            LOG.debug("Update sentEmail recipient group statistics");
            updateGroupStatistics(context, rule,messageCharacteristic );
          }
        } else {
          // we build one forward group per mail, cause we got to a matching rule.
          LOG.debug("Update forward message sender statistics");
          resultGroupingRule=rule;
          updateGroupStatistics(context, rule,messageCharacteristic );
        }
      }
    }

    // if not forward message, forget about other cases
    if (!isForwardMsg){
      return null;
    }

    // forward msg
    if (resultGroupingRule==null){
      // Factories are asked only if no existing rule was the forward source. The rule from
      // generateRuleForSentMessage is registered and counted here rather than in the loop, so it
      // is counted once.
      for (IGroupingRuleFactory factory : mPresetRuleFactories) {
        if (factory.isGroupingRuleShouldBeCreated(feedMessage, conversation, emailEx, conversationEx)){
          resultGroupingRule=factory.generateRuleForSentMessage(feedMessage, conversation, emailEx, conversationEx);
          break;
        }
      }
      if (resultGroupingRule!=null){
        addGroupToMapping(resultGroupingRule);
      } else {
        // this is sent msg and we forget about sent msg from other users.
        return null;
      }
      GroupStatistics resultStatistics = updateGroupStatistics(context, resultGroupingRule,
          messageCharacteristic);

      if (resultStatistics==null){
        LogMF.debug(LOG, "Skip grouping for email:{0} no Group Statistics found",  feedMessage.mMessageId);
        return null;
      }
    }
    return resultGroupingRule;
  }

  
  /**
   * Looks up or creates the group's row by hash, account and group type, bumps the counter for the
   * message characteristic and saves it at once. Counts therefore persist even when grouping later
   * returns -1.
   */
  private GroupStatistics updateGroupStatistics(Context context, IGroupingRule groupingRule,
      MessageCharacteristic messageCharacteristic) {
    GroupStatistics statistics = GroupStatistics.getOrCreateGroupStatistics(context,
        groupingRule.getGroupHash(), mAccountId, groupingRule.getGroupType());
    statistics.updateStatistics(messageCharacteristic);
    statistics.save(context);
    return statistics;
  }
  
  /**
   * Use this case when calling from Digest flow
   * returns the Id of the belonged Group of Conversation (if matching), otherwise returns -1
   */
  public long processDigestedEmail(Context context, MessageCharacteristic messageCharacteristic,
      Message feedMessage, Conversation conversation, IEmailEx emailEx,
      IConversationEx conversationEx) {
    return processEmail(context, messageCharacteristic, feedMessage, conversation, emailEx,
        conversationEx);
  }

  /**
   * Use this case when calling without a digested email
   * returns the Id of the belonged Group of Conversation (if matching), otherwise returns -1
   */
  public long processNonDigestedEmail(Context context, MessageCharacteristic messageCharacteristic,
      Message feedMessage) {
    // Passing a null conversation and null extras means sent messages are never treated as
    // forwards and rules see no digested data.
    return processEmail(context, messageCharacteristic, feedMessage, null, null,
        null);
  }

}
