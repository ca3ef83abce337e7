/*
 * Checks in the background whether a mailbox still holds messages and, if it does, shows a custom
 * toast offering to resend them. doInBackground counts message rows whose mailboxKey equals
 * mMailboxId. onSuccess returns on false; on true it inflates the popup layout, fills it through
 * MessagesPopupBuilder and wires an OutboxResendPopupCallback that receives the account, mailbox
 * and toast.
 */
package com.valvoza.email.activity.tasks;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;

import com.valvoza.email.R;
import com.valvoza.email.activity.MessagesPopupBuilder;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.ui.activity.ToastCustomView;
import com.valvoza.ui.activity.ToastManager;
import com.valvoza.ui.activity.callbacks.IMessagesPopupBuilderCallback;

public class CheckOutboxNeedRefreshTask extends EmailAsyncTask<Void, Void, Boolean> {
    
    /**
     * The mailbox id is bound as a selection argument, not concatenated into the SQL.
     */
    private static final String MAILBOX_KEY = "mailboxKey=?";
    private final Context mContext;
    private long mAccountId;
    private final long mMailboxId;

    public CheckOutboxNeedRefreshTask(Context context, EmailAsyncTask.Tracker tracker, long accountId, long mailboxId) {
        super(tracker);
        mContext = context;
        mAccountId = accountId;
        mMailboxId = mailboxId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Cursor outboxMessagesCursor = null;
        try{
            // Only the id column is projected because just the row count is used.
            outboxMessagesCursor = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI, EmailContent.Message.ID_COLUMN_PROJECTION, MAILBOX_KEY, new String[]{String.valueOf(mMailboxId)}, null);
            // ContentResolver.query may return null, which is treated here as no messages to
            // resend.
            if (outboxMessagesCursor == null){
                return false;
            }
            
            if(outboxMessagesCursor.getCount() > 0){
                return true;
            }
        } finally{
            if(outboxMessagesCursor != null)
            outboxMessagesCursor.close();
        }
        return false;
        
    }

    @Override
    protected void onSuccess(Boolean result) {
        if(!result){
            return;
        }
        
        // display the toast
        View syncDisableToastLayout = LayoutInflater.from(mContext).inflate(R.layout.sync_disabled_popup, null);
        // The toast is built before the callback because OutboxResendPopupCallback takes it as an
        // argument.
        ToastCustomView toast = ToastManager.getInstance().getToast(syncDisableToastLayout, 5000);
        int toastStringId = R.string.resend_messages_toast;
        IMessagesPopupBuilderCallback popupCallback = new OutboxResendPopupCallback(mContext, mAccountId, mMailboxId, toast);
        MessagesPopupBuilder messagePopupBuilder = new MessagesPopupBuilder(syncDisableToastLayout);
        messagePopupBuilder.showMessagesPopup(R.drawable.message_popup_enhance, mContext.getResources().getString(toastStringId), popupCallback);
        // The toast is shown last, after the builder has filled its layout.
        toast.show();

        
    }

}
