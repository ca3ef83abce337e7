package com.valvoza.emailcommon.oauth;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.valvoza.emailcommon.provider.Account;

import java.io.IOException;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Gets, stores and refreshes the OAuth tokens of Gmail accounts. Results come back through a
 * {@link Callback}.
 */
public class GoogleOAuthHelper {
    private static final Logger LOG = Logger.getLogger(GoogleOAuthHelper.class);

    /** The scope of IMAP and SMTP access to Gmail */
    public static final String GMAIL_SCOPE = "oauth2:https://mail.google.com/";

    /** Request codes of the screens started for a result (see GoogleAccountSetupActivity) */
    public static final int REQUEST_CODE_RECOVER = 10002;
    public static final int REQUEST_CODE_ADD_ACCOUNT = 10003;

    /** The e-mail that stands for "a Google account not yet on the device" */
    private static final String ADD_NEW_ACCOUNT = "add_new";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public interface Callback {
        /** The user must act (authorize again) before a token can be had. */
        void onRecoverableException(Exception e);

        void onFinished(String email, String token);

        void onFatalException(Exception e);
    }

    /**
     * Gets a token for the address. For "add_new" the device's add-account screen is started
     * first, and its result comes back through {@link #onAddNewAccountResult}.
     */
    public static void getTokenAsync(final String email, final Activity activity, final Callback callback) {
        if (ADD_NEW_ACCOUNT.equals(email)) {
            startAddAccount(activity, callback);
            return;
        }
        new GetTokenFromAccountManagerTask(activity.getApplicationContext(), email) {
            private Exception mError;

            @Override
            protected String getToken() throws UserRecoverableAuthException, IOException, GoogleAuthException {
                try {
                    return GoogleAuthUtil.getTokenWithNotification(mContext, mEmail, GMAIL_SCOPE, null);
                } catch (UserRecoverableAuthException e) {
                    mError = e;
                    throw e;
                } catch (IOException e) {
                    mError = e;
                    throw e;
                } catch (GoogleAuthException e) {
                    mError = e;
                    throw e;
                }
            }

            @Override
            protected void onSuccess(String token) {
                if (token != null) {
                    callback.onFinished(mEmail, token);
                    return;
                }
                Intent recoverIntent = mError instanceof UserRecoverableAuthException
                        ? ((UserRecoverableAuthException) mError).getIntent() : null;
                if (recoverIntent != null) {
                    // The user authorizes on that screen; onRecoverActivityResult asks again
                    activity.startActivityForResult(recoverIntent, REQUEST_CODE_RECOVER);
                    callback.onRecoverableException(mError);
                } else {
                    callback.onFatalException(mError);
                }
            }
        }.executeParallel();
    }

    /**
     * The user came back from the authorization screen with RESULT_OK: ask for the token again.
     */
    public static void onRecoverActivityResult(String email, Activity activity, Callback callback) {
        getTokenAsync(email, activity, callback);
    }

    /**
     * The add-account screen came back with RESULT_OK: its result holds the new account's name
     * and token.
     */
    public static void onAddNewAccountResult(Intent data, Callback callback) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String token = data == null ? null : data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        if (email == null || token == null) {
            callback.onFatalException(new GoogleAuthException("No account or token from the add account screen"));
            return;
        }
        callback.onFinished(email, token);
    }

    /**
     * Stores the token as the password of both HostAuths of the account.
     */
    public static void storeTokenAsync(Context context, long accountId, String token) {
        OAuthUtil.updateAccountTokenAsync(context, accountId, OAuthUtil.getStoreString(token, null));
    }

    /**
     * Gets a new token for the account and stores it: from its refresh token where it has one,
     * else from the device's account manager.
     */
    public static void refreshTokenAsync(Context context, long accountId, final String email, final Callback callback) {
        final Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) {
            LogMF.error(LOG, "refreshTokenAsync() - no account {0}", new Object[] { accountId });
            callback.onFatalException(new IOException("No account " + accountId));
            return;
        }
        String refreshToken = OAuthUtil.getRefreshToken(account.getOrCreateHostAuthRecv(context).mPassword);
        if (refreshToken != null) {
            new RenewTokenFromHttpTask(context, accountId) {
                @Override
                protected void onRecoverableException(Exception ex) {
                    callback.onRecoverableException(ex);
                }

                @Override
                protected void onFatalException(Exception ex) {
                    callback.onFatalException(ex);
                }

                @Override
                protected void onSuccess(String storeString) {
                    if (storeString != null) {
                        callback.onFinished(email, OAuthUtil.getAccessToken(storeString));
                    }
                }
            }.executeParallel();
        } else {
            new RenewTokenFromAccountManager(context, accountId, email) {
                @Override
                protected void onSuccess(String token) {
                    if (token != null) {
                        callback.onFinished(email, token);
                    } else {
                        // Only the user can give access again
                        callback.onRecoverableException(new GoogleAuthException("No new token for " + email));
                    }
                }
            }.executeParallel();
        }
    }

    private static void startAddAccount(final Activity activity, final Callback callback) {
        AccountManager.get(activity).addAccount(GOOGLE_ACCOUNT_TYPE, GMAIL_SCOPE, null, null, null,
                new android.accounts.AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            Intent intent = future.getResult().getParcelable(AccountManager.KEY_INTENT);
                            activity.startActivityForResult(intent, REQUEST_CODE_ADD_ACCOUNT);
                        } catch (Exception e) {
                            LOG.error("startAddAccount() - the add account screen can't be started", e);
                            callback.onFatalException(e);
                        }
                    }
                }, null);
    }
}
