package com.valvoza.email.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valvoza.email.activity.setup.AccountSetupBasics;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.report.ReportConstants;
import com.valvoza.emailcommon.report.context.BaseActivity;
import com.valvoza.emailcommon.utility.IntentUtilities;

import org.apache.log4j.Logger;

/**
 * The launcher activity, and the target every restart of the app goes through. It shows no
 * screen of its own: it opens the tutorial until the tutorial is done, the account selection
 * while there is no account, and otherwise the inbox of the given account, or of the default
 * account when none is given or the given one no longer exists.
 */
public class Welcome extends BaseActivity {
    /** Account whose inbox opens; absent means the default account. */
    public static final String EXTRA_ACCOUNT_ID = "ACCOUNT_ID";

    private static Logger LOG = Logger.getLogger(Welcome.class);

    public Welcome() {
        // The main activity: its start counts the app opens and sends the usage reports.
        super(true);
    }

    /**
     * Restarts the app in a new task, on the screen the current state calls for.
     */
    public static void actionStart(Context context) {
        final Intent intent = new Intent(context, Welcome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * @param accountId the account whose inbox opens, or -1 for the default account.
     */
    public static Intent createOpenAccountInboxIntent(Context context, long accountId) {
        final Intent intent = new Intent(context, Welcome.class);
        if (accountId != -1) {
            intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Preferences prefs = Preferences.getPreferences(this);
        if (prefs.getFirstRunTimer() == 0) {
            prefs.setFirstRunTimer();
            logEvent(ReportConstants.FIRST_RUN);
        }
    }

    /**
     * Routes after the main activity's start reports ran, then finishes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isFinishing()) {
            return;
        }
        if (Preferences.getPreferences(this).isNeedDisplayTutorial()) {
            LOG.info("onStart() - open the tutorial");
            TutorialActivity.actionStart(this);
        } else {
            long accountId = getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1);
            if (accountId == -1 || Account.restoreAccountWithId(this, accountId) == null) {
                accountId = Account.getDefaultAccountId(this);
            }
            if (accountId == -1) {
                LOG.info("onStart() - no account, open the account selection");
                AccountSetupBasics.displayAccountSelectionScreen(this);
            } else {
                LOG.info("onStart() - open the inbox of account " + accountId);
                final Intent intent = new Intent(this, EmailActivity.class);
                // Extras such as a push popup go on to the inbox; the start was counted here.
                intent.putExtras(getIntent());
                intent.removeExtra(IntentUtilities.EXTRA_ACTION_SOURCE);
                intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
                startActivity(intent);
            }
        }
        finish();
    }

    @Override
    public String getBaseReportId() {
        return ReportConstants.WELCOME_SCREEN_ID;
    }
}
