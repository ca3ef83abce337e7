/*
 * Keeps one Parse "Accounts" object per local email account, keyed by device id and account id and
 * pinned in Parse's local datastore, and uploads those objects. The background entry point reads
 * the device id, sets the shared savedRequested flag, runs the update-and-save pass, then asks the
 * coupon helper for a delayed coupon refresh. A pass runs only when the keep-alive helper asks for
 * a save or savedRequested is set. It first refreshes or creates the local object for each
 * account, then tries an hourly upload of every stored object for this device, and falls back to
 * uploading only the objects changed in this pass. The flag is cleared only after a successful
 * upload, so a pass that saved nothing is retried on the next call.
 */
package com.valvoza.emailcommon.parseimpl;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.utility.Utility;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ParseAccountsData {

    /**
     * Parse class name shared by the two local queries and by every new object, so all three must
     * agree on it.
     */
    private static final String ACCOUNTS_PARSE_CLASS_NAME = "Accounts";
    /*************************************************************************************
     ******************************** COLUMN NAMES ***********************************
     ************************************************************************************/

    private final static String ACCOUNT_ID_COLUMN = "accountID";
    private static final String MAILWISE_ID_COLUMN = "mailwiseID";

    private static final String EMAIL_COLUMN = "email";
    private static final String SENDER_NAME_COLUMN = "senderName";
    private static final String EMAIL_HASH_COLUMN = "emailHash";
    private static final String PROTOCOL_COLUMN = "protocol";
    private static final String PROTOCOL_VERSION_COLUMN = "protocol_version";

    private static final String INC_CONNECTION_SERVER_COLUMN = "inc_connection_server";
    private static final String INC_CONNECTION_SERVER_PORT_COLUMN = "inc_connection_server_port";
    private static final String INC_SECURITY_FLAGS_COLUMN = "inc_security_flags";
    private static final String INC_CERT_ALIAS_COLUMN = "inc_cert_alias";
    private static final String DOMAIN_COLUMN = "domain";

    private static final String OUT_CONNECTION_SERVER_COLUMN = "out_connection_server";
    private static final String OUT_CONNECTION_SERVER_PORT_COLUMN = "out_connection_server_port";
    private static final String OUT_SECURITY_FLAGS_COLUMN = "out_security_flags";
    private static final String OUT_CERT_ALIAS_COLUMN = "out_cert_alias";

    /**
     * Incremented each time a pass finds a changed field, so it counts the recorded updates for
     * that account rather than the passes.
     */
    private static final String Count_Column = "count";

    /**
     * Column holding one of the three values below, chosen in getAuthenticationType.
     */
    private static final String AUTHENTICATION_TYPE = "authType";
    private static final String AUTH_NORMAL = "normal";
    private static final String AUTH_OAUTH2_NATIVE = "oauth2_native";
    private static final String AUTH_OAUTH2_WEB = "oauth2_web";


    private static final Logger LOG = Logger.getLogger(ParseAccountsData.class);
    /**
     * Makes shouldSave return true even when the keep-alive helper does not ask for a save. It is
     * set at the start of every background pass and cleared only after a successful upload.
     */
    private static boolean savedRequested = false;

    /**
     * report to parse,and refresh the coupons in background
     */
    public static void reportToAccountsToParseAndRefreshCouponsInBackground(Context context) {
        LOG.info("requested to send AcountDate to parse in background");
        new AsyncTask<Void, Void, Void>() {

            // Holds the application context rather than the caller's, so the task keeps no
            // reference to a shorter-lived context while it runs.
            private Context mContext = context.getApplicationContext();

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    LOG.info("Requested to send a Accounts report to parse");

                    String mailwiseID = Device.getDeviceId(mContext);

                    // Set before the pass so this call always passes the shouldSave check.
                    savedRequested = true;

                    updateAndSendToParseIfNeeded(mContext, mailwiseID);


                    // Runs whether or not the upload succeeded; only an IOException thrown above
                    // skips it.
                    ParseCouponHelper.delayedUpdateCouponListFromParse(mContext);
                } catch (IOException e) {
                    LOG.error("An exception while sending a report", e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Public pass that can also be called directly with a known device id; without savedRequested
     * set or a keep-alive request it does nothing.
     */
    public static void updateAndSendToParseIfNeeded(Context context, String mailwiseID) {
        LOG.info("requested to upadate and send to parse Accounts data if needed");
        // Parse must be initialised and logged in before the local queries and saves below.
        initIfNeeded(context);

        if (shouldSave(context)) {
            LOG.info("starting to update and send to parse Accounts data if needed");
            final Account[] allAccounts = Account.getAllAccounts(context);
            // Runs before any upload so the local objects already hold this pass's changes when
            // they are saved.
            List<ParseObject> updatedObjects = updateIfNeeded(context, mailwiseID, allAccounts);
            boolean isSaved = saveAllIfNeeded(context, mailwiseID);
            // When the hourly full upload was skipped or failed, only the objects changed in this
            // pass are saved; an empty change list makes saveUpdates return false, so
            // savedRequested stays set.
            if (!isSaved) {
                isSaved = saveUpdates(updatedObjects, context);
            }
            if (isSaved) {
                LOG.info("saved upadate to parse Accounts data");
                savedRequested = false;
            }
        }
    }

    /**
     * Returns true only when the full upload ran and every dirty object saved. Example: last full
     * upload at 10:00, now 10:30 gives false without uploading; at 11:01 the upload runs. A stored
     * time later than now, as after the clock is set back, also triggers the upload.
     */
    private static boolean saveAllIfNeeded(Context context, String mailwiseID) {
        Preferences prefe = Preferences.getPreferences(context);
        boolean isSaved = false;
        long lastSaveAll = prefe.getLastParseAccountSaveAllTime();
        long currentTime = System.currentTimeMillis();
        // save everything at most once an hour (or when the stored time is in the future)
        if (lastSaveAll < currentTime - DateUtils.HOUR_IN_MILLIS || lastSaveAll > currentTime) {
            // The time is recorded before uploading, so a failed full upload still waits another
            // hour before the next try.
            prefe.setLastParseAccountSaveAllTime(currentTime);
            // A failed query yields an empty list, which saveUpdates reports as a failure.
            List<ParseObject> parseAccountsObjectsList = getParseAccountsObjectsList(mailwiseID);

            isSaved = saveUpdates(parseAccountsObjectsList, context);
            int currentRetries = prefe.getParseAccountSaveAllTimeRetriesErrorCount();
            if (isSaved) {
                if (currentRetries != 0) {
                    prefe.resetParseAccountSaveAllTimeRetriesErrorCount();
                }
            } else {
                // The counter starts at zero and grows by one per failure, so the sixth failure in
                // a row reaches this branch. It resets the counter and unpins every local object
                // for this device; the next pass then finds none and creates fresh ones.
                if (currentRetries > 4) {
                    prefe.resetParseAccountSaveAllTimeRetriesErrorCount();
                    for (ParseObject accountsDataParseObject : parseAccountsObjectsList) {
                        try {
                            accountsDataParseObject.unpin();
                        } catch (ParseException e) {
                            LOG.error("Failed to unpin parse object -" + e.getMessage(), e);
                        }
                    }
                    return isSaved;
                }
                prefe.incrementParseAccountSaveAllTimeRetriesErrorCount();
            }
        }
        return isSaved;
    }


    private static void initIfNeeded(Context context) {
        ParseHelper.initParseAndLoginIfNeeded(context);
    }

    /**
     * Saves every dirty object in the list.
     * Returns false if one of the objects was not saved, or if the input list is empty.
     */
    private static boolean saveUpdates(List<ParseObject> accountsParseObjects, Context context) {
        LOG.info("requested to saveUpdates");
        if (!accountsParseObjects.isEmpty()) {
            boolean updateSuccess = true;
            // Clean objects are skipped, so a list holding only unchanged objects returns true.
            // The &= keeps looping after a failure, so every dirty object still gets a save
            // attempt.
            for (ParseObject accountsParseObject : accountsParseObjects) {
                if (accountsParseObject.isDirty()) {
                    updateSuccess &= ParseHelper.saveWithAcl(accountsParseObject);
                }
            }
            return updateSuccess;
        }
        return false;
    }

    private static boolean shouldSave(Context context) {
        return ParseKeepAliveHelper.isKeepaliveSaveToParseNeeded(context) || savedRequested;
    }

    /**
     * Returns the objects that were created or changed for the given accounts; unchanged ones are
     * left out.
     */
    private static List<ParseObject> updateIfNeeded(Context context, String mailwiseId,
                                                    Account[] allAccounts) {
        LOG.info("requested to update all AccountsDate objects");
        List<ParseObject> updatedAccountsParseObjects = new LinkedList<ParseObject>();
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ACCOUNTS_PARSE_CLASS_NAME);
        query.fromLocalDatastore();
        query.whereEqualTo(MAILWISE_ID_COLUMN, mailwiseId);
        for (Account account : allAccounts) {
            ParseObject accountsPraseObject = null;
            // Calling whereEqualTo again on the same column replaces the previous account's
            // condition, so one query object serves every account.
            query.whereEqualTo(ACCOUNT_ID_COLUMN, account.mId);
            try {
                accountsPraseObject = query.getFirst();
            } catch (ParseException e) {
                // In both cases the object stays null, so any failed lookup leads to creating a
                // new object below.
                if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                    LOG.info("no exisiting usage data found.");
                } else {
                    LOG.info("Failed to to query parse - we will work with no data ", e);
                }
            }
            if (accountsPraseObject != null) {
                if (updateAccountDataIfNeeded(context, accountsPraseObject, account, mailwiseId)) {
                    LogMF.debug(LOG, "Parse Accounts data - Account ID:{0} was updated", account.mId);
                    updatedAccountsParseObjects.add(accountsPraseObject);
                }
            } else {
                LogMF.info(LOG, "Parse Accounts data - Account ID:{0} requesting to create",
                        account.mId);
                ParseObject createdParseAcountObject =
                        crearteNewAccountParseObject(context, account, mailwiseId);
                // New objects are always returned, since every field was just written to them.
                updatedAccountsParseObjects.add(createdParseAcountObject);
            }
        }


        return updatedAccountsParseObjects;
    }

    /**
     * Pins synchronously so later local queries in the same pass can find the object; if pinning
     * fails, the object is still filled and returned.
     */
    private static ParseObject crearteNewAccountParseObject(Context context, Account account,
                                                            String mailwiseId) {
        ParseObject newAccount = new ParseObject(ACCOUNTS_PARSE_CLASS_NAME);
        try {
            newAccount.put(MAILWISE_ID_COLUMN, mailwiseId);
            newAccount.put(ACCOUNT_ID_COLUMN, account.mId);
            newAccount.pin();

        } catch (ParseException e) {
            LOG.error("Failed to locally keep the new parse object!", e);
        }
        updateAccountDataIfNeeded(context, newAccount, account, mailwiseId);
        return newAccount;
    }

    /**
     * Non-OAuth accounts are "normal"; OAuth ones are split by whether a Google account for that
     * address is present on the device.
     */
    private static String getAuthenticationType(Context context, Account savedAccount) {
        String autType = AUTH_NORMAL;
        boolean isUsingOAuth = savedAccount.isUsingOAuth();
        if (isUsingOAuth) {
            boolean isUsingApp = Utility.isGoogleAccountInstalled(context, savedAccount.mEmailAddress);
            autType = isUsingApp ? AUTH_OAUTH2_NATIVE : AUTH_OAUTH2_WEB;
        }
        return autType;
    }

    /**
     * Returns true when any column changed. The compound |= always evaluates its right side, so
     * every column is written even after the first change. Email and sender name are stored
     * through Utility.base64Encode, and the hash column through Utility.getShaHash.
     */
    private static boolean updateAccountDataIfNeeded(Context context,
                                                     ParseObject accountPraseObject, Account account,
                                                     String mailwiseId) {
        boolean hasUpdated = false;
        hasUpdated |=
                ParseHelper.updatePraseObjectIfNeeded(accountPraseObject,
                        EMAIL_COLUMN,
                        Utility.base64Encode(account.getEmailAddress()));

        hasUpdated |=
                ParseHelper.updatePraseObjectIfNeeded(accountPraseObject,
                        SENDER_NAME_COLUMN,
                        Utility.base64Encode(account.getSenderName()));

        hasUpdated |= ParseHelper.updatePraseObjectIfNeeded(accountPraseObject, EMAIL_HASH_COLUMN,
                Utility.getShaHash(account.getEmailAddress()));

        hasUpdated |=
                ParseHelper.updatePraseObjectIfNeeded(accountPraseObject, PROTOCOL_VERSION_COLUMN,
                        account.mProtocolVersion);

        final String authenticationType = getAuthenticationType(context, account);
        hasUpdated |=
                ParseHelper.updatePraseObjectIfNeeded(accountPraseObject, AUTHENTICATION_TYPE,
                        authenticationType);


        // Incoming-server columns are written only when receive settings exist; a null skips them,
        // and the old values stay.
        final HostAuth hostAuthRecv = account.getOrCreateHostAuthRecv(context);
        if (hostAuthRecv != null) {
            hasUpdated |=
                    ParseHelper.updatePraseObjectIfNeeded(accountPraseObject, PROTOCOL_COLUMN,
                            hostAuthRecv.mProtocol);
            hasUpdated |=
                    ParseHelper.updatePraseObjectIfNeeded(accountPraseObject,
                            INC_CONNECTION_SERVER_COLUMN, hostAuthRecv.mAddress);
            hasUpdated |=
                    ParseHelper.updatePraseObjectIfNeeded(accountPraseObject,
                            INC_CONNECTION_SERVER_PORT_COLUMN, hostAuthRecv.mPort);
            hasUpdated |=
                    ParseHelper.updatePraseObjectIfNeeded(accountPraseObject,
                            INC_SECURITY_FLAGS_COLUMN, hostAuthRecv.mFlags);
            hasUpdated |=
                    ParseHelper.updatePraseObjectIfNeeded(accountPraseObject, INC_CERT_ALIAS_COLUMN,
                            hostAuthRecv.mClientCertAlias);
            hasUpdated |=
                    ParseHelper.updatePraseObjectIfNeeded(accountPraseObject, DOMAIN_COLUMN,
                            hostAuthRecv.mDomain);
        }

        final HostAuth hostAuthSend = account.getOrCreateHostAuthSend(context);
        if (hostAuthSend != null) {
            hasUpdated |=
                    ParseHelper.updatePraseObjectIfNeeded(accountPraseObject,
                            OUT_CONNECTION_SERVER_COLUMN, hostAuthSend.mAddress);
            hasUpdated |=
                    ParseHelper.updatePraseObjectIfNeeded(accountPraseObject,
                            OUT_CONNECTION_SERVER_PORT_COLUMN, hostAuthSend.mPort);
            hasUpdated |=
                    ParseHelper.updatePraseObjectIfNeeded(accountPraseObject,
                            OUT_SECURITY_FLAGS_COLUMN, hostAuthSend.mFlags);
            hasUpdated |=
                    ParseHelper.updatePraseObjectIfNeeded(accountPraseObject, OUT_CERT_ALIAS_COLUMN,
                            hostAuthSend.mClientCertAlias);
        }

        // The id, counter and pin steps run only when a field changed, so unchanged objects stay
        // clean and are not uploaded by saveUpdates.
        if (hasUpdated) {
            if (ParseHelper.updatePraseObjectIfNeeded(accountPraseObject,
                    MAILWISE_ID_COLUMN, mailwiseId)) {
                // The account id is rewritten, as an int, only when the device-id column itself
                // changed.
                accountPraseObject.put(ACCOUNT_ID_COLUMN, (int) account.mId);
            }
            accountPraseObject.increment(Count_Column);
            // Pinned in the background, so the local copy may not be written yet when this method
            // returns.
            accountPraseObject.pinInBackground();
        }
        return hasUpdated;
    }

    /**
     * Returns every local object for this device, or an empty list if the query fails.
     */
    private static List<ParseObject> getParseAccountsObjectsList(String mailwiseId) {
        LOG.info("Requested to getParseAccountsObjectsList");
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ACCOUNTS_PARSE_CLASS_NAME);
        query.fromLocalDatastore();
        query.whereEqualTo(MAILWISE_ID_COLUMN, mailwiseId);
        List<ParseObject> accountsParseObjectsList = new LinkedList<ParseObject>();
        try {
            accountsParseObjectsList = query.find();
        } catch (ParseException e) {
            LOG.error("Failed to query parse", e);
        }
        return accountsParseObjectsList;
    }
}
