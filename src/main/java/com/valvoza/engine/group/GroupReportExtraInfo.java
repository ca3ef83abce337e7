/*
 * Builds the text of a groups section for a bug report. When the message id resolves, it writes
 * the message's values, its group conversation and the group statistics of that message's account.
 * Otherwise it writes the statistics of every account. Each statistics row is printed from its
 * content values. For groups whose hash is not among the account's shown group conversations, the
 * hash is replaced by an MD5 digest.
 */
package com.valvoza.engine.group;

import android.content.ContentValues;
import android.content.Context;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.report.IReportExtraInfo;
import com.valvoza.emailcommon.utility.SecurityUtility;

import java.util.ArrayList;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Gather extra info about Groups into bug report
 */
public class GroupReportExtraInfo implements IReportExtraInfo {

  private static final Logger LOG = Logger.getLogger(GroupReportExtraInfo.class);

  private Context m_context;

  /**
   * This id may refer to no stored message; in that case the report covers all accounts.
   */
  private long m_messageId;

  public GroupReportExtraInfo(Context context, long messageId) {
    m_context = context;
    m_messageId = messageId;
  }

  @Override
  public boolean hasExtraInfo() {
    return true;
  }

  @Override
  public String getExtraInfoLogsData() {
    LogMF.info(LOG, "getExtraInfoLogsData() - start collecting." , null);

    StringBuilder sb = new StringBuilder(1000);
    // A null result, whether the id is unknown or none was given, selects the all-accounts report.
    EmailContent.Message message = EmailContent.Message.restoreMessageWithId(m_context, m_messageId);
    // we got no message Id. this is a general group report - add all groups and statistics
    if (message == null) {
      Account[] accounts = Account.getAllAccounts(m_context);
      // we want the statistics of all account in one report
      for (Account account : accounts) {
        sb.append("Account : ").append("id:").append(account.mId).append("\n");
        // The shown hashes decide below which group hashes stay readable in the report.
        Set<String> groupConversationShownHashs = Conversation.getGroupConversationShownHashsByAccount(m_context,
            String.valueOf(account.mId));
        ArrayList<GroupStatistics> statistics = GroupStatistics.getAllStatisticsByAccount(m_context, account.mId);
        if (statistics != null) {
          appendGroupStatisticsDeatials(sb, statistics, groupConversationShownHashs);
        }
      }
    } else {
      sb.append("Message : ");
      appendMessageDetails(sb, message);
      sb.append("\n");
      Conversation groupConversation = Conversation.restoreConversationWithId(m_context,
          message.mGroupConversationId);
      sb.append("Group conversation : ");
      // A message that was never grouped has no group conversation, so the report notes the id and
      // skips statistics for this account.
      if (groupConversation == null) {
        LogMF.warn(LOG, "getExtraInfoLogsData() - Not found a group conversation for group conversation Id:{0}." , message.mGroupConversationId);
        sb.append("Not found a group conversation for group conversation Id:").append(
            message.mGroupConversationId);
      } else {
        appendGroupConversationDeatials(sb, groupConversation);
        Set<String> groupConversationShownHashs = Conversation.getGroupConversationShownHashsByAccount(m_context,
            String.valueOf(message.mAccountKey));
        ArrayList<GroupStatistics> statistics = GroupStatistics.getAllStatisticsByAccount(m_context, message.mAccountKey);
        if (statistics != null) {
          appendGroupStatisticsDeatials(sb, statistics, groupConversationShownHashs);
        }
      }
    }
    return sb.toString();
  }

  private void appendGroupStatisticsDeatials(StringBuilder sb,
      ArrayList<GroupStatistics> statistics, Set<String> groupConversationShownIds) {
    sb.append("\nGroup Message statistics : \n");
    // One buffer is reused for every digest in the loop.
    StringBuilder helperForMd5 = new StringBuilder(50);
    for (GroupStatistics groupStatistic : statistics) {
      ContentValues groupStatisticValues = groupStatistic.toContentValues();
      //hash group only if user is not using this group
      if (!groupConversationShownIds.contains(groupStatistic.mGroupHash)){
        String groupHash = groupStatisticValues.getAsString("groupHash");
        String md5GroupHash = SecurityUtility.toMd5(groupHash, helperForMd5);
        groupStatisticValues.remove("groupHash");
        groupStatisticValues.put("groupHash", md5GroupHash);
      }
      sb.append(groupStatisticValues.toString());
      sb.append("\n");
    }
  }

  private void appendGroupConversationDeatials(StringBuilder sb, Conversation groupConversation) {
    sb.append(groupConversation.toContentValues().toString());
  }

  private void appendMessageDetails(StringBuilder sb, EmailContent.Message message) {
    sb.append(message.toContentValues().toString());
  }

  @Override
  public String getExtraInfoLogFileName() {
	  return "groupsExtraInfo.log";
  }

}
