/*
 * Gathers a text snapshot of the conversation screens for a report's extra log file.
 * getExtraInfoLogsData writes the list section first, by querying the conversations the list
 * context selects, and then the view section for the single conversation id. That view section
 * shows either group statistics or the engine message ids, depending on the conversation's type.
 * Every lookup catches and logs its own errors, so a failing step leaves the text gathered so far
 * and the rest still runs.
 */
package com.valvoza.email.activity.report;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.email.MessageListContext;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.report.IReportExtraInfo;
import com.valvoza.engine.db.DBManager;
import com.valvoza.engine.group.GroupStatistics;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Used to collect and provide inner state information for conversation's screens (list + view)
 */
public class ConversationReportExtraInfo implements IReportExtraInfo{

	private static Logger LOG = Logger.getLogger(ConversationReportExtraInfo.class);
	private Context m_context;
	/**
	 * The conversation whose view details are reported; -1 means no view section is written.
	 */
	private long m_conversationId;
	/**
	 * Supplies the account, mailbox and group-mode filter used to rebuild the conversation list
	 * URI.
	 */
	private MessageListContext m_conversationListContext;
	
	public ConversationReportExtraInfo(Context context, long conversationId, MessageListContext conversationListContext){
		super();
		m_context = context;
		m_conversationId = conversationId;
		m_conversationListContext = conversationListContext;
	}
	
	@Override
	public boolean hasExtraInfo() {
		 // Always true, so the report always asks for getExtraInfoLogsData.
		 return true;
	}

	@Override
	public String getExtraInfoLogFileName() {
		 return "ConversationListState.log";
	}
	
	@Override
	public String getExtraInfoLogsData() {
	    // 5120 is only the starting capacity; the builder grows if the list holds many rows.
	    StringBuilder sbHelper = new StringBuilder(5120);
		collectConversationListInfo(m_context,m_conversationListContext,sbHelper);
	    // Runs after the list section, whose output ends without a newline; the view section
	    // starts with one, so the two blocks stay on separate lines.
	    collectConversationViewInfo(m_context,m_conversationId,sbHelper);
        
        return sbHelper.toString();
	}

	private void collectConversationViewInfo(Context context, long currentConversationId, StringBuilder sbHelper) {

		// Tests the field rather than the parameter; both hold the same id when called from
		// getExtraInfoLogsData.
		if(m_conversationId!=-1) {
		
			try {
				Conversation c = Conversation.restoreConversationWithId(context,currentConversationId);
				// An id that matches no row writes nothing, not even the START/END markers.
				if (c!=null){
					
					sbHelper.append("\n--------START---------\n");
					// type 2 is a group conversation
					if(c.mConversationType==Conversation.CONVERSATION_TYPE_GROUP){
			            sbHelper.append("Group View Information:\n")
			            	.append("Selected conversation group id :").append(currentConversationId).append("\n")
			            	.append("Group Hash :").append(c.mSnippet).append("\n");
			            // The group's snippet is used as the hash key, scoped by the account, to
			            // find its statistics; a miss writes an ERROR line instead of failing.
			            GroupStatistics gs = GroupStatistics.restoreWithGroupHash(context, c.mAccountKey, c.mSnippet);
			            if (gs != null) {
			                String gsString = gs.toContentValues().toString();
			                sbHelper.append("GroupStatistics:\n").append(gsString);
			            } else {
			                sbHelper.append("GroupStatistics:\n").append("ERROR - Cannot get GroupStatistics by the group Hash !!!");
			            }
			            sbHelper.append("\n");
					}else{
						 sbHelper.append("Conversation View Information:\n")
				          	.append("Selected conversation id :").append(currentConversationId).append("\n")
				          	.append("Engine conversation id :").append(c.mEngineConversationId).append("\n");
			          collectConversationStructureInfo(c, sbHelper);
					}
					sbHelper.append("\n").append("--------END---------");
				}
				
			} catch (Exception e) {
				LOG.error("collectConversationInfo() - error while try to collect conversation info for report",e);
			} 
		}
	}

	private void collectConversationListInfo(Context context,
			MessageListContext conversationListContext, StringBuilder sbHelper) {

		// Declared outside the try so the finally block can close it even when the query or a
		// restore throws.
		Cursor c = null;
		try {

			Uri uri = Conversation.buildConversationListUri(
					conversationListContext.mAccountId,
					conversationListContext.getMailboxId(),
					conversationListContext.isMessageGroupModeEnabled(),
					conversationListContext.getMessageGroupMode()
							.getGroupConversationIdFilter());
			// A null cursor skips the whole section, so no markers are written.
			c = context.getContentResolver().query(uri,
					Conversation.CONTENT_PROJECTION, null, null, null);

			if (c != null) {

				sbHelper.append("--------START---------\n");
				sbHelper.append("Conversation display list information:\n");

				while (c.moveToNext()) {
					// A new Conversation per row keeps each restored record apart; one line is
					// appended per row.
					Conversation conv = new Conversation();
					conv.restore(c);
					appendConversationInfoToLog(conv, sbHelper);
					sbHelper.append("\n");
				}

				sbHelper.append("--------END---------");
			}
		} catch (Exception e) {
			LOG.error(
					"collectConversationListInfo() - error while try to collect conversation list information!",
					e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	private void appendConversationInfoToLog(Conversation conv, StringBuilder sbConvInfoHelper) {

		if (conv == null) {
			return;
		}
		sbConvInfoHelper.append("Conversation id:")
			.append(conv.mId)
		  .append(",EngineId:")
		    .append(conv.mEngineConversationId).append(",Attachment:")
			.append(conv.mHasAttachment).append(",Star:")
			.append(conv.mHasFavorite).append(",Invite:")
			.append(conv.mHasInvite).append(",Read:")
			.append(conv.mIsRead).append(",LocalCreate:")
			.append(conv.mLocalCreationTimeStamp).append(",AMCount:")
			.append(conv.mMessageCount).append(",TimeStamp:")
			.append(conv.mTimeStamp);
		
	}
	/**
	 * Looks up the engine's own record for this conversation and appends its message ids; if no
	 * record is found, nothing is appended.
	 */
	private void collectConversationStructureInfo(Conversation conversation, StringBuilder sb) {
		IConversationEx ex = DBManager.getInstance().getConversation(conversation.mAccountKey, (int)conversation.mEngineConversationId);
		if (ex!=null){
			Integer[] messagesIds = ex.getMessageIds();
			sb.append("Conversation ams:").append(Arrays.toString(messagesIds));
		}
	}
	
}
