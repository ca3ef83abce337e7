package com.valvoza.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import com.valvoza.email.R;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.report.context.BaseDialogFragment;

import java.util.ArrayList;

/**
 * Lists the mailboxes of the conversations' account that can take moved messages, and tells the
 * target fragment (a {@link Callback}) which one the user picked.
 */
public class MoveMessageToDialog extends BaseDialogFragment {
    private static final String ARG_CONVERSATION_IDS = "conversationIds";
    private static final String ARG_CONVERSATION_TYPES = "conversationTypes";
    private static final String ARG_CURRENT_MAILBOX_ID = "currentMailboxId";

    /** Mailboxes of the account other than the current one that can hold moved mail. */
    private static final String MAILBOX_SELECTION = "accountKey=? AND _id!=? AND type IN (0,1,6,7)";

    public interface Callback {
        public void onMoveToMailboxSelected(long newMailboxId, long[] conversationIds, int[] conversationTypes);
    }

    /**
     * @param callbackFragment the fragment, a {@link Callback}, that is told the choice
     */
    public static MoveMessageToDialog newInstance(long[] conversationIds, int[] conversationTypes,
            long currentMailboxId, Fragment callbackFragment) {
        MoveMessageToDialog dialog = new MoveMessageToDialog();
        Bundle args = new Bundle();
        args.putLongArray(ARG_CONVERSATION_IDS, conversationIds);
        args.putIntArray(ARG_CONVERSATION_TYPES, conversationTypes);
        args.putLong(ARG_CURRENT_MAILBOX_ID, currentMailboxId);
        dialog.setArguments(args);
        dialog.setTargetFragment(callbackFragment, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final long[] conversationIds = getArguments().getLongArray(ARG_CONVERSATION_IDS);
        final int[] conversationTypes = getArguments().getIntArray(ARG_CONVERSATION_TYPES);
        final long currentMailboxId = getArguments().getLong(ARG_CURRENT_MAILBOX_ID);

        final ArrayList<Long> mailboxIds = new ArrayList<Long>();
        final ArrayList<String> mailboxNames = new ArrayList<String>();
        Conversation conversation = Conversation.restoreConversationWithId(getActivity(), conversationIds[0]);
        if (conversation != null) {
            Cursor c = getActivity().getContentResolver().query(Mailbox.CONTENT_URI, Mailbox.CONTENT_PROJECTION,
                    MAILBOX_SELECTION, new String[] { String.valueOf(conversation.mAccountKey),
                            String.valueOf(currentMailboxId) }, "type ASC, displayName ASC");
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        Mailbox mailbox = EmailContent.getContent(c, Mailbox.class);
                        mailboxIds.add(mailbox.mId);
                        mailboxNames.add(mailbox.mDisplayName);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.move_to_folder_dialog_title)
                .setItems(mailboxNames.toArray(new String[mailboxNames.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Callback) getTargetFragment()).onMoveToMailboxSelected(mailboxIds.get(which),
                                conversationIds, conversationTypes);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public String getBaseReportId() {
        return "move_message_to_SCR";
    }
}
