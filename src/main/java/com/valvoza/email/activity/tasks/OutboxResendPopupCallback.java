/*
 * Handles the two buttons of the outbox resend popup. Both close and accept hide the popup through
 * the supplied listener. Accept also requests a UI-driven refresh of the message list for the
 * stored account and mailbox.
 */
package com.valvoza.email.activity.tasks;

import android.content.Context;

import com.valvoza.email.RefreshManager;
import com.valvoza.ui.activity.callbacks.IMessagesPopupBuilderCallback;
import com.valvoza.ui.activity.callbacks.OnHideListner;

public class OutboxResendPopupCallback implements IMessagesPopupBuilderCallback {
    
    private Context mContext;
    private OnHideListner mListner;
    private long mAccountId;
    private long mMailboxId;

    public OutboxResendPopupCallback(Context context,  long accountId, long mailboxId, OnHideListner onHideListner) {
        mContext = context;
        mAccountId = accountId;
        mMailboxId = mailboxId;
        mListner = onHideListner;
    }

    @Override
    public void onClose() {
        mListner.onHide();
    }

    @Override
    public void onAccept() {
        // The popup is hidden before the refresh request, so it is already dismissed when the
        // refresh call runs.
        mListner.onHide();
        RefreshManager.getInstance(mContext).refreshMessageListUiDriven(mAccountId, mMailboxId, true);
    }

}
