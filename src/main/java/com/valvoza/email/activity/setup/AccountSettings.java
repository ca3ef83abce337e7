package com.valvoza.email.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valvoza.email.R;
import com.valvoza.email.activity.Welcome;
import com.valvoza.email.activity.setup.accountselect.AccountSelectionActivity;
import com.valvoza.email.activity.vip.VipSettingsFragment;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.report.context.BasePreferenceActivity;

import java.util.List;

/**
 * The settings: one entry per account (AccountSettingsFragment), then the general, VIP and report
 * settings, and adding an account. Opened on one account's settings from the inbox, compose and
 * the notifications; for a login failure it offers to fix the password at once.
 */
public class AccountSettings extends BasePreferenceActivity implements
        RestartablePreferenceFragment.IRestartableActivityCallback {

    private static final String EXTRA_LOGIN_WARNING_FOR_ACCOUNT = "AccountSettings.login_warning_for_account";

    private boolean mShouldRestart;

    public static void actionSettings(Activity fromActivity, long accountId) {
        fromActivity.startActivity(createAccountSettingsIntent(fromActivity, accountId, null));
    }

    /**
     * @param loginWarningAccountName when the login of the account failed, its name: the settings
     *        then start by asking for the account's password (or Google sign-in)
     */
    public static Intent createAccountSettingsIntent(Context context, long accountId, String loginWarningAccountName) {
        Intent i = new Intent(context, AccountSettings.class);
        Bundle args = new Bundle();
        args.putLong(AccountSettingsFragment.ARG_ACCOUNT_ID, accountId);
        i.putExtra(EXTRA_SHOW_FRAGMENT, AccountSettingsFragment.class.getName());
        i.putExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
        if (loginWarningAccountName != null) {
            i.putExtra(EXTRA_LOGIN_WARNING_FOR_ACCOUNT, loginWarningAccountName);
        }
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (savedInstanceState == null && intent.hasExtra(EXTRA_LOGIN_WARNING_FOR_ACCOUNT)) {
            Bundle args = intent.getBundleExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS);
            AccountSettingsFragment.fixLogin(this, args.getLong(AccountSettingsFragment.ARG_ACCOUNT_ID));
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        for (Account account : Account.getAllAccounts(this)) {
            Header header = new Header();
            header.title = account.getDisplayName();
            header.summary = account.getEmailAddress();
            header.fragment = AccountSettingsFragment.class.getName();
            header.fragmentArguments = new Bundle();
            header.fragmentArguments.putLong(AccountSettingsFragment.ARG_ACCOUNT_ID, account.mId);
            target.add(header);
        }
        loadHeadersFromResource(R.xml.settings_headers, target);
        Header addAccount = new Header();
        addAccount.titleRes = R.string.add_account_action;
        addAccount.intent = new Intent(this, AccountSelectionActivity.class);
        target.add(addAccount);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return AccountSettingsFragment.class.getName().equals(fragmentName)
                || GeneralPreferences.class.getName().equals(fragmentName)
                || VipSettingsFragment.class.getName().equals(fragmentName)
                || ReportsPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void setShouldRestart() {
        mShouldRestart = true;
    }

    /**
     * A change to how the lists are drawn takes effect by starting the app again.
     */
    @Override
    public void finish() {
        super.finish();
        if (mShouldRestart) {
            Welcome.actionStart(this);
        }
    }

    @Override
    public String getBaseReportId() {
        return "account_settings_SCR";
    }
}
