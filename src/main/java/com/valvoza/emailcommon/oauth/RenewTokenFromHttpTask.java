package com.valvoza.emailcommon.oauth;

import android.content.Context;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.io.IOException;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refresh access token using the refresh token stored in the account.
 *
 */
public class RenewTokenFromHttpTask extends EmailAsyncTask<Void, Void, String> {
  /**
   * Means the refresh token was rejected and the user must authorize again. Transient failures use
   * IOException instead.
   */
  public static class RecoverFromWebGetTokenException extends Exception {
    private static final long serialVersionUID = 1L;

    public RecoverFromWebGetTokenException(final String msg) {
      super(msg);
    }
  }

  private static final Logger LOG = Logger.getLogger(RenewTokenFromHttpTask.class);

  // The task arguments
  private Context mContext;
  private long mAccountId;

  public RenewTokenFromHttpTask(final Context context, final long accountId) {
    super(null);
    mContext = context;
    mAccountId = accountId;
  }

  /**
   * Get the refresh token from the account.
   */
  private String getRefreshToken(final Account account) {
    final String storedToken = account.getOrCreateHostAuthRecv(mContext).mPassword;
    return OAuthUtil.getRefreshToken(storedToken);
  }

  /**
   * A null response becomes an IOException. An "error" key becomes
   * RecoverFromWebGetTokenException. A response without "access_token" also becomes an
   * IOException.
   */
  private String getAccessToken(final String refreshToken) throws IOException, RecoverFromWebGetTokenException {
    final JSONObject result = GoogleWebTokenUtils.getAccessToken(refreshToken);
    if (result == null) {
      // we didn't get a valid result
      throw new IOException("Fatal error. Didn't receive a valid result");
    }

    if (result.has("error")) {
      // the refresh token was rejected
      throw new RecoverFromWebGetTokenException("The refresh token is invalid. Request a new request token");
    }

    String access_token;
    try {
      access_token = result.getString("access_token");
    } catch (final JSONException e) {
      throw new IOException("Failed to get the access token. The result doesn't contains the access token Retry letter");
    }

    return access_token;
  }

  /**
   * On success returns the combined store string, not the bare access token. A missing account is
   * fatal. A missing or rejected refresh token is recoverable. Other I/O failures are fatal. Every
   * failure returns null.
   */
  @Override
  protected String doInBackground(final Void... params) {
    final Account account = Account.restoreAccountWithId(mContext, mAccountId);
    if (account == null) {
      LogMF.error(LOG, "RenewTokenFromHttpTask - Failed to open the account in local database: {0}", new Object[] { mAccountId });
      // TODO What should be done in this case?
      // for now, treat this as a fatal failure
      onFatalException(new NullPointerException("account is null"));
      return null;
    }

    final String refresh_token = getRefreshToken(account);
    if (refresh_token == null) {
      LogMF.error(LOG, "RenewTokenFromHttpTask - Failed to get refresh token. Need to start the authentication process again. accountId = {0}", new Object[] { mAccountId });
      // Tell the client to recover the token by asking for a new one
      onRecoverableException(null);
      return null;
    }

    try {
      final String access_token = getAccessToken(refresh_token);
      // The refresh token is kept next to the new access token, so the next renewal can use it
      // again.
      final String newToken = OAuthUtil.getStoreString(access_token, refresh_token);
      OAuthUtil.updateAccountToken(mContext, account, newToken);
      return newToken;
    } catch (final RecoverFromWebGetTokenException e) {
      onRecoverableException(e);
      return null;
    } catch (final IOException e) {
      onFatalException(e);
      return null;
    }
  }

  /**
   * Called from doInBackground, on the same thread as the request.
   */
  protected void onRecoverableException(final Exception ex) {
    // The default implementation is an empty one. Any client that is interested in the result should override this.
  }

  protected void onFatalException(final Exception ex) {
    // The default implementation is an empty one. Any client that is interested in the result should override this.
  }
}
