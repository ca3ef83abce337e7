package com.valvoza.exchange;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.exchange.adapter.EmailSyncAdapter;
import com.valvoza.exchange.adapter.MailboxSyncParser;
import com.valvoza.exchange.adapter.Parser;
import com.valvoza.exchange.adapter.Serializer;
import com.valvoza.exchange.adapter.Tags;
import com.valvoza.exchange.utility.FileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;

/**
 * Talks ActiveSync with the Exchange server of one account: the commands go as WBXML over HTTP(S)
 * to the host of the account's receive HostAuth, under this device's Exchange device id. Asks for
 * provisioning are answered (Provision) and the command is sent again. It reads the account's
 * folder list (FolderSync) and syncs the mail of a folder both ways (Sync).
 */
public class EasSyncService {
    private static final Logger LOG = Logger.getLogger(EasSyncService.class);

    private static final String PATH = "/Microsoft-Server-ActiveSync";
    private static final String DEVICE_TYPE = "Android";
    private static final String WBXML = "application/vnd.ms-sync.wbxml";
    /** The versions this client speaks, best first; Search and ItemOperations need 12.0 or later */
    private static final List<String> SUPPORTED_VERSIONS = Arrays.asList("14.1", "14.0", "12.1", "12.0");
    private static final String POLICY_TYPE = "MS-EAS-Provisioning-WBXML";
    private static final int HTTP_NEED_PROVISIONING = 449;
    private static final int CONNECTION_TIMEOUT_MILLIS = 30 * 1000;
    private static final int READ_TIMEOUT_MILLIS = 60 * 1000;
    /** The most items the server sends in one Sync answer */
    private static final String WINDOW_SIZE = "25";

    /** Exchange folder types of mail folders, and the mailbox types they are kept as */
    private static final int[][] FOLDER_TYPES = {
        { 1, Mailbox.TYPE_MAIL }, { 2, Mailbox.TYPE_INBOX }, { 3, Mailbox.TYPE_DRAFTS },
        { 4, Mailbox.TYPE_TRASH }, { 5, Mailbox.TYPE_SENT }, { 6, Mailbox.TYPE_OUTBOX },
        { 12, Mailbox.TYPE_MAIL }
    };

    /** The policy key each server gave each user, for the life of the process */
    private static final Map<String, String> sPolicyKeys = new HashMap<String, String>();
    private static SSLSocketFactory sTrustAllSocketFactory;

    public Account mAccount;
    /** The mailbox the service works on; none for account-wide commands */
    public Mailbox mMailbox;

    private final Context mContext;
    private final HostAuth mHostAuth;
    private final String mDeviceId;
    private String mProtocolVersion;

    private EasSyncService(Context context, Account account, HostAuth hostAuth) {
        mContext = context;
        mAccount = account;
        mHostAuth = hostAuth;
        mDeviceId = Device.getExchangeDeviceIdForAccount(account.mId, context);
        mProtocolVersion = account.mProtocolVersion;
    }

    /**
     * The service for an Exchange account, or null when the account is not one or its server
     * can't tell which protocol version to use.
     */
    public static EasSyncService setupServiceForAccount(Context context, Account account) {
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
        if (!"eas".equals(hostAuth.mProtocol)) {
            LOG.warn("setupServiceForAccount() - not an Exchange account: " + account.mId);
            return null;
        }
        EasSyncService svc = new EasSyncService(context, account, hostAuth);
        if (svc.mProtocolVersion == null) {
            try {
                svc.mProtocolVersion = svc.getServerProtocolVersion();
            } catch (IOException e) {
                LOG.warn("setupServiceForAccount() - no protocol version for account " + account.mId, e);
                return null;
            }
        }
        return svc;
    }

