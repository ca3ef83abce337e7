package com.valvoza.email.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valvoza.email.R;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.report.context.BaseActivity;
import com.valvoza.emailcommon.utility.IntentUtilities;

import org.apache.log4j.Logger;

/**
 * The launcher's "create shortcut" screen: lists the accounts, and returns a shortcut that opens
 * the inbox of the account picked.
 */
public class ShortcutPicker extends ListActivity {
    private static Logger LOG = Logger.getLogger(ShortcutPicker.class);

    private Account[] mAccounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher gets nothing unless an account is picked.
        setResult(RESULT_CANCELED);
        mAccounts = Account.getAllAccounts(this);
        final String[] names = new String[mAccounts.length];
        for (int i = 0; i < mAccounts.length; i++) {
            names[i] = mAccounts[i].getDisplayName();
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final Account account = mAccounts[position];
        LOG.info("onListItemClick() - shortcut for account " + account.mId);
        final Intent target = createShortcutTargetIntent(account);
        // Counted as an app start from a shortcut.
        target.putExtra(IntentUtilities.EXTRA_ACTION_SOURCE, BaseActivity.SOURCE_SHORTCUT);
        final Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, account.getDisplayName());
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher_email));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The intent the shortcut starts: the account's inbox.
     */
    protected Intent createShortcutTargetIntent(Account account) {
        final Intent intent = Welcome.createOpenAccountInboxIntent(this, account.mId);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
}
