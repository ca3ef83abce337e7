/*
 * Finishes account setup in the background. It answers any pending account-manager request and
 * marks the account complete. It chooses and stores a default signature, writes the changes to the
 * provider, and registers the account with DBManager when that is initialized. The Boolean result
 * is true when the account is on security hold. It is false when it is not, or when any exception
 * occurs.
 */
package com.valvoza.email.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.content.ContentValues;
import android.util.Log;

import com.valvoza.email.R;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.distributors.DistributorsUtils;
import com.valvoza.emailcommon.parseimpl.ParseSignaturesHelper;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.report.context.BaseActivity;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.engine.db.DBManager;

import java.util.Map;
import java.util.Random;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

class SaveAccountSetupTask extends EmailAsyncTask<Void, Void, Boolean> {
    private static final Logger LOG = Logger.getLogger(SaveAccountSetupTask.class);
    protected Account mAccount;
    private final BaseActivity mActivity;
    public SaveAccountSetupTask(BaseActivity activity, Account account,
        EmailAsyncTask.Tracker tracker) {
      super(tracker);
      mAccount = account;
      mActivity = activity;
    }
    @Override
    protected Boolean doInBackground(Void... params) {
      try {
          // If the account manager initiated the new account setup, answer the
          // callback now.
          final AccountAuthenticatorResponse authenticatorResponse = SetupData
                  .getAccountAuthenticatorResponse();
          // The authenticator response is answered with a null bundle and then cleared, so a later
          // save does not answer it a second time.
          if (authenticatorResponse != null) {
              authenticatorResponse.onResult(null);
              SetupData.setAccountAuthenticatorResponse(null);
          }

          // Runs before SetupData.setAccount so that the stored account already has the incomplete
          // flag cleared and the signature set.
          int colUpdated = updateAccount();
          SetupData.setAccount(mAccount);
          LogMF.info(LOG, "SaveAccountSetupTask.doInBackground() - update account flags,default signeture,display name and sender name. update cols:{0}",colUpdated);

          // An account flagged for security hold returns true at once and is not added to
          // DBManager.
          if ((mAccount.mFlags & Account.FLAGS_SECURITY_HOLD) != 0) {
              return true;
          }
          // Registration is skipped when DBManager has not been initialized.
          if (DBManager.getInstance().isInitialize()) {
              DBManager.getInstance().addAccount(mAccount.mId);
          }
          return Account.isSecurityHold(mActivity, mAccount.mId);
      } catch (Exception e) {
          LOG.error("SaveAccountSetupTask.doInBackground() - an exception is throen", e);
          mActivity.logError("GENERIC_handled_err", Log.getStackTraceString(e), this.getClass().getName());
          return false;
      }
    }

    /**
     * Clears FLAGS_INCOMPLETE and assigns the default signature on the in-memory account. It then
     * writes display name, sender name, signature and flags to the account's URI and returns the
     * count that ContentResolver.update reports.
     */
    private int updateAccount() {
        mAccount.mFlags &= ~Account.FLAGS_INCOMPLETE;
        // Set default signature
        String signature = getDefaultSignature();
        mAccount.mSignature = signature;
        
      ContentValues cv = new ContentValues();
      cv.put("displayName",mAccount.getDisplayName());
      cv.put("senderName",mAccount.getSenderName());
      cv.put("signature", mAccount.mSignature);
      cv.put("flags", mAccount.mFlags);
      int colUpdated = mActivity.getContentResolver().update(mAccount.getUri(), cv, null, null);
      return colUpdated;
    }

	/**
	 * Picks a signature in priority order: the cached preference string, then the distributor
	 * signature, then a random entry from the parsed signatures map, then a string resource. Every
	 * branch after the cached one stores both the string and its id in Preferences, so later calls
	 * return from the cache.
	 */
	private String getDefaultSignature() {
		Preferences prefs = Preferences.getPreferences(mActivity);
		String defaultSignature = prefs.getDefaultSignatureString();
		if (defaultSignature != null) {
			//Signature was already fetched and set.
			return defaultSignature;
		}
		if (DistributorsUtils.isDistributor(mActivity)) {
			String distributorSignature = DistributorsUtils
					.getDistributorSignature(mActivity);
			// A distributor without a signature falls through to the signatures map.
			if (distributorSignature != null) {
				prefs.setDefaultSignatureString(distributorSignature);
				prefs.setDefaultSignatureId(DistributorsUtils.SIGNATURE_ID);
				return distributorSignature;
			}
		}
		Map<Integer, String> signaturesMap = ParseSignaturesHelper.getSignaturesArray(mActivity);
		if (signaturesMap != null && !signaturesMap.isEmpty()) {
			String signature = getRandomSignature(prefs, signaturesMap);
			return signature;
		}
		String defualtSignatures = mActivity.getString(R.string.default_signature_old);
		prefs.setDefaultSignatureString(defualtSignatures);
		prefs.setDefaultSignatureId(Preferences.DEFAULT_SIGNATURE_ID);
		return defualtSignatures;
	}
	
	/**
	 * Copies the keys and values into arrays and uses one random index into both, so the stored id
	 * matches the chosen text. The caller guarantees a non-empty map, so nextInt receives a
	 * positive bound. For example, a map of 3 entries gives an index from 0 to 2.
	 */
	private String getRandomSignature(Preferences prefs, Map<Integer, String> signaturesMap) {
		final String[] signatures = new String[signaturesMap.size()];
		final Integer[] signatureAnlyticsIds = new Integer[signaturesMap.size()];
		signaturesMap.keySet().toArray(signatureAnlyticsIds);
		signaturesMap.values().toArray(signatures);
		int length = signatures.length;
		int index = getRandomIndex(length);
		String signature = signatures[index];
		prefs.setDefaultSignatureId(signatureAnlyticsIds[index]);
		prefs.setDefaultSignatureString(signature);
		return signature;
	}
	
	private int getRandomIndex(int amountOfSingatures) {
		// Seeded with the current time; nextInt(n) returns a value in [0, n).
		Random rand = new Random(System.currentTimeMillis());
		return rand.nextInt(amountOfSingatures);
	}
  }