    /**
     * Checks the server settings of an account being set up, as a sync would use them: the
     * protocol version the server offers (OPTIONS), which is kept in the account, then the folder
     * list (FolderSync), provisioning first when the server asks for it.
     */
    public static void validateAccount(Context context, Account account) throws MessagingException {
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
        EasSyncService svc = new EasSyncService(context, account, hostAuth);
        try {
            svc.mProtocolVersion = svc.getServerProtocolVersion();
            svc.syncFolders();
            account.mProtocolVersion = svc.mProtocolVersion;
        } catch (EasAuthenticationException e) {
            throw new MessagingException(MessagingException.AUTHENTICATION_FAILED, "Authentication failed");
        } catch (IOException e) {
            svc.userLog("validateAccount() - " + e);
            throw new MessagingException(MessagingException.IOERROR, e.toString());
        }
    }

    /**
     * Posts the WBXML command to the server. When the server asks for provisioning first, the
     * device is provisioned and the command sent once more.
     */
    public EasResponse sendHttpClientPost(String cmd, byte[] bytes) throws IOException {
        EasResponse resp = post(cmd, bytes);
        if (resp.getStatus() == HTTP_NEED_PROVISIONING) {
            resp.close();
            userLog("Provisioning needed for " + cmd);
            provision();
            resp = post(cmd, bytes);
        }
        return resp;
    }

    public void userLog(String text) {
        String line = "[" + mAccount.mId + (mMailbox == null ? "" : "/" + mMailbox.mServerId) + "] " + text;
        LOG.info(line);
        FileLogger.log("EasSyncService", line);
    }

    /**
     * The mail folders of the account (FolderSync from the start), as mailboxes not saved yet.
     */
    public List<Mailbox> syncFolders() throws IOException {
        Serializer s = new Serializer();
        s.start(Tags.FOLDER_FOLDER_SYNC).data(Tags.FOLDER_SYNC_KEY, "0").end().done();
        EasResponse resp = sendHttpClientPost("FolderSync", s.toByteArray());
        try {
            checkStatus(resp, "FolderSync");
            FolderSyncParser parser = new FolderSyncParser(resp.getInputStream());
            parser.parse();
            if (parser.mStatus != 1) {
                throw new IOException("FolderSync status " + parser.mStatus);
            }
            return parser.mMailboxes;
        } finally {
            resp.close();
        }
    }

    /**
     * Syncs the mail folder with the server (Sync): the user's read, favourite and delete changes
     * of its messages go out, the server's adds, deletes and changes come in; a mailbox without a
     * sync key takes one first. The key is kept with the mailbox after each answer.
     *
     * @return the ids of the messages added
     */
    public ArrayList<Long> syncMailbox(Mailbox mailbox) throws IOException {
        mMailbox = mailbox;
        ArrayList<Long> added = new ArrayList<Long>();
        boolean restarted = false;
        boolean more = true;
        while (more) {
            String syncKey = mailbox.mSyncKey == null ? "0" : mailbox.mSyncKey;
            boolean initial = "0".equals(syncKey);
            Serializer s = new Serializer();
            s.start(Tags.SYNC_SYNC).start(Tags.SYNC_COLLECTIONS).start(Tags.SYNC_COLLECTION);
            s.data(Tags.SYNC_SYNC_KEY, syncKey).data(Tags.SYNC_COLLECTION_ID, mailbox.mServerId);
            s.data(Tags.SYNC_DELETES_AS_MOVES, "1");
            List<Uri> pending = new ArrayList<Uri>();
            if (!initial) {
                s.data(Tags.SYNC_GET_CHANGES, "1").data(Tags.SYNC_WINDOW_SIZE, WINDOW_SIZE);
                addPendingChanges(s, mailbox, pending);
            }
            s.end().end().end().done();
            EasResponse resp = sendHttpClientPost("Sync", s.toByteArray());
            try {
                checkStatus(resp, "Sync");
                MailboxSyncParser parser = new MailboxSyncParser(resp.getInputStream(), mContext, mailbox,
                        new EmailSyncAdapter(this));
                parser.parse();
                if (parser.mStatus == 3 && !restarted) {
                    userLog("Bad sync key " + syncKey + ", syncing from the start");
                    restarted = true;
                    saveSyncKey(mailbox, "0");
                    continue;
                }
                if (parser.mStatus != 1) {
                    throw new IOException("Sync status " + parser.mStatus);
                }
                saveSyncKey(mailbox, parser.mSyncKey);
                for (Uri uri : pending) {
                    mContext.getContentResolver().delete(uri, null, null);
                }
                added.addAll(parser.mAdded);
                more = initial || parser.mMoreAvailable;
            } finally {
                resp.close();
            }
        }
        return added;
    }

