/*
 * Callback for actions on a single message, mostly keyed by message id, plus opening a contact's
 * settings by address and name.
 */
package com.valvoza.email.engine.activity;

public interface AtomicMessageActionCallback {
    public void onDelete(long messageId);
    public void onMarkRead(long messageId,boolean isRead);
    public void onFavorite(boolean isFavorite,long messageId);
    public void onReply(long messageId);
    public void onReplyAll(long messageId);
    public void onForward(long messageId);
    public void onContactSettings(String emailAddress,String displayName);

    public void onOpenOriginalMessage(long messageId);
}
