package com.valvoza.emailcommon.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * An e-mail account: its address, names, signature, sync settings and flags, with the receive and
 * send HostAuth rows it points at.
 */
public class Account extends EmailContent {
    public static final String TABLE_NAME = "Account";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/account");
    public static final Uri NOTIFIER_URI = Uri.parse(EmailContent.CONTENT_NOTIFIER_URI + "/account");

    /**
     * The id of the "all accounts" view; never a row.
     */
    public static final long ACCOUNT_ID_COMBINED_VIEW = 0x1000000000000000L;

    public static final int FLAGS_DELETE_POLICY_MASK = 4 | 8;
    public static final int FLAGS_DELETE_POLICY_SHIFT = 2;
    public static final int FLAGS_INCOMPLETE = 1 << 4;
    public static final int FLAGS_SECURITY_HOLD = 1 << 5;
    /**
     * The HostAuths hold an OAuth token (see OAuthUtil) instead of a password.
     */
    public static final int FLAGS_OAUTH = 1 << 8;
    /**
     * The server is read by message sequence numbers instead of by date.
     */
    public static final int FLAGS_LEGACY_LOAD_MESSAGES = 1 << 9;

    public static final String[] CONTENT_PROJECTION = {
        "_id", "displayName", "emailAddress", "syncLookback", "syncInterval", "hostAuthKeyRecv",
        "hostAuthKeySend", "flags", "isDefault", "senderName", "protocolVersion", "signature",
        "lastFullSyncTime", "digestionState", "deviceId"
    };
    public static final String[] ID_PROJECTION = { "_id" };
    private static final String[] STATES_PROJECTION = { "_id", "flags", "digestionState" };
    private static final String[] EMAIL_ADDRESS_PROJECTION = { "emailAddress" };

    public String mDisplayName;
    public String mEmailAddress;
    public int mSyncLookback;
    public int mSyncInterval;
    public long mHostAuthKeyRecv;
    public long mHostAuthKeySend;
    public int mFlags;
    public boolean mIsDefault;
    public String mSenderName;
    public String mProtocolVersion;
    public String mSignature;
    public long mLastFullSyncTime;
    public int mDigestionState;
    public String mDeviceId;

    public transient HostAuth mHostAuthRecv;
    public transient HostAuth mHostAuthSend;

    public Account() {
        mBaseUri = CONTENT_URI;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("displayName", mDisplayName);
        values.put("emailAddress", mEmailAddress);
        values.put("syncLookback", mSyncLookback);
        values.put("syncInterval", mSyncInterval);
        values.put("hostAuthKeyRecv", mHostAuthKeyRecv);
        values.put("hostAuthKeySend", mHostAuthKeySend);
        values.put("flags", mFlags);
        values.put("isDefault", mIsDefault);
        values.put("senderName", mSenderName);
        values.put("protocolVersion", mProtocolVersion);
        values.put("signature", mSignature);
        values.put("lastFullSyncTime", mLastFullSyncTime);
        values.put("digestionState", mDigestionState);
        values.put("deviceId", mDeviceId);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(0);
        mDisplayName = cursor.getString(1);
        mEmailAddress = cursor.getString(2);
        mSyncLookback = cursor.getInt(3);
        mSyncInterval = cursor.getInt(4);
        mHostAuthKeyRecv = cursor.getLong(5);
        mHostAuthKeySend = cursor.getLong(6);
        mFlags = cursor.getInt(7);
        mIsDefault = cursor.getInt(8) == 1;
        mSenderName = cursor.getString(9);
        mProtocolVersion = cursor.getString(10);
        mSignature = cursor.getString(11);
        mLastFullSyncTime = cursor.getLong(12);
        mDigestionState = cursor.getInt(13);
        mDeviceId = cursor.getString(14);
    }