    private void saveSyncKey(Mailbox mailbox, String syncKey) {
        mailbox.mSyncKey = syncKey;
        ContentValues cv = new ContentValues();
        cv.put("syncKey", syncKey);
        mailbox.update(mContext, cv);
    }

    /**
     * The Commands of the user's changes to messages of the mailbox, as MessagingController finds
     * them for IMAP: each updated row holds a message as it was before, deleted rows the messages
     * deleted. pending gets the rows, to be removed once the server has the changes.
     */
    private void addPendingChanges(Serializer s, Mailbox mailbox, List<Uri> pending) {
        ContentResolver resolver = mContext.getContentResolver();
        String[] mailboxArgs = new String[] { Long.toString(mailbox.mId) };
        List<String> deletes = new ArrayList<String>();
        List<EmailContent.Message[]> changes = new ArrayList<EmailContent.Message[]>();
        Cursor c = resolver.query(EmailContent.Message.UPDATED_CONTENT_URI, EmailContent.Message.CONTENT_PROJECTION,
                "mailboxKey=?", mailboxArgs, null);
        try {
            while (c.moveToNext()) {
                EmailContent.Message oldMessage = EmailContent.getContent(c, EmailContent.Message.class);
                pending.add(ContentUris.withAppendedId(EmailContent.Message.UPDATED_CONTENT_URI, oldMessage.mId));
                EmailContent.Message newMessage = EmailContent.Message.restoreMessageWithId(mContext, oldMessage.mId);
                if (newMessage == null || TextUtils.isEmpty(oldMessage.mServerId)) {
                    continue;
                }
                if (newMessage.mMailboxKey != oldMessage.mMailboxKey
                        && Mailbox.getMailboxType(mContext, newMessage.mMailboxKey) == Mailbox.TYPE_TRASH) {
                    deletes.add(oldMessage.mServerId);
                } else if (oldMessage.mFlagRead != newMessage.mFlagRead
                        || oldMessage.mFlagFavorite != newMessage.mFlagFavorite) {
                    changes.add(new EmailContent.Message[] { oldMessage, newMessage });
                }
            }
        } finally {
            c.close();
        }
        c = resolver.query(EmailContent.Message.DELETED_CONTENT_URI, EmailContent.Message.CONTENT_PROJECTION,
                "mailboxKey=?", mailboxArgs, null);
        try {
            while (c.moveToNext()) {
                EmailContent.Message oldMessage = EmailContent.getContent(c, EmailContent.Message.class);
                pending.add(ContentUris.withAppendedId(EmailContent.Message.DELETED_CONTENT_URI, oldMessage.mId));
                if (!TextUtils.isEmpty(oldMessage.mServerId)) {
                    deletes.add(oldMessage.mServerId);
                }
            }
        } finally {
            c.close();
        }
        if (deletes.isEmpty() && changes.isEmpty()) {
            return;
        }
        s.start(Tags.SYNC_COMMANDS);
        for (EmailContent.Message[] change : changes) {
            s.start(Tags.SYNC_CHANGE).data(Tags.SYNC_SERVER_ID, change[0].mServerId).start(Tags.SYNC_APPLICATION_DATA);
            if (change[0].mFlagRead != change[1].mFlagRead) {
                s.data(Tags.EMAIL_READ, change[1].mFlagRead ? "1" : "0");
            }
            if (change[0].mFlagFavorite != change[1].mFlagFavorite) {
                s.start(Tags.EMAIL_FLAG).data(Tags.EMAIL_FLAG_STATUS, change[1].mFlagFavorite ? "2" : "0").end();
            }
            s.end().end();
        }
        for (String serverId : deletes) {
            s.start(Tags.SYNC_DELETE).data(Tags.SYNC_SERVER_ID, serverId).end();
        }
        s.end();
    }

