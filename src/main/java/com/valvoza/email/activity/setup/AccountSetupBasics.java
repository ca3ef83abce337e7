package com.valvoza.email.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valvoza.email.EmailAddressValidator;
import com.valvoza.email.MessagingExceptionStrings;
import com.valvoza.email.R;
import com.valvoza.email.RemoteBlockingHelper;
import com.valvoza.email.activity.Listners.OnShowPasswordCheckBoxListener;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.email.activity.setup.accountselect.AccountSelectionActivity;
import com.valvoza.email.activity.view.AddExchangeAcountBlockedDialog;
import com.valvoza.email.mail.Store;
import com.valvoza.emailcommon.Configuration;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.oauth.OAuthUtil;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.exchange.EasSyncService;
import com.valvoza.ui.activity.GeneralAccountSetupProgressDialog;

import org.apache.log4j.Logger;

/**
 * The first setup screen: the address and password of a new account, and its servers when they
 * are not known from the address (manual setup, Exchange, unknown domains). Next checks the
 * incoming server; on success the account is saved (still incomplete) and AccountSetupOptions
 * follows. A Gmail account signed in with OAuth skips the form and is checked at once. A progress
 * dialog shows while the server is checked; cancelling it stops the check and saves nothing.
 */
public class AccountSetupBasics extends AccountSetupActivity implements View.OnClickListener, TextWatcher,
        GeneralAccountSetupProgressDialog.ICancelAccountSetupDialog {
    private static final Logger LOG = Logger.getLogger(AccountSetupBasics.class);

    private static final String EXTRA_EMAIL = "AccountSetupBasics.email";
    private static final String EXTRA_TYPE = "AccountSetupBasics.type";
    private static final String EXTRA_TOKEN = "AccountSetupBasics.token";
    private static final String EXTRA_MANUAL = "AccountSetupBasics.manual";
    private static final String EXTRA_EXCHANGE = "AccountSetupBasics.exchange";

    private static final int IMAP_PORT = 143;
    private static final int IMAP_SSL_PORT = 993;
    private static final int SMTP_PORT = 587;
    private static final int SMTP_SSL_PORT = 465;
    private static final int EAS_SSL_PORT = 443;
    private static final int EAS_PORT = 80;

    private final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();

    private EditText mEmailView;
    private EditText mPasswordView;
    private CheckBox mAgreeTermsView;
    private View mServerSettingsView;
    private EditText mIncomingServerView;
    private EditText mIncomingPortView;
    private EditText mOutgoingServerView;
    private EditText mOutgoingPortView;
    private EditText mDomainView;
    private CheckBox mSslView;
    private TextView mErrorView;
    private Button mNextButton;

    private boolean mExchange;
    private String mToken;
    private String mType;
    private EmailAsyncTask<Void, Void, MessagingException> mCheckTask;
    private GeneralAccountSetupProgressDialog mProgressDialog;

    public static void actionNewAccount(Activity fromActivity) {
        Intent i = new Intent(fromActivity, AccountSetupBasics.class);
        i.putExtra(EXTRA_MANUAL, true);
        fromActivity.startActivity(i);
    }

    /**
     * @param email the address to fill in, or null
     * @param type the provider picked on the selection screen (accounts_names_array), or null
     */
    public static void actionNewSpecifiedAccount(Context context, String email, String type) {
        Intent i = new Intent(context, AccountSetupBasics.class);
        i.putExtra(EXTRA_EMAIL, email);
        i.putExtra(EXTRA_TYPE, type);
        context.startActivity(i);
    }

    public static void actionNewSpecifiedOauthAccount(Context context, String email, String token, String type) {
        Intent i = new Intent(context, AccountSetupBasics.class);
        i.putExtra(EXTRA_EMAIL, email);
        i.putExtra(EXTRA_TOKEN, token);
        i.putExtra(EXTRA_TYPE, type);
        context.startActivity(i);
    }

    public static Intent actionSetupExchangeNormalModeIntent(Context context) {
        Intent i = new Intent(context, AccountSetupBasics.class);
        i.putExtra(EXTRA_EXCHANGE, true);
        return i;
    }

    public static void displayAccountSelectionScreen(Context context) {
        context.startActivity(new Intent(context, AccountSelectionActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        AccountAuthenticatorResponse response =
                intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            SetupData.setAccountAuthenticatorResponse(response);
        }
        mExchange = intent.getBooleanExtra(EXTRA_EXCHANGE, false);
        mToken = intent.getStringExtra(EXTRA_TOKEN);
        mType = intent.getStringExtra(EXTRA_TYPE);

        setContentView(R.layout.account_setup_basics);
        mEmailView = UiUtilities.getView(this, R.id.account_email);
        mPasswordView = UiUtilities.getView(this, R.id.account_password);
        mAgreeTermsView = UiUtilities.getView(this, R.id.agree_terms_of_service);
        mServerSettingsView = UiUtilities.getView(this, R.id.account_server_settings);
        mIncomingServerView = UiUtilities.getView(this, R.id.account_incoming_server);
        mIncomingPortView = UiUtilities.getView(this, R.id.account_incoming_port);
        mOutgoingServerView = UiUtilities.getView(this, R.id.account_outgoing_server);
        mOutgoingPortView = UiUtilities.getView(this, R.id.account_outgoing_port);
        mDomainView = UiUtilities.getView(this, R.id.account_domain);
        mSslView = UiUtilities.getView(this, R.id.account_ssl);
        mErrorView = UiUtilities.getView(this, R.id.account_setup_error);
        mNextButton = UiUtilities.getView(this, R.id.next);
        CheckBox showPassword = UiUtilities.getView(this, R.id.show_password);
        showPassword.setOnCheckedChangeListener(new OnShowPasswordCheckBoxListener(mPasswordView, showPassword,
                new OnShowPasswordCheckBoxListener.OnShowPasswordCallBack() {
                    @Override
                    public void onCheckedPasswordCallBack(boolean isChecked) {
                        logEvent("account_setup_SCR_PAR", "show_password_BTN", isChecked ? "checked" : "un_checked");
                    }
                }));
        mNextButton.setOnClickListener(this);
        mEmailView.addTextChangedListener(this);
        mPasswordView.addTextChangedListener(this);
        mAgreeTermsView.setOnClickListener(this);

        String email = intent.getStringExtra(EXTRA_EMAIL);
        if (email != null) {
            mEmailView.setText(email);
        }
        boolean manual = intent.getBooleanExtra(EXTRA_MANUAL, false);
        mServerSettingsView.setVisibility(manual || mExchange ? View.VISIBLE : View.GONE);
        // Exchange sends through its one server, and names a domain
        UiUtilities.setVisibilitySafe(mOutgoingServerView, mExchange ? View.GONE : View.VISIBLE);
        UiUtilities.setVisibilitySafe(mOutgoingPortView, mExchange ? View.GONE : View.VISIBLE);
        UiUtilities.setVisibilitySafe(mDomainView, mExchange ? View.VISIBLE : View.GONE);
        View bypass = UiUtilities.getView(this, R.id.bypass_exchange);
        bypass.setVisibility(mExchange && Configuration.isExchangeBypassPermitted(this) ? View.VISIBLE : View.GONE);
        bypass.setOnClickListener(this);
        validateFields();

        if (mToken != null && savedInstanceState == null) {
            // Signed in already: nothing to type
            mEmailView.setEnabled(false);
            checkSettings(buildOAuthAccount(email, mToken));
        }
    }

    @Override
    public void onDestroy() {
        mTaskTracker.cancellAllInterrupt();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.next) {
            onNext();
        } else if (id == R.id.bypass_exchange) {
            ExchangeAccountBypassDialogFragment.newInstance(R.string.account_setup_bypass_exchange_title,
                    R.string.account_setup_bypass_exchange_message).show(getFragmentManager(), "bypass_exchange");
        } else {
            validateFields();
        }
    }

    private void validateFields() {
        boolean valid = new EmailAddressValidator().isValid(mEmailView.getText().toString().trim())
                && mPasswordView.getText().length() > 0 && mAgreeTermsView.isChecked();
        mNextButton.setEnabled(valid);
        AccountSettingsUtils.checkPasswordSpaces(this, mPasswordView);
    }

    private void onNext() {
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        logEvent("add_account", "account_setup_next_ACT", mType == null ? "" : mType);
        if (mExchange) {
            if (RemoteBlockingHelper.isExchangeBlocked(this)) {
                AddExchangeAcountBlockedDialog.newInstance().show(getFragmentManager(), "purchase_upgrade");
                return;
            }
            checkSettings(buildExchangeAccount(email, password));
            return;
        }
        if (mServerSettingsView.getVisibility() != View.VISIBLE) {
            String domain = email.substring(email.indexOf('@') + 1);
            AccountSettingsUtils.Provider provider = AccountSettingsUtils.findProviderForDomain(this, domain);
            if (provider == null) {
                // Not a known domain: the user gives the servers, starting from the usual names
                mIncomingServerView.setText("imap." + domain);
                mIncomingPortView.setText(Integer.toString(IMAP_SSL_PORT));
                mOutgoingServerView.setText("smtp." + domain);
                mOutgoingPortView.setText(Integer.toString(SMTP_SSL_PORT));
                mSslView.setChecked(true);
                mServerSettingsView.setVisibility(View.VISIBLE);
                return;
            }
            provider.expandTemplates(email);
            Account account = newAccount(email, 0);
            setHostAuthFromUri(account.getOrCreateHostAuthRecv(this), provider.incomingUri,
                    provider.incomingUsername, password);
            setHostAuthFromUri(account.getOrCreateHostAuthSend(this), provider.outgoingUri,
                    provider.outgoingUsername, password);
            checkSettings(account);
            return;
        }
        int flags = mSslView.isChecked() ? Store.FLAG_SSL : 0;
        Account account = newAccount(email, 0);
        setHostAuth(account.getOrCreateHostAuthRecv(this), "imap", mIncomingServerView, mIncomingPortView,
                flags, mSslView.isChecked() ? IMAP_SSL_PORT : IMAP_PORT, email, password);
        setHostAuth(account.getOrCreateHostAuthSend(this), "smtp", mOutgoingServerView, mOutgoingPortView,
                flags, mSslView.isChecked() ? SMTP_SSL_PORT : SMTP_PORT, email, password);
        checkSettings(account);
    }

    private Account newAccount(String email, int flags) {
        Account account = new Account();
        account.mEmailAddress = email;
        account.mDisplayName = email;
        // Deleting here deletes on the server too
        account.mFlags = Account.FLAGS_INCOMPLETE | (2 << Account.FLAGS_DELETE_POLICY_SHIFT) | flags;
        account.mIsDefault = Account.getDefaultAccountId(this) == -1;
        return account;
    }

    private Account buildOAuthAccount(String email, String token) {
        Account account = newAccount(email, Account.FLAGS_OAUTH);
        String domain = email.substring(email.indexOf('@') + 1);
        AccountSettingsUtils.Provider provider = AccountSettingsUtils.findProviderForDomain(this, domain);
        if (provider == null) {
            provider = AccountSettingsUtils.findProviderForDomain(this, "gmail.com");
        }
        provider.expandTemplates(email);
        String password = OAuthUtil.getStoreString(token, null);
        setHostAuthFromUri(account.getOrCreateHostAuthRecv(this), provider.incomingUri, email, password);
        setHostAuthFromUri(account.getOrCreateHostAuthSend(this), provider.outgoingUri, email, password);
        return account;
    }

    private Account buildExchangeAccount(String email, String password) {
        Account account = newAccount(email, 0);
        HostAuth recv = account.getOrCreateHostAuthRecv(this);
        setHostAuth(recv, "eas", mIncomingServerView, mIncomingPortView,
                mSslView.isChecked() ? Store.FLAG_SSL : 0, mSslView.isChecked() ? EAS_SSL_PORT : EAS_PORT,
                email, password);
        recv.mDomain = mDomainView.getText().toString().trim();
        // Exchange sends through the server it reads from
        account.mHostAuthSend = recv;
        return account;
    }

    private static void setHostAuth(HostAuth hostAuth, String protocol, EditText server, EditText port,
            int flags, int defaultPort, String login, String password) {
        hostAuth.mProtocol = protocol;
        hostAuth.mAddress = server.getText().toString().trim();
        String portText = port.getText().toString().trim();
        try {
            hostAuth.mPort = TextUtils.isEmpty(portText) ? defaultPort : Integer.parseInt(portText);
        } catch (NumberFormatException e) {
            hostAuth.mPort = defaultPort;
        }
        hostAuth.mFlags = flags;
        hostAuth.setLogin(login, password);
    }

    /**
     * From a provider uri: imap(s)://host[:port] or smtp(s)://host[:port].
     */
    private static void setHostAuthFromUri(HostAuth hostAuth, String uriString, String login, String password) {
        Uri uri = Uri.parse(uriString);
        String scheme = uri.getScheme();
        boolean ssl = scheme.endsWith("s");
        hostAuth.mProtocol = ssl ? scheme.substring(0, scheme.length() - 1) : scheme;
        hostAuth.mAddress = uri.getHost();
        hostAuth.mFlags = ssl ? Store.FLAG_SSL : 0;
        if (uri.getPort() != -1) {
            hostAuth.mPort = uri.getPort();
        } else if ("imap".equals(hostAuth.mProtocol)) {
            hostAuth.mPort = ssl ? IMAP_SSL_PORT : IMAP_PORT;
        } else {
            hostAuth.mPort = ssl ? SMTP_SSL_PORT : SMTP_PORT;
        }
        hostAuth.setLogin(login, password);
    }

    /**
     * Logs in to the incoming server; on success saves the account and goes on to the options.
     */
    private void checkSettings(final Account account) {
        mErrorView.setVisibility(View.GONE);
        mNextButton.setEnabled(false);
        final Context context = getApplicationContext();
        mProgressDialog = GeneralAccountSetupProgressDialog.newInstance(R.string.account_setup_check_settings_msg, this);
        mProgressDialog.show(getFragmentManager(), GeneralAccountSetupProgressDialog.TAG);
        mCheckTask = new EmailAsyncTask<Void, Void, MessagingException>(mTaskTracker) {
            @Override
            protected MessagingException doInBackground(Void... params) {
                try {
                    if ("eas".equals(account.getProtocol(context))) {
                        // Exchange has no mail store: the ActiveSync client checks the server
                        EasSyncService.validateAccount(context, account);
                    } else {
                        Store store = Store.getInstance(account, context);
                        if (store == null) {
                            throw new MessagingException("No mail store for " + account.getProtocol(context));
                        }
                        store.getFolder("INBOX").exists();
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    AccountSettingsUtils.commitSettings(context, account);
                    SetupData.setAccount(account);
                    return null;
                } catch (MessagingException e) {
                    LOG.warn("checkSettings() - the server check failed for " + account.mEmailAddress, e);
                    return e;
                }
            }

            @Override
            protected void onSuccess(MessagingException e) {
                mProgressDialog.dismissAllowingStateLoss();
                if (e == null) {
                    AccountSetupOptions.actionOptions(AccountSetupBasics.this);
                    finish();
                    return;
                }
                String message = e.getExceptionType() == MessagingException.AUTHENTICATION_FAILED
                        ? getString(R.string.account_setup_failed_dlg_auth_message)
                        : MessagingExceptionStrings.getErrorString(AccountSetupBasics.this, e);
                mErrorView.setText(message);
                mErrorView.setVisibility(View.VISIBLE);
                validateFields();
            }
        };
        mCheckTask.executeParallel();
    }

    /**
     * The progress dialog's Cancel: the check's result is dropped and the form can be sent again.
     * In an activity recreated under the dialog there is no check: the old one ended at its destroy.
     */
    @Override
    public void onCancelSetupAccountProgressDialog() {
        if (mCheckTask != null) {
            mCheckTask.cancel(true);
        }
        validateFields();
    }

    @Override
    public void afterTextChanged(Editable s) {
        validateFields();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public String getBaseReportId() {
        return "INST_2_account_setup_basics_SCR";
    }
}
