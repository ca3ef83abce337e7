package com.valvoza.email.mail;

import android.content.Context;

import com.valvoza.email.mail.store.ImapStore;
import com.valvoza.emailcommon.mail.AuthenticationFailedException;
import com.valvoza.emailcommon.mail.Folder;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.HostAuth;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;

/**
 * The remote store of an account's mail. One instance is kept per account while its receive
 * settings stay the same, so its connection is reused.
 */
public abstract class Store {
    private static final Logger LOG = Logger.getLogger(Store.class);

    /** HostAuth flags: connect with SSL, upgrade with STARTTLS, accept any certificate */
    public static final int FLAG_SSL = 1;
    public static final int FLAG_TLS = 2;
    public static final int FLAG_TRUST_ALL = 8;

    private static final int CONNECTION_TIMEOUT_MILLIS = 30 * 1000;
    private static final int READ_TIMEOUT_MILLIS = 60 * 1000;

    private static final HashMap<Long, Store> sStores = new HashMap<Long, Store>();

    private String mSettingsKey;

    /**
     * The store of the account's receive settings: an IMAP store, or null for accounts whose
     * mail is not read through a store here (Exchange).
     */
    public static synchronized Store getInstance(Account account, Context context) throws MessagingException {
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
        if (!"imap".equals(hostAuth.mProtocol)) {
            LOG.warn("getInstance() - no store for protocol " + hostAuth.mProtocol + " of account " + account.mId);
            return null;
        }
        String settingsKey = settingsKey(hostAuth) + "|" + account.isUsingOAuth();
        Store store = sStores.get(account.mId);
        if (store == null || !settingsKey.equals(store.mSettingsKey)) {
            store = new ImapStore(context, account, hostAuth);
            store.mSettingsKey = settingsKey;
            sStores.put(account.mId, store);
        }
        return store;
    }

    static String settingsKey(HostAuth hostAuth) {
        return hostAuth.mProtocol + "|" + hostAuth.mAddress + "|" + hostAuth.mPort + "|" + hostAuth.mFlags
                + "|" + hostAuth.mLogin + "|" + hostAuth.mPassword;
    }

    /**
     * The javax.mail properties of a connection to the host of the protocol ("imap", "smtp").
     */
    public static Properties sessionProperties(String protocol, HostAuth hostAuth, boolean oauth) {
        Properties props = new Properties();
        String prefix = "mail." + protocol + ((hostAuth.mFlags & FLAG_SSL) != 0 ? "s" : "") + ".";
        props.setProperty(prefix + "host", hostAuth.mAddress);
        props.setProperty(prefix + "port", Integer.toString(hostAuth.mPort));
        props.setProperty(prefix + "connectiontimeout", Integer.toString(CONNECTION_TIMEOUT_MILLIS));
        props.setProperty(prefix + "timeout", Integer.toString(READ_TIMEOUT_MILLIS));
        if ((hostAuth.mFlags & FLAG_TLS) != 0) {
            props.setProperty(prefix + "starttls.enable", "true");
            props.setProperty(prefix + "starttls.required", "true");
        }
        if ((hostAuth.mFlags & FLAG_TRUST_ALL) != 0) {
            props.setProperty(prefix + "ssl.trust", "*");
        } else {
            props.setProperty(prefix + "ssl.checkserveridentity", "true");
        }
        if (oauth) {
            props.setProperty(prefix + "auth.mechanisms", "XOAUTH2");
        }
        props.setProperty("mail.mime.base64.ignoreerrors", "true");
        return props;
    }

    /**
     * A javax.mail failure as a MessagingException of the matching type.
     */
    public static MessagingException toMessagingException(Exception e) {
        if (e instanceof MessagingException) {
            return (MessagingException) e;
        }
        if (e instanceof javax.mail.AuthenticationFailedException) {
            return new AuthenticationFailedException(e.getMessage(), e);
        }
        // javax.mail gives its nested exception as the cause
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof SSLException) {
                return new MessagingException(MessagingException.GENERAL_SECURITY, e.toString(), e);
            }
            if (cause instanceof IOException || cause instanceof javax.mail.FolderClosedException
                    || cause instanceof javax.mail.StoreClosedException) {
                return new MessagingException(MessagingException.IOERROR, e.toString(), e);
            }
        }
        return new MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, e.toString(), e);
    }

    public abstract Folder getFolder(String name) throws MessagingException;

    /**
     * Lists the folders of the server and keeps the account's mailboxes in step with them.
     */
    public abstract Folder[] updateFolders() throws MessagingException;

    /**
     * @return true when a sent message must be put in the Sent folder by us
     */
    public abstract boolean requireCopyMessageToSentFolder();
}
