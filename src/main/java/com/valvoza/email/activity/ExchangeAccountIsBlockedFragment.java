/*
 * Presents a blocked Exchange account screen with three actions: an upgrade button, a learn-more
 * link and a remove action. When blocking lifts, it leaves for the inbox. An account id enters
 * through newInstance and passes through the arguments and a static field into each click handler
 * and onResume. The combined-view id switches the remove flow to every account the blocking helper
 * reports as blocked. Removal goes through a nested confirmation dialog. That dialog gathers the
 * id and name sets, deletes each account through the controller, and then restarts the welcome
 * flow after a delay that grows with the account count. Both classes share one static analytics
 * manager, which is created again whenever a view or dialog is built.
 */
package com.valvoza.email.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvoza.email.Controller;
import com.valvoza.email.R;
import com.valvoza.email.RemoteBlockingHelper;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.report.AnalyticsManager;
import com.valvoza.emailcommon.report.context.BaseDialogFragment;

import java.util.HashSet;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Shown when an Exchange account is blocked; offers to upgrade or to remove the blocked account(s).
 **/
public class ExchangeAccountIsBlockedFragment extends BaseDialogFragment {
    /** Logger */
    static Logger LOG = Logger.getLogger(ExchangeAccountIsBlockedFragment.class);
    /**
     * Because this field is static, a value written by newInstance or onCreateView for one
     * instance is what every live instance's click handlers and onResume read.
     */
    private static long mAccountId;
    private static final String ARG_ACCOUNT_ID = "ExchangeAccountIsBlockedFragment.AccountId";
    /**
     * Assigned in onCreateView and again in the nested dialog's onCreateDialog. The click handlers
     * and the dialog's OK button rely on one of these having run first.
     */
    static AnalyticsManager sAnalyticsManager;