    /**
     * Throws unless the server answered the command with 200: EasAuthenticationException for 401.
     */
    private static void checkStatus(EasResponse resp, String command) throws IOException {
        int code = resp.getStatus();
        if (code == HttpStatus.SC_UNAUTHORIZED) {
            throw new EasAuthenticationException();
        }
        if (code != HttpStatus.SC_OK) {
            throw new IOException(command + " returned " + code);
        }
    }

    /**
     * The best version both sides speak, from the server's OPTIONS answer.
     */
    private String getServerProtocolVersion() throws IOException {
        EasResponse resp = execute(open(getServerUri(), "OPTIONS"), null);
        try {
            checkStatus(resp, "OPTIONS");
            String versions = resp.getHeader("MS-ASProtocolVersions");
            if (versions != null) {
                List<String> offered = Arrays.asList(versions.replace(" ", "").split(","));
                for (String version : SUPPORTED_VERSIONS) {
                    if (offered.contains(version)) {
                        return version;
                    }
                }
            }
            throw new IOException("No protocol version in common with the server: " + versions);
        } finally {
            resp.close();
        }
    }

    /**
     * Asks for the server's policy, accepts it, and keeps the policy key the server then gives.
     */
    private void provision() throws IOException {
        synchronized (sPolicyKeys) {
            sPolicyKeys.remove(getPolicyKeyName());
        }
        Serializer s = new Serializer();
        s.start(Tags.PROVISION_PROVISION).start(Tags.PROVISION_POLICIES).start(Tags.PROVISION_POLICY);
        s.data(Tags.PROVISION_POLICY_TYPE, POLICY_TYPE);
        s.end().end().end().done();
        String temporaryKey = sendProvision(s.toByteArray());

        s = new Serializer();
        s.start(Tags.PROVISION_PROVISION).start(Tags.PROVISION_POLICIES).start(Tags.PROVISION_POLICY);
        s.data(Tags.PROVISION_POLICY_TYPE, POLICY_TYPE);
        s.data(Tags.PROVISION_POLICY_KEY, temporaryKey);
        s.data(Tags.PROVISION_STATUS, "1");
        s.end().end().end().done();
        String policyKey = sendProvision(s.toByteArray());
        synchronized (sPolicyKeys) {
            sPolicyKeys.put(getPolicyKeyName(), policyKey);
        }
        userLog("Provisioned");
    }

    private String sendProvision(byte[] bytes) throws IOException {
        EasResponse resp = post("Provision", bytes);
        try {
            if (resp.getStatus() != HttpStatus.SC_OK) {
                throw new IOException("Provision returned " + resp.getStatus());
            }
            ProvisionParser parser = new ProvisionParser(resp.getInputStream());
            parser.parse();
            if (parser.mStatus != 1 || parser.mPolicyKey == null) {
                throw new IOException("Provision status " + parser.mStatus);
            }
            return parser.mPolicyKey;
        } finally {
            resp.close();
        }
    }

    private EasResponse post(String cmd, byte[] bytes) throws IOException {
        HttpURLConnection post = open(getServerUri() + "?Cmd=" + cmd + "&User="
                + URLEncoder.encode(mHostAuth.mLogin, "UTF-8") + "&DeviceId=" + mDeviceId
                + "&DeviceType=" + DEVICE_TYPE, "POST");
        post.setRequestProperty("MS-ASProtocolVersion", mProtocolVersion);
        String policyKey;
        synchronized (sPolicyKeys) {
            policyKey = sPolicyKeys.get(getPolicyKeyName());
        }
        post.setRequestProperty("X-MS-PolicyKey", policyKey == null ? "0" : policyKey);
        post.setRequestProperty("Content-Type", WBXML);
        return execute(post, bytes);
    }

