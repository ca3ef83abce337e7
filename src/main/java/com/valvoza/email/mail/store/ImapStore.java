package com.valvoza.email.mail.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sun.mail.imap.IMAPFolder;
import com.valvoza.email.mail.Store;
import com.valvoza.emailcommon.mail.Folder;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.provider.Mailbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Session;

import org.apache.log4j.Logger;

/**
 * The IMAP store of an account, through javax.mail. Its one IMAP connection is opened on first
 * use and opened again when it has dropped.
 */
public class ImapStore extends Store {
    private static final Logger LOG = Logger.getLogger(ImapStore.class);

    /** Mailbox flags of a folder that holds mail and takes moved mail */
    private static final int MAILBOX_FLAGS_HOLDS_MAIL = 8 | 16;

    private final Context mContext;
    private final Account mAccount;
    private final HostAuth mHostAuth;
    private final Session mSession;
    private final com.sun.mail.imap.IMAPStore mStore;

    public ImapStore(Context context, Account account, HostAuth hostAuth) throws MessagingException {
        mContext = context.getApplicationContext();
        mAccount = account;
        mHostAuth = hostAuth;
        String protocol = (hostAuth.mFlags & FLAG_SSL) != 0 ? "imaps" : "imap";
        Properties props = sessionProperties("imap", hostAuth, account.isUsingOAuth());
        // Downloads don't mark messages read on the server
        props.setProperty("mail." + protocol + ".peek", "true");
        mSession = Session.getInstance(props);
        try {
            mStore = (com.sun.mail.imap.IMAPStore) mSession.getStore(protocol);
        } catch (javax.mail.MessagingException e) {
            throw toMessagingException(e);
        }
    }

    Session getSession() {
        return mSession;
    }

    /**
     * The javax.mail folder of the name, on a connected store.
     */
    synchronized IMAPFolder getJavaxFolder(String name) throws MessagingException {
        try {
            if (!mStore.isConnected()) {
                mStore.connect(mHostAuth.mAddress, mHostAuth.mPort, mHostAuth.mLogin, mHostAuth.mPassword);
            }
            return (IMAPFolder) mStore.getFolder(name);
        } catch (javax.mail.MessagingException e) {
            throw toMessagingException(e);
        }
    }

    @Override
    public Folder getFolder(String name) {
        return new ImapFolder(this, name);
    }

    /**
     * Asks the server for the next uid of the mailbox's folder (without opening it).
     *
     * @return true when it is the one stored in the mailbox, i.e. no message arrived since
     */
    public boolean syncNextUidValue(Mailbox mailbox) throws MessagingException {
        try {
            long uidNext = getJavaxFolder(mailbox.mServerId).getUIDNext();
            return uidNext > 0 && uidNext == mailbox.mNextUniqueIdentifierValue;
        } catch (javax.mail.MessagingException e) {
            throw toMessagingException(e);
        }
    }

    @Override
    public boolean requireCopyMessageToSentFolder() {
        return true;
    }

    /**
     * Adds a mailbox for each new selectable folder of the server. Its type comes from the
     * folder's special-use attribute or well-known name, when the account has no mailbox of
     * that type yet.
     */
    @Override
    public Folder[] updateFolders() throws MessagingException {
        javax.mail.Folder[] remoteFolders;
        try {
            remoteFolders = getJavaxFolder("").list("*");
        } catch (javax.mail.MessagingException e) {
            throw toMessagingException(e);
        }
        HashMap<String, Mailbox> localMailboxes = new HashMap<String, Mailbox>();
        Cursor c = mContext.getContentResolver().query(Mailbox.CONTENT_URI, Mailbox.CONTENT_PROJECTION,
                "accountKey=?", new String[] { Long.toString(mAccount.mId) }, null);
        try {
            while (c.moveToNext()) {
                Mailbox mailbox = new Mailbox();
                mailbox.restore(c);
                localMailboxes.put(mailbox.mServerId, mailbox);
            }
        } finally {
            c.close();
        }

        ArrayList<Folder> folders = new ArrayList<Folder>();
        for (javax.mail.Folder remoteFolder : remoteFolders) {
            String[] attributes;
            try {
                attributes = ((IMAPFolder) remoteFolder).getAttributes();
                if ((remoteFolder.getType() & javax.mail.Folder.HOLDS_MESSAGES) == 0) {
                    continue;
                }
            } catch (javax.mail.MessagingException e) {
                throw toMessagingException(e);
            }
            String serverId = remoteFolder.getFullName();
            folders.add(new ImapFolder(this, serverId));
            Mailbox mailbox = localMailboxes.get(serverId);
            if (mailbox == null) {
                mailbox = new Mailbox();
                mailbox.mAccountKey = mAccount.mId;
                mailbox.mServerId = serverId;
                mailbox.mDisplayName = remoteFolder.getName();
                mailbox.mFlags = MAILBOX_FLAGS_HOLDS_MAIL;
                int type = getFolderType(serverId, attributes);
                if (type != Mailbox.TYPE_MAIL
                        && Mailbox.findMailboxOfType(mContext, mAccount.mId, type) != Mailbox.NO_MAILBOX) {
                    type = Mailbox.TYPE_MAIL;
                }
                mailbox.mType = type;
                mailbox.save(mContext);
                localMailboxes.put(serverId, mailbox);
            } else if ((mailbox.mFlags & MAILBOX_FLAGS_HOLDS_MAIL) != MAILBOX_FLAGS_HOLDS_MAIL) {
                ContentValues cv = new ContentValues();
                cv.put("flags", mailbox.mFlags | MAILBOX_FLAGS_HOLDS_MAIL);
                mailbox.update(mContext, cv);
            }
        }
        LOG.info("updateFolders() - account " + mAccount.mId + " has " + folders.size() + " folders on the server");
        return folders.toArray(new Folder[folders.size()]);
    }

    private static int getFolderType(String serverId, String[] attributes) {
        if ("INBOX".equalsIgnoreCase(serverId)) {
            return Mailbox.TYPE_INBOX;
        }
        if (attributes != null) {
            for (String attribute : attributes) {
                if ("\\Sent".equalsIgnoreCase(attribute)) {
                    return Mailbox.TYPE_SENT;
                } else if ("\\Drafts".equalsIgnoreCase(attribute)) {
                    return Mailbox.TYPE_DRAFTS;
                } else if ("\\Trash".equalsIgnoreCase(attribute)) {
                    return Mailbox.TYPE_TRASH;
                } else if ("\\Junk".equalsIgnoreCase(attribute)) {
                    return Mailbox.TYPE_JUNK;
                }
            }
        }
        String name = serverId.toLowerCase(Locale.US);
        int delimiter = Math.max(name.lastIndexOf('/'), name.lastIndexOf('.'));
        name = name.substring(delimiter + 1);
        if (name.equals("sent") || name.equals("sent items") || name.equals("sent mail")
                || name.equals("sent messages")) {
            return Mailbox.TYPE_SENT;
        } else if (name.equals("drafts")) {
            return Mailbox.TYPE_DRAFTS;
        } else if (name.equals("trash") || name.equals("deleted items") || name.equals("deleted messages")) {
            return Mailbox.TYPE_TRASH;
        } else if (name.equals("junk") || name.equals("spam")) {
            return Mailbox.TYPE_JUNK;
        }
        return Mailbox.TYPE_MAIL;
    }
}
