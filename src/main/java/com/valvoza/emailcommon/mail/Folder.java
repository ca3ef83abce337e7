package com.valvoza.emailcommon.mail;

import android.content.Context;
import android.util.Pair;

import com.valvoza.emailcommon.service.SearchParams;

import java.util.Collection;

/**
 * A folder of a remote store. It is opened before use; messages are listed by date, sequence
 * number or search, and their parts are downloaded with {@link #fetch}.
 */
public abstract class Folder {
    public enum OpenMode {
        READ_WRITE
    }

    public enum FolderType {
        HOLDS_MESSAGES
    }

    /**
     * Told of each message as its fetch completes, and of the progress of an attachment download.
     */
    public interface MessageRetrievalListener {
        void messageRetrieved(Message message);

        void loadAttachmentProgress(int progress);
    }

    /**
     * Told what became of each message of a copy.
     */
    public interface MessageUpdateCallbacks {
        /** The copy has this uid in the target folder */
        void onMessageUidChange(Message message, String newUid);

        /** The message is no longer on the server */
        void onMessageNotFound(Message message);
    }

    public abstract void open(OpenMode mode) throws MessagingException;

    public abstract void close(boolean expunge) throws MessagingException;

    /**
     * @return the mode the folder is open in, or null when it is not open
     */
    public abstract OpenMode getMode() throws MessagingException;

    public abstract boolean exists() throws MessagingException;

    public abstract boolean canCreate(FolderType type);

    public abstract boolean create(FolderType type) throws MessagingException;

    public abstract String getName();

    public abstract int getMessageCount() throws MessagingException;

    /**
     * The messages received since the date (by the server's day), with their uids only.
     */
    public abstract Message[] getMessages(long sinceDateMillis, MessageRetrievalListener listener)
            throws MessagingException;

    /**
     * The messages with sequence numbers start to end (1 is the oldest), with their uids only.
     */
    public abstract Message[] getMessages(int start, int end, MessageRetrievalListener listener)
            throws MessagingException;

    /**
     * The messages that match the search, with their uids only.
     */
    public abstract Message[] getMessages(SearchParams params, MessageRetrievalListener listener)
            throws MessagingException;

    /**
     * The messages of the uids with their internal dates. With skipMissing, uids no longer on
     * the server are left out; otherwise they come back without a date.
     */
    public abstract Message[] getMessagesDates(String[] uids, boolean skipMissing)
            throws MessagingException;

    /**
     * @return the message of the uid, or null when the server doesn't have it
     */
    public abstract Message getMessage(String uid) throws MessagingException;

    /**
     * @return a message of the uid, without asking the server
     */
    public abstract Message createMessage(String uid) throws MessagingException;

    public abstract void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException;

    /**
     * @return (uid, whole MIME text) of each uid the server has
     */
    public abstract Collection<Pair<String, String>> fetchMimeBodies(String[] uids, Context context)
            throws MessagingException;

    public abstract void setFlags(Message[] messages, Flag[] flags, boolean value)
            throws MessagingException;

    /**
     * @return the flags the server keeps for good
     */
    public abstract Flag[] getPermanentFlags() throws MessagingException;

    public abstract void copyMessages(Message[] messages, Folder folder, MessageUpdateCallbacks callbacks)
            throws MessagingException;

    /**
     * Uploads the messages; each takes the uid the server gives it.
     */
    public abstract void appendMessages(Message[] messages) throws MessagingException;

    public abstract void expunge() throws MessagingException;

    @Override
    public String toString() {
        return getName();
    }
}