    private HttpURLConnection open(String uri, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        if ((mHostAuth.mFlags & 8) != 0 && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(getTrustAllSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        String user = TextUtils.isEmpty(mHostAuth.mDomain) ? mHostAuth.mLogin
                : mHostAuth.mDomain + "\\" + mHostAuth.mLogin;
        byte[] credentials = (user + ":" + mHostAuth.mPassword).getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));
        return connection;
    }

    private static EasResponse execute(HttpURLConnection connection, byte[] body) throws IOException {
        if (body != null) {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        return new EasResponse(connection);
    }

    private String getServerUri() {
        boolean ssl = (mHostAuth.mFlags & 1) != 0;
        return (ssl ? "https" : "http") + "://" + mHostAuth.mAddress
                + (mHostAuth.mPort > 0 ? ":" + mHostAuth.mPort : "") + PATH;
    }

    private String getPolicyKeyName() {
        return mHostAuth.mAddress + ":" + mHostAuth.mPort + "/" + mHostAuth.mLogin;
    }

    /**
     * For accounts that accept any certificate (HostAuth flag 8).
     */
    private static synchronized SSLSocketFactory getTrustAllSocketFactory() throws IOException {
        if (sTrustAllSocketFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                } }, null);
                sTrustAllSocketFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return sTrustAllSocketFactory;
    }

    private static class ProvisionParser extends Parser {
        private int mStatus;
        private String mPolicyKey;

        ProvisionParser(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException {
            if (nextTag(START_DOCUMENT) != Tags.PROVISION_PROVISION) {
                throw new IOException();
            }
            while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                if (tag == Tags.PROVISION_STATUS) {
                    mStatus = getValueInt();
                } else if (tag == Tags.PROVISION_POLICIES || tag == Tags.PROVISION_POLICY) {
                    // Their contents are read as they come
                } else if (tag == Tags.PROVISION_POLICY_KEY) {
                    mPolicyKey = getValue();
                } else {
                    skipTag();
                }
            }
            return mPolicyKey != null;
        }
    }

    private static class FolderSyncParser extends Parser {
        private int mStatus;
        private final List<Mailbox> mMailboxes = new ArrayList<Mailbox>();

        FolderSyncParser(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException {
            if (nextTag(START_DOCUMENT) != Tags.FOLDER_FOLDER_SYNC) {
                throw new IOException();
            }
            while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                if (tag == Tags.FOLDER_STATUS) {
                    mStatus = getValueInt();
                } else if (tag == Tags.FOLDER_CHANGES) {
                    // Its adds are read as they come
                } else if (tag == Tags.FOLDER_ADD) {
                    parseAdd();
                } else {
                    skipTag();
                }
            }
            return !mMailboxes.isEmpty();
        }

        private void parseAdd() throws IOException {
            Mailbox mailbox = new Mailbox();
            int folderType = 0;
            while (nextTag(Tags.FOLDER_ADD) != END) {
                if (tag == Tags.FOLDER_SERVER_ID) {
                    mailbox.mServerId = getValue();
                } else if (tag == Tags.FOLDER_DISPLAY_NAME) {
                    mailbox.mDisplayName = getValue();
                } else if (tag == Tags.FOLDER_TYPE) {
                    folderType = getValueInt();
                } else {
                    skipTag();
                }
            }
            for (int[] type : FOLDER_TYPES) {
                if (type[0] == folderType) {
                    mailbox.mType = type[1];
                    mMailboxes.add(mailbox);
                }
            }
        }
    }
}
