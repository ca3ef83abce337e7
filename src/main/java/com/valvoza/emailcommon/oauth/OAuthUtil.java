package com.valvoza.emailcommon.oauth;

import android.content.Context;

import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * A utility class for constructing/parsing oauth stuff
 *
 */
public class OAuthUtil {
  /**
   * Separates the access token from the refresh token in the stored password. split() reads it as
   * a regex, where "%" is a plain character. A token that contained it would be cut in the wrong
   * place.
   */
  private static final String SEPARATOR = "%";
  private static final Logger LOG = Logger.getLogger(OAuthUtil.class);

  /**
   * Constructs the store string that saved as the password for account. Currently we save the access token and the refresh token
   * if exists
   *
   * @param accessToken
   *          the access token part
   * @param refreshToken
   *          the refresh token. This part can be null
   */
  public static String getStoreString(final String accessToken, final String refreshToken) {
    // With no refresh token the store string is the bare access token, e.g. "abc". With one it is
    // "abc%def".
    if (refreshToken == null) {
      return accessToken;
    }

    return accessToken + SEPARATOR + refreshToken;
  }

  /**
   * Get access token from the store string. The token should be at the start
   *
   * @param storeString
   *          a store string in the saved password in the account
   */
  public static String getAccessToken(final String storeString) {
    if (storeString == null) {
      return null;
    }

    // The first field is the access token whether or not a separator is present.
    final String[] strings = storeString.split(SEPARATOR);
    return strings[0];
  }

  public static String getRefreshToken(final String storeString) {
    if (storeString == null) {
      return null;
    }

    final String[] strings = storeString.split(SEPARATOR);
    // A string without a separator holds no refresh token.
    if (strings.length < 2) {
      return null;
    }
    return strings[1];
  }

  /**
   * Returns null if reading the receive HostAuth throws. The error is only logged.
   */
  public static String getAccessToken(final Context context, final Account account) {
    String token = null;
    try {
      final HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
      token = getAccessToken(hostAuth.mPassword);
    } catch (final Exception e) {
      LogMF.error(LOG, e, "getAccessToken(): failed to get the token from account", null);
    }
    return token;
  }

  /**
   * Writes the same value as the password of both the receive and the send HostAuth. Failures are
   * logged, not thrown.
   */
  public static void updateAccountToken(final Context context, final Account account, final String newToken) {
    LogMF.info(LOG, "updateAccountToken(): setting a new updated token for accountId = {0}", account.mId);
    try {
      HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
      hostAuth.setLogin(hostAuth.mLogin, newToken);
      hostAuth.update(context, hostAuth.toContentValues());

      hostAuth = account.getOrCreateHostAuthSend(context);
      hostAuth.setLogin(hostAuth.mLogin, newToken);
      hostAuth.update(context, hostAuth.toContentValues());
      // TODO: See if it's possible to avoid this gross
      // sleep hack.
      Thread.sleep(2000);
    } catch (final Exception e) {
      LogMF.error(LOG, e, "updateAccountToken(): failed to store the token", null);
    }
  }

  /**
   * Runs on the serial async executor. Nothing is written if the account no longer exists.
   */
  public static void updateAccountTokenAsync(final Context context, final long accountId, final String newToken) {
    EmailAsyncTask.runAsyncSerial(new Runnable() {

      @Override
      public void run() {
        final Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) {
          LogMF.error(LOG, "updateAccountTokenAsync(): account doesn't exists accountId = {0}", new Object[] { accountId });
          return;
        }

        updateAccountToken(context, account, newToken);
      }
    });
  }
}
