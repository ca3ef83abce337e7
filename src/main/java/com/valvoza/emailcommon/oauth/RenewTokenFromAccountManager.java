/*
 * Refreshes the Gmail OAuth access token of one locally stored account through Google Play
 * services. getToken loads the account by id, clears the access token now saved in its receive
 * host auth so the next request returns a fresh token rather than the cached one, requests a token
 * for the mail.google.com scope, and saves it as the password of both host auths. The saved string
 * is built with no refresh token, so any refresh token kept after the separator is dropped.
 * mContext and mEmail come from the parent task.
 */
package com.valvoza.emailcommon.oauth;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.valvoza.emailcommon.provider.Account;

import java.io.IOException;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * A simple task to refresh the oauth token of the given account.
 *
 */
public class RenewTokenFromAccountManager extends GetTokenFromAccountManagerTask {
  private static final Logger LOG = Logger.getLogger(RenewTokenFromAccountManager.class);
  private long mAccountId;

  public RenewTokenFromAccountManager(final Context context, final long accountId, final String email) {
    super(context, email);
    mAccountId = accountId;
  }

  /**
   * Only the part of the stored password before the separator is taken as the old access token.
   */
  private void cleanOldToken(final Account sapAccount) throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
    LogMF.info(LOG, "Need to clean the old token for this account: {0}", mAccountId);

    final String password = sapAccount.getOrCreateHostAuthRecv(mContext).mPassword;
    final String oldToken = OAuthUtil.getAccessToken(password);
    GoogleAuthUtil.clearToken(mContext, oldToken);
  }

  @Override
  protected String getToken() throws UserRecoverableAuthException, IOException, GoogleAuthException {
    final Account sapAccount = Account.restoreAccountWithId(mContext, mAccountId);
    // A missing account surfaces through the declared IOException; no token is cleared or
    // requested.
    if (sapAccount == null) {
      LogMF.error(LOG, "getToken() - Failed to open the account in local database: {0}", new Object[] { mAccountId });
      throw new IOException("Failed to open the account in local database");
    }

    // Clearing has to come before the request, or the cached old token could be handed back.
    cleanOldToken(sapAccount);

    final String token = GoogleAuthUtil.getTokenWithNotification(mContext.getApplicationContext(), mEmail, "oauth2:https://mail.google.com/", null);
    // store the new token in the account
    final String storeToken = OAuthUtil.getStoreString(token, null);
    // updateAccountToken catches and logs its own failures, so the new token is returned even if
    // saving it failed.
    OAuthUtil.updateAccountToken(mContext, sapAccount, storeToken);

    return token;
  }
}
