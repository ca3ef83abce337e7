/*
 * Callback for marking a conversation's email read or unread, by conversation id.
 */
package com.valvoza.email.engine.activity;

public interface ConversationActionCallback {
     public void onMarkConversationEmailAsRead(long conversationId, boolean isRead);
}
