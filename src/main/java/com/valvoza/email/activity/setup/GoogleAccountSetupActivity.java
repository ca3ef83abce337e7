/*
 * Obtains a Google OAuth token for an email address, either to create a new mail account or to
 * replace the token of an existing one, depending on the intent action. The static action methods
 * build the launching intent. onCreate reads the email, action and account id from that intent or
 * from saved state, then calls getUserToken, which first shows PickGoogleAccountDialog when no
 * email is known. Token results come back through OAUTH_CALLBACK, either directly or after
 * onActivityResult handles the recovery and add-account screens. Across a configuration change the
 * old instance returns itself as the non-configuration object and forwards its callback results to
 * the recreated instance through mRecreated.
 */
package com.valvoza.email.activity.setup;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.valvoza.email.Controller;
import com.valvoza.email.R;
import com.valvoza.email.RefreshManager;
import com.valvoza.emailcommon.oauth.GoogleOAuthHelper;
import com.valvoza.emailcommon.report.context.BaseActivity;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class GoogleAccountSetupActivity extends BaseActivity {
    private static final Logger LOG = Logger.getLogger(GoogleAccountSetupActivity.class);
    
    /**
     * Keys for intent extras and saved state: the email and account id keys serve both, while the
     * action and rotating keys are used only in saved state.
     */
    private static final String EXTRA_ACCOUNT_EMAIL = "Email";
    private static final String EXTRA_ACCOUNT_ID = "AccountId";
    private static final String EXTRA_ACTION     = "ExtraAction";
    private static final String EXTRA_ROTATING   = "Rotating";
    
    /**
     * Intent actions that onFinished compares to choose between creating an account and storing a
     * new token; any other action makes onFinished throw.
     */
    private static final String ACTION_CREATE_ACCOUNT = "CreateAccountAction";
    private static final String ACTION_RESET_TOKEN = "ResetAccountToken";
    /**
     * Service type passed along with the email and token when creating the account.
     */
    private static final String GMAIL_SERVICE_TYPE = "gmail";

    /**
     * Address whose token is requested; null means the user must pick one first, and a null pick
     * from the dialog becomes the add_new placeholder.
     */
    private String mEmail;
    private String mAction;
    /**
     * Existing account to update on reset; it is 0 when the launching intent carried no id, as for
     * both create actions.
     */
    private long mAccountId;
    /** Set when a configuration change recreates this activity: the new one takes the token result. */
    private GoogleAccountSetupActivity mRecreated;

    /**
     * Starts the create flow with no email, so the account picker is shown first.
     */
    public static void actionNewGoogleAccount(Context context) {
        Intent i = new Intent(context, GoogleAccountSetupActivity.class);
        i.setAction(ACTION_CREATE_ACCOUNT);
        context.startActivity(i);
    }

    /**
     * Starts the create flow for a given address, which skips the picker unless email is null.
     */
    public static void actionNewSpecifiedGoogleAccount(Context context, String email) {
        Intent i = new Intent(context, GoogleAccountSetupActivity.class);
        i.setAction(ACTION_CREATE_ACCOUNT);
        i.putExtra(EXTRA_ACCOUNT_EMAIL, email);
        context.startActivity(i);
    }

    /**
     * Starts a token reset for an existing account; onFinished stores the new token only if the
     * returned address matches email, and otherwise relaunches this same action.
     */
    public static void actionResetToken(Context context, long accountId, String email) {
        Intent i = new Intent(context, GoogleAccountSetupActivity.class);
        i.setAction(ACTION_RESET_TOKEN);
        i.putExtra(EXTRA_ACCOUNT_ID, accountId);
        i.putExtra(EXTRA_ACCOUNT_EMAIL, email);
        context.startActivity(i);
    }
    
    /**
     * The picker callback always sets mEmail before calling back here, so this second call reaches
     * getTokenAsync instead of showing the picker again.
     */
    private void getUserToken() {
        if (mEmail == null) {
            pickUserAccount();
            return;
        }
        // The result arrives later through OAUTH_CALLBACK, not as a return value.
        GoogleOAuthHelper.getTokenAsync(mEmail, this, OAUTH_CALLBACK);
    }

    /**
     * Canceling the picker ends the activity; a choice stores the email and resumes getUserToken.
     */
    private void pickUserAccount() {
        PickGoogleAccountDialog dialog = new PickGoogleAccountDialog();
        dialog.setCallback(new PickGoogleAccountDialog.Callback() {
            @Override
            public void onCanceled() {
            	GoogleAccountSetupActivity.this.finish();
            }

            @Override
            public void onAccountSelected(String email) {
                if (email == null) {
                	//The add_new value is a default value which mean that we don't have a real email account yet
                	GoogleAccountSetupActivity.this.mEmail = "add_new";
                } else {
                	GoogleAccountSetupActivity.this.mEmail = email;
                }
                getUserToken();
            }
        });
        // onCreate uses this tag to find and dismiss the retained picker after a configuration
        // change.
        dialog.show(getFragmentManager(), "PickGoogleAccount");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isRotating = false;
        if (savedInstanceState == null) {
            Intent i = getIntent();
            mEmail = i.getStringExtra(EXTRA_ACCOUNT_EMAIL);
            // Defaults to 0 when the activity is launched by the create actions, which put no id.
            mAccountId = i.getLongExtra(EXTRA_ACCOUNT_ID, 0);
            mAction = i.getAction(); 
        } else {
            mEmail = savedInstanceState.getString(EXTRA_ACCOUNT_EMAIL);
            mAction = savedInstanceState.getString(EXTRA_ACTION);
            mAccountId = savedInstanceState.getLong(EXTRA_ACCOUNT_ID);
            isRotating = savedInstanceState.getBoolean(EXTRA_ROTATING);
        }
        // On a configuration change a token request or picker is already in progress, so starting
        // another would run the flow twice. The destroyed activity hands its token result on to this
        // one; its retained picker still calls back into it, so a new picker takes its place.
        if (!isRotating) {
            getUserToken();
        } else {
            GoogleAccountSetupActivity previous = (GoogleAccountSetupActivity) getLastNonConfigurationInstance();
            if (previous != null) {
                previous.mRecreated = this;
            }
            if (mEmail == null) {
                DialogFragment picker = (DialogFragment) getFragmentManager().findFragmentByTag("PickGoogleAccount");
                if (picker != null) {
                    picker.dismiss();
                }
                pickUserAccount();
            }
        }

    }

    /**
     * Returning this lets the recreated instance reach the old one through
     * getLastNonConfigurationInstance and set its mRecreated.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mEmail is written only when known, so a restore with no email reads null and shows the
        // picker again.
        if (mEmail != null) {
        	outState.putString(EXTRA_ACCOUNT_EMAIL, mEmail);
        }
        outState.putString(EXTRA_ACTION, mAction);
        outState.putLong(EXTRA_ACCOUNT_ID, mAccountId);
        // Marks the bundle so the next onCreate resumes instead of making a second token request;
        // without it, a rotation would rerun getUserToken.
        if (isChangingConfigurations()) {
            outState.putBoolean(EXTRA_ROTATING, true);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any canceled result ends the setup. Otherwise only RESULT_OK for the recovery or
        // add-account request codes is passed to GoogleOAuthHelper, and other combinations are
        // ignored.
        if (resultCode == BaseActivity.RESULT_CANCELED) {
            finish();
            return;
        }
        if (requestCode == GoogleOAuthHelper.REQUEST_CODE_RECOVER
                && resultCode == BaseActivity.RESULT_OK) {
            GoogleOAuthHelper.onRecoverActivityResult(mEmail, this, OAUTH_CALLBACK);
        } else if (requestCode == GoogleOAuthHelper.REQUEST_CODE_ADD_ACCOUNT
                && resultCode == BaseActivity.RESULT_OK) {
            GoogleOAuthHelper.onAddNewAccountResult(data, OAUTH_CALLBACK);
        }
    }

    /**
     * Every path that returns from onFinished, and onFatalException, finishes the activity, or the
     * one recreated from it. onFinished throws on an unknown action before reaching finish().
     */
    public final GoogleOAuthHelper.Callback OAUTH_CALLBACK = new GoogleOAuthHelper.Callback() {
        // Recoverable errors take no action here, so the activity stays open.
        @Override
        public void onRecoverableException(Exception e) {
        }

        @Override
        public void onFinished(String email, String token) {
            // The destroyed instance hands the result on, so it is handled with the recreated
            // instance's state and finishes that instance.
            if (mRecreated != null) {
                mRecreated.OAUTH_CALLBACK.onFinished(email, token);
                return;
            }
            if (ACTION_CREATE_ACCOUNT.equals(mAction)) {
            	AccountSetupBasics.actionNewSpecifiedOauthAccount(
                        GoogleAccountSetupActivity.this, email, token, GMAIL_SERVICE_TYPE);
            } else if (ACTION_RESET_TOKEN.equals(mAction))  {
                // A reset needs an address to compare; with neither the requested nor the returned
                // email, the flow ends without storing anything.
                if ((mEmail == null) &&
                		(email == null)) {
                	GoogleAccountSetupActivity.this.finish();
                	LOG.error("onFinished failed to reset password. Email is empty");
                	return;
                }
                
            	// The token is stored only when the user authorized the same address the account
            	// uses. Authorizing a different address instead relaunches the reset for mEmail
            	// and shows a toast naming it.
            	if ( mEmail.equals(email))  {
            		GoogleOAuthHelper.storeTokenAsync(GoogleAccountSetupActivity.this, mAccountId, token);
            		//Immediately sync the new changes.
            		Controller.getInstance(GoogleAccountSetupActivity.this).updateMailboxList(mAccountId);
            		// Afterwards, RefreshManager is asked to send pending messages for the same
            		// account id.
            		RefreshManager.getInstance(GoogleAccountSetupActivity.this).sendPendingMessages(mAccountId);
            	} else {
            		// Relaunching with the stored id and mEmail starts a fresh reset while this
            		// instance finishes below.
            		actionResetToken(GoogleAccountSetupActivity.this, mAccountId, mEmail);
            		LogMF.info(LOG, "onFinished - user inserted invalid account address. Restarting the reset token activily", null);
            		final String msg = getString(R.string.gmail_oauth_failed_wrong_email, mEmail);
            		Toast.makeText(GoogleAccountSetupActivity.this, msg, Toast.LENGTH_LONG).show();
            	}
            	
            } else {
                throw new IllegalStateException("Unknwon action: " + mAction);
            }
            // Reached after both handled actions, including the mismatch case, which has just
            // started a new instance.
            finish();
        }

        @Override
        public void onFatalException(Exception e) {
            if (mRecreated != null) {
                mRecreated.OAUTH_CALLBACK.onFatalException(e);
                return;
            }
            finish();
        }
    };

    @Override
    public String getBaseReportId() {
    	// Fixed identifier this screen returns to BaseActivity.
    	return "google_oauth_install_SCR";
    }
}