    /**
     * The id is kept in the fragment arguments and copied into a static field, which is shared by
     * every instance of this class.
     */
    public static final ExchangeAccountIsBlockedFragment newInstance(long accountId){
        ExchangeAccountIsBlockedFragment fragment = new ExchangeAccountIsBlockedFragment();
        mAccountId = accountId;
        Bundle args = new Bundle();
        args.putLong(ARG_ACCOUNT_ID, accountId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with uninstallFragment in onDestroyView, so each install made here is undone when
        // the view is torn down.
        UiUtilities.installFragment(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UiUtilities.uninstallFragment(this);
    }

    public ExchangeAccountIsBlockedFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The current static value is the fallback, so if the key is missing, the id from the
            // last newInstance call stays in use.
            mAccountId = getArguments().getLong(ARG_ACCOUNT_ID, mAccountId);
        }
        // A fresh analytics manager replaces the shared one each time this view is built. The
        // delete dialog replaces it again when it opens.
        sAnalyticsManager = new AnalyticsManager(getActivity(), null);

        View view = inflater.inflate(R.layout.add_exchange_account_blocked_dialog, container, false);
        Button upgradeButton = (Button)view.findViewById(R.id.exchange_account_blocked_upgrade_button);
        // Forced visible in code, whatever the layout's default is.
        upgradeButton.setVisibility(View.VISIBLE);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpgradeClick();
            }
        });

        Button switchToImapButton = (Button)view.findViewById(R.id.add_exchange_blocked_switch_to_imap_button);
        switchToImapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchToImapClicked();
            }
        });
        TextView whyLicencseText = (TextView) view.findViewById(R.id.why_purchase_textview);
        whyLicencseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLernMoreClicked(v);
            }
        });
        TextView removeButton = (TextView)view.findViewById(R.id.remove_account_button);
        removeButton.setVisibility(View.VISIBLE);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static id is read at click time, not at view creation, so a later
                // newInstance call changes which account this removes.
                onRemoveAccountClick(mAccountId);
            }
        });

        // Hidden after being wired, so the empty onSwitchToImapClicked handler has no visible
        // trigger on this screen.
        switchToImapButton.setVisibility(View.GONE);
        // Combined view id: the remove action covers all blocked accounts
        if (mAccountId == Account.ACCOUNT_ID_COMBINED_VIEW){
            removeButton.setText(R.string.remove_accounts);
        }

        //Update any fields that use optional account specific content:
        JSONObject content = RemoteBlockingHelper.getBlockedViewFreagmentExtraContentJson(getActivity());
        // Runs after the remove text is chosen, so any account-specific strings from the JSON
        // fetched above are applied last and can override it.
        RemoteBlockingHelper.populateAddExchangeAccountViewCustomStringsIfNeeded(view, content);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // Checked on every resume. If Exchange is no longer blocked when the user returns, for
        // example from the upgrade flow, they go straight to the inbox for the stored id.
        if (!RemoteBlockingHelper.isExchangeBlocked(activity)){
            Intent intent = Welcome.createOpenAccountInboxIntent(activity, mAccountId);
            // No longer blocked: open the inbox in a fresh task
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
    }
    
    private void onSwitchToImapClicked() {
        // Switching to IMAP is not available; the button is hidden.
    }
    
    private void onLernMoreClicked(View v) {
        RemoteBlockingHelper.openExchangeWhyUpgradeLandingPage(getActivity());
    }

    /**
     * the user asked to remove the blocked account
     */

    protected void onRemoveAccountClick(long accountId) {
        sAnalyticsManager.logEvent("blocked_exchange", "blocked_exchange_delete_button_clicked_ACT", "");
        LOG.info("Exchange Block Frament Remove Button Clicked");
        // The id is copied into the dialog's own arguments, and this fragment is recorded as the
        // dialog's target.
        DeleteBlockedExchangeAccountFragment dialogFragment = DeleteBlockedExchangeAccountFragment.newInstance(accountId, this);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Adding the transaction to the back stack lets Back close the confirmation and return to
        // this screen.
        ft.addToBackStack(null);
        dialogFragment.show(ft, DeleteBlockedExchangeAccountFragment.TAG);
    }

    protected void onUpgradeClick()
    {
        sAnalyticsManager.logEvent("blocked_exchange", "blocked_exchange_upgrade_button_clicked_ACT", "");
        // A second event is logged through the inherited logEvent, in addition to the shared
        // analytics manager above.
        logEvent("ExchangeBlockFramentUpgradeButtonClicked");

        LOG.info("Exchange Block Frament Upgrade Button Clicked");
        Activity activity = getActivity();
        // Passes the stored id on unchanged. In the combined view, this is the combined id itself.
        ContainerFragmentActivity.startExchangeUpgradeDetailsForInboxView(activity, mAccountId);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public String getBaseReportId(){
        // A fixed report id returned for this screen.
        return "message_list_blocked_fragment_SCR";
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only shows the send item when the menu contains one; this method never hides it.
        MenuItem sendItem = menu.findItem(R.id.send);
        if (sendItem != null) {
            sendItem.setVisible(true);
        }
    }

    /**
     * A confirmation dialog that turns one id into the set of accounts to delete and their display
     * names. It deletes them only if the user picks OK.
     */
    public static class DeleteBlockedExchangeAccountFragment extends DialogFragment {
        public static final String TAG = "DeleteBlockedExchangeAccountFragment";
        /**
         * Argument key for the account id.
         */
        private static final String BUNDLE_KEY_ACCOUNT_ID = "DeleteBlockedExchangeAccountFragment.Id";

        /**
         * Creates a new instance of the dialog.
         */
        public static DeleteBlockedExchangeAccountFragment newInstance(final long accountId, Fragment parentFragment) {
            final DeleteBlockedExchangeAccountFragment fragment =
                    new DeleteBlockedExchangeAccountFragment();
            final Bundle args = new Bundle();
            args.putLong(BUNDLE_KEY_ACCOUNT_ID, accountId);
            fragment.setArguments(args);
            fragment.setTargetFragment(parentFragment, 0);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            // Replaces the outer class's shared analytics manager with one tied to this dialog's
            // activity, before either button can log.
            sAnalyticsManager = new AnalyticsManager(activity, null);
            long accountId = getArguments().getLong(BUNDLE_KEY_ACCOUNT_ID);
            // Names and ids are kept in separate sets. If two blocked accounts share a display
            // name, that name appears once in the message, but both ids are still deleted.
            HashSet<String> accountNames = new HashSet<String>();
            HashSet<Long> accountIds = new HashSet<Long>();
            // In the combined view, every stored account is checked, and only those the helper
            // reports as blocked for the message list are collected.
            if (accountId == Account.ACCOUNT_ID_COMBINED_VIEW) {
                HashSet<Account> blockedAccounts = new HashSet<Account>();
                for (final Account account : Account.getAllAccounts(activity)) {
                    if (RemoteBlockingHelper.isMessageListViewBlockedForAccountId(activity, account.mId)) {
                        blockedAccounts.add(account);
                    }
                }
                for (Account blockedAccount : blockedAccounts) {
                    accountIds.add(blockedAccount.mId);
                    accountNames.add(blockedAccount.getDisplayName());
                }

            } else {
                // The result is used without a null check, so the id must name an existing
                // account.
                Account account =
                        Account.restoreAccountWithId(activity, accountId);
                String name = account.getDisplayName();
                accountNames.add(name);
                accountIds.add(accountId);

            }

            return generateDeleteAccountsDialog(activity, accountNames, accountIds);
        }

        private AlertDialog generateDeleteAccountsDialog(final Activity activity, HashSet<String> names, final HashSet<Long> accountIds) {

            String deleteMessage;
            // Any size other than one takes the multi-account text. For names Work and Home, the
            // list becomes "Work", newline, "Home", newline, in set order. With zero blocked
            // accounts, the list is empty.
            if (names.size() != 1) {
                String namesString = "";
                for (String name : names) {
                    namesString += "\"" + name + "\"\n";
                }
                deleteMessage = activity.getString(R.string.multi_account_delete_dlg_instructions_fmt, namesString);
            } else {
                // There is exactly one name here, so the iterator's first element is the only one.
                String name = names.iterator().next();
                deleteMessage =
                        activity.getString(R.string.account_delete_dlg_instructions_fmt, name);
            }

            // build the dialog
            return new AlertDialog.Builder(activity)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.account_delete_dlg_title)
                    .setMessage(deleteMessage)
                    .setPositiveButton(R.string.okay_action,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    sAnalyticsManager.logEvent("blocked_exchange", "blocked_exchange_delete_account_ACT", "");
                                    LOG.info("Exchange Blocked - fragment delete Account action");

                                    // Each id is deleted through the controller in turn, in
                                    // HashSet iteration order.
                                    for (long accountId : accountIds) {
                                        Controller.getInstance(activity).deleteAccount(accountId);
                                    }
                                    // The Handler binds to the looper of the thread running this
                                    // click callback, which is the UI thread.
                                    Handler handler = new Handler();
                                    // The delay is 800 ms per account. For example, two accounts
                                    // wait 1600 ms, while an empty set restarts at once.
                                    handler.postDelayed(new Runnable() {  //Waiting for the delete transactions to complete before reloading the app.
                                                            public void run() {
                                                                Welcome.actionStart(activity);
                                                            }
                                                        }, accountIds.size() * 800
                                    );
                                    // Dismisses immediately. The delayed restart still runs
                                    // afterwards, because the runnable holds the activity, not
                                    // this dialog.
                                    dismiss();
                                }
                            }
                    )
                    .setNegativeButton(R.string.cancel_action,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel only closes the dialog; nothing is deleted or logged.
                                    dismiss();
                                }
                            }
                    )
                    .create();
        }

    }

}
