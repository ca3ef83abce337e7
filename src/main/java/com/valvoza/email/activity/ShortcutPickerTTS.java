package com.valvoza.email.activity;

import android.content.Intent;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.ui.activity.AutoReadingActivity;

/**
 * The read-aloud shortcut: the account picked gets a shortcut that reads its inbox aloud.
 */
public class ShortcutPickerTTS extends ShortcutPicker {
    private static final int MAILBOX_TYPE_INBOX = 0;

    @Override
    protected Intent createShortcutTargetIntent(Account account) {
        final long inboxId = Mailbox.findMailboxOfType(this, account.mId, MAILBOX_TYPE_INBOX);
        return AutoReadingActivity.createAutoReadingModeIntent(this, account.mId, inboxId,
                Preferences.isEmailGroupingEnabled(), -1L);
    }
}
