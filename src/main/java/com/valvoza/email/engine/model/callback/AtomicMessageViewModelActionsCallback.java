package com.valvoza.email.engine.model.callback;

/**
 * Callbacks for actions performed on a message view model.
 */
public interface AtomicMessageViewModelActionsCallback {

    /**
     * Called when the user wants to mark a message as read/unread.
     */
    public void onSetMessageRead(long messageId, boolean isRead);

    /**
     * Called when the user wants to mark a message as favorite/unfavorite.
     */
    public void onSetMessageFavorite(boolean favorite, long messageId);


}
