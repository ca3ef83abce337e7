package com.valvoza.emailcommon.oauth;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Gets an OAuth token for an e-mail address from the device's account manager, off the UI thread.
 * The result is the token, or null when it could not be had.
 */
public abstract class GetTokenFromAccountManagerTask extends EmailAsyncTask<Void, Void, String> {
  private static final Logger LOG = Logger.getLogger(GetTokenFromAccountManagerTask.class);

  protected Context mContext;
  protected String mEmail;

  public GetTokenFromAccountManagerTask(final Context context, final String email) {
    super(null);
    mContext = context;
    mEmail = email;
  }

  protected abstract String getToken() throws UserRecoverableAuthException, IOException, GoogleAuthException;

  @Override
  protected String doInBackground(final Void... params) {
    try {
      return getToken();
    } catch (final UserRecoverableAuthException e) {
      LOG.error("getToken() - the user has to authorize again", e);
    } catch (final IOException e) {
      LOG.error("getToken() - failed", e);
    } catch (final GoogleAuthException e) {
      LOG.error("getToken() - failed", e);
    }
    return null;
  }
}