    /**
     * A new account first saves its HostAuths, so that it can point at them.
     */
    @Override
    public Uri save(Context context) {
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        if (mHostAuthRecv != null) {
            if (!mHostAuthRecv.isSaved()) {
                mHostAuthRecv.save(context);
            }
            mHostAuthKeyRecv = mHostAuthRecv.mId;
        }
        if (mHostAuthSend != null) {
            if (!mHostAuthSend.isSaved()) {
                mHostAuthSend.save(context);
            }
            mHostAuthKeySend = mHostAuthSend.mId;
        }
        return super.save(context);
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getSenderName() {
        return mSenderName;
    }

    public String getAccountDeviceId() {
        return mDeviceId;
    }

    /**
     * 0 = never delete from the server, 2 = delete when the message is deleted here.
     */
    public int getDeletePolicy() {
        return (mFlags & FLAGS_DELETE_POLICY_MASK) >> FLAGS_DELETE_POLICY_SHIFT;
    }

    public boolean isUsingOAuth() {
        return (mFlags & FLAGS_OAUTH) != 0;
    }

    public boolean useLegacyLoadMessages() {
        return (mFlags & FLAGS_LEGACY_LOAD_MESSAGES) != 0;
    }

    public HostAuth getOrCreateHostAuthRecv(Context context) {
        if (mHostAuthRecv == null) {
            if (mHostAuthKeyRecv != 0) {
                mHostAuthRecv = EmailContent.restoreContentWithId(context, HostAuth.class,
                        HostAuth.CONTENT_URI, HostAuth.CONTENT_PROJECTION, mHostAuthKeyRecv);
            }
            if (mHostAuthRecv == null) {
                mHostAuthRecv = new HostAuth();
            }
        }
        return mHostAuthRecv;
    }

    public HostAuth getOrCreateHostAuthSend(Context context) {
        if (mHostAuthSend == null) {
            if (mHostAuthKeySend != 0) {
                mHostAuthSend = EmailContent.restoreContentWithId(context, HostAuth.class,
                        HostAuth.CONTENT_URI, HostAuth.CONTENT_PROJECTION, mHostAuthKeySend);
            }
            if (mHostAuthSend == null) {
                mHostAuthSend = new HostAuth();
            }
        }
        return mHostAuthSend;
    }

    /**
     * The receive protocol ("imap", "pop3", "eas"), or null.
     */
    public String getProtocol(Context context) {
        HostAuth hostAuth = getOrCreateHostAuthRecv(context);
        return hostAuth.mProtocol;
    }

    public boolean isEasAccount(Context context) {
        return "eas".equals(getProtocol(context));
    }

    /**
     * Whether the server keeps mailboxes messages can be moved between (IMAP and Exchange, not POP3).
     */
    public boolean supportsMoveMessages(Context context) {
        String protocol = getProtocol(context);
        return "imap".equals(protocol) || "eas".equals(protocol);
    }

    public static Account restoreAccountWithId(Context context, long id) {
        return EmailContent.restoreContentWithId(context, Account.class, CONTENT_URI,
                CONTENT_PROJECTION, id);
    }

    /**
     * Only the id, flags and digestion state are read.
     */
    public static Account restoreAccountStatesWithId(Context context, long id) {
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(CONTENT_URI, id),
                STATES_PROJECTION, null, null, null);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            Account account = new Account();
            account.mId = c.getLong(0);
            account.mFlags = c.getInt(1);
            account.mDigestionState = c.getInt(2);
            return account;
        } finally {
            c.close();
        }
    }

    public static Account[] getAllAccounts(Context context) {
        Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, null, null,
                null);
        if (c == null) {
            return new Account[0];
        }
        try {
            Account[] accounts = new Account[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                accounts[i] = getContent(c, Account.class);
            }
            return accounts;
        } finally {
            c.close();
        }
    }

    public static long[] getAllAccountIds(Context context) {
        Cursor c = context.getContentResolver().query(CONTENT_URI, ID_PROJECTION, null, null, null);
        if (c == null) {
            return new long[0];
        }
        try {
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    /**
     * The account marked default, else the first one, else -1.
     */
    public static long getDefaultAccountId(Context context) {
        Cursor c = context.getContentResolver().query(CONTENT_URI, ID_PROJECTION, null, null,
                "isDefault DESC, _id ASC");
        if (c == null) {
            return -1;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * @param accountId the account id as a string
     * @return its e-mail address, or null
     */
    public static String getAddress(Context context, String accountId) {
        Cursor c = context.getContentResolver().query(CONTENT_URI, EMAIL_ADDRESS_PROJECTION,
                "_id=?", new String[] { accountId }, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static String getProtocol(Context context, long accountId) {
        Account account = restoreAccountWithId(context, accountId);
        return account == null ? null : account.getProtocol(context);
    }

    public static boolean isEasAccount(Context context, long accountId) {
        return "eas".equals(getProtocol(context, accountId));
    }

    public static boolean isSecurityHold(Context context, long accountId) {
        Account account = restoreAccountStatesWithId(context, accountId);
        return account != null && (account.mFlags & FLAGS_SECURITY_HOLD) != 0;
    }

    /**
     * True when the account syncs on its own (interval other than -1, "never") and the device is
     * roaming, where automatic sync does not run.
     */
    public static boolean isAutomaticSyncDisabledByRoaming(Context context, long accountId) {
        Account account = restoreAccountWithId(context, accountId);
        if (account == null || account.mSyncInterval == -1) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isRoaming();
    }
}
