package com.valvoza.email.mail.store;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.protocol.BODY;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.valvoza.email.mail.Store;
import com.valvoza.emailcommon.internet.BinaryBody;
import com.valvoza.emailcommon.internet.MimeBodyPart;
import com.valvoza.emailcommon.internet.MimeMultipart;
import com.valvoza.emailcommon.internet.MimeUtility;
import com.valvoza.emailcommon.mail.FetchProfile;
import com.valvoza.emailcommon.mail.Flag;
import com.valvoza.emailcommon.mail.Folder;
import com.valvoza.emailcommon.mail.Message;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.mail.Part;
import com.valvoza.emailcommon.service.SearchParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;

import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeMessage;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.HeaderTerm;
import javax.mail.search.ReceivedDateTerm;

import org.apache.log4j.Logger;

/**
 * A folder of an IMAP store. Messages are addressed by uid; the work is done by javax.mail's
 * IMAPFolder.
 */
public class ImapFolder extends Folder {
    private static final Logger LOG = Logger.getLogger(ImapFolder.class);

    /** The most of a message BODY_SANE downloads */
    private static final int FETCH_BODY_SANE_SUGGESTED_SIZE = 125 * 1024;
    private static final int READ_BUFFER_SIZE = 16 * 1024;

    /**
     * The next uid the server reported when the folder was opened; -1 before that.
     */
    public long mNextUniqueIdentifierValue = -1;

    private final ImapStore mStore;
    private final String mName;
    private IMAPFolder mFolder;
    private OpenMode mMode;

    ImapFolder(ImapStore store, String name) {
        mStore = store;
        mName = name;
    }

    /**
     * A message of this folder: setting a flag sets it on the server too.
     */
    private static class ImapMessage extends Message {
        private final ImapFolder mFolder;

        ImapMessage(String uid, ImapFolder folder) {
            mUid = uid;
            mFolder = folder;
        }

        @Override
        public void setFlag(Flag flag, boolean set) throws MessagingException {
            super.setFlag(flag, set);
            mFolder.setFlags(new Message[] { this }, new Flag[] { flag }, set);
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public synchronized void open(OpenMode mode) throws MessagingException {
        if (mFolder != null && mFolder.isOpen()) {
            return;
        }
        try {
            mFolder = mStore.getJavaxFolder(mName);
            mFolder.open(javax.mail.Folder.READ_WRITE);
            mMode = mFolder.getMode() == javax.mail.Folder.READ_WRITE ? OpenMode.READ_WRITE : null;
            mNextUniqueIdentifierValue = mFolder.getUIDNext();
        } catch (javax.mail.MessagingException e) {
            mFolder = null;
            mMode = null;
            throw Store.toMessagingException(e);
        }
    }

    @Override
    public synchronized void close(boolean expunge) throws MessagingException {
        try {
            if (mFolder != null && mFolder.isOpen()) {
                mFolder.close(expunge);
            }
        } catch (javax.mail.MessagingException e) {
            throw Store.toMessagingException(e);
        } finally {
            mFolder = null;
            mMode = null;
        }
    }

    @Override
    public OpenMode getMode() {
        return mFolder != null && mFolder.isOpen() ? mMode : null;
    }

    private IMAPFolder checkOpen() throws MessagingException {
        if (mFolder == null || !mFolder.isOpen()) {
            throw new MessagingException(MessagingException.IOERROR, "Folder " + mName + " is not open");
        }
        return mFolder;
    }

    @Override
    public boolean exists() throws MessagingException {
        try {
            return mStore.getJavaxFolder(mName).exists();
        } catch (javax.mail.MessagingException e) {
            throw Store.toMessagingException(e);
        }
    }

    @Override
    public boolean canCreate(FolderType type) {
        return true;
    }

    @Override
    public boolean create(FolderType type) throws MessagingException {
        try {
            return mStore.getJavaxFolder(mName).create(javax.mail.Folder.HOLDS_MESSAGES);
        } catch (javax.mail.MessagingException e) {
            LOG.warn("create() - unable to create folder " + mName, e);
            return false;
        }
    }

    @Override
    public int getMessageCount() throws MessagingException {
        try {
            return checkOpen().getMessageCount();
        } catch (javax.mail.MessagingException e) {
            throw Store.toMessagingException(e);
        }
    }

    /**
     * Messages of uids only, from javax.mail messages of this folder.
     */
    private Message[] toUidMessages(javax.mail.Message[] javaxMessages) throws javax.mail.MessagingException {
        javax.mail.FetchProfile fp = new javax.mail.FetchProfile();
        fp.add(UIDFolder.FetchProfileItem.UID);
        mFolder.fetch(javaxMessages, fp);
        Message[] messages = new Message[javaxMessages.length];
        for (int i = 0; i < javaxMessages.length; i++) {
            messages[i] = new ImapMessage(Long.toString(mFolder.getUID(javaxMessages[i])), this);
        }
        return messages;
    }

    @Override
    public Message[] getMessages(long sinceDateMillis, MessageRetrievalListener listener)
            throws MessagingException {
        try {
            IMAPFolder folder = checkOpen();
            javax.mail.Message[] found = sinceDateMillis <= 0 ? folder.getMessages()
                    : folder.search(new ReceivedDateTerm(ComparisonTerm.GE, new Date(sinceDateMillis)));
            return toUidMessages(found);
        } catch (javax.mail.MessagingException e) {
            throw Store.toMessagingException(e);
        }
    }

    @Override
    public Message[] getMessages(int start, int end, MessageRetrievalListener listener)
            throws MessagingException {
        try {
            return toUidMessages(checkOpen().getMessages(start, end));
        } catch (javax.mail.MessagingException e) {
            throw Store.toMessagingException(e);
        }
    }

    /**
     * SearchParams names the mailbox and the page only, so every message of the folder matches.
     */
    @Override
    public Message[] getMessages(SearchParams params, MessageRetrievalListener listener)
            throws MessagingException {
        return getMessages(0L, listener);
    }

    private javax.mail.Message[] getJavaxMessages(Message[] messages) throws javax.mail.MessagingException {
        long[] uids = new long[messages.length];
        for (int i = 0; i < messages.length; i++) {
            uids[i] = Long.parseLong(messages[i].getUid());
        }
        return mFolder.getMessagesByUID(uids);
    }

    private javax.mail.Message[] getJavaxMessages(String[] uids) throws javax.mail.MessagingException {
        long[] longUids = new long[uids.length];
        for (int i = 0; i < uids.length; i++) {
            longUids[i] = Long.parseLong(uids[i]);
        }
        return mFolder.getMessagesByUID(longUids);
    }

    @Override
    public Message[] getMessagesDates(String[] uids, boolean skipMissing) throws MessagingException {
        try {
            checkOpen();
            javax.mail.Message[] javaxMessages = getJavaxMessages(uids);
            ArrayList<javax.mail.Message> found = new ArrayList<javax.mail.Message>();
            for (javax.mail.Message javaxMessage : javaxMessages) {
                if (javaxMessage != null) {
                    found.add(javaxMessage);
                }
            }
            javax.mail.FetchProfile fp = new javax.mail.FetchProfile();
            fp.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
            mFolder.fetch(found.toArray(new javax.mail.Message[found.size()]), fp);
            ArrayList<Message> messages = new ArrayList<Message>();
            for (int i = 0; i < uids.length; i++) {
                if (javaxMessages[i] == null && skipMissing) {
                    continue;
                }
                Message message = new ImapMessage(uids[i], this);
                if (javaxMessages[i] != null) {
                    message.setInternalDate(javaxMessages[i].getReceivedDate());
                }
                messages.add(message);
            }
            return messages.toArray(Message.EMPTY_ARRAY);
        } catch (javax.mail.MessagingException e) {
            throw Store.toMessagingException(e);
        }
    }

    @Override
    public Message getMessage(String uid) throws MessagingException {
        try {
            return checkOpen().getMessageByUID(Long.parseLong(uid)) == null ? null : new ImapMessage(uid, this);
        } catch (javax.mail.MessagingException e) {
            throw Store.toMessagingException(e);
        }
    }

    @Override
    public Message createMessage(String uid) {
        return new ImapMessage(uid, this);
    }

    /**
     * Fetches in one round the flags, envelope (all headers, internal date, size) and structure
     * asked for, then per message its whole body, its sane beginning or the single parts asked
     * for. Messages the server no longer has are skipped.
     */
    @Override
    public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException {
        if (messages == null || messages.length == 0) {
            return;
        }
        try {
            checkOpen();
            javax.mail.Message[] javaxMessages = getJavaxMessages(messages);
            ArrayList<javax.mail.Message> found = new ArrayList<javax.mail.Message>();
            for (javax.mail.Message javaxMessage : javaxMessages) {
                if (javaxMessage != null) {
                    found.add(javaxMessage);
                }
            }
            // A body comes with its flags and envelope, so the message is whole
            boolean wantBody = fp.contains(FetchProfile.Item.BODY) || fp.contains(FetchProfile.Item.BODY_SANE);
            boolean wantFlags = wantBody || fp.contains(FetchProfile.Item.FLAGS);
            boolean wantEnvelope = wantBody || fp.contains(FetchProfile.Item.ENVELOPE);
            javax.mail.FetchProfile javaxFp = new javax.mail.FetchProfile();
            if (wantFlags) {
                javaxFp.add(javax.mail.FetchProfile.Item.FLAGS);
            }
            if (wantEnvelope) {
                javaxFp.add(javax.mail.FetchProfile.Item.ENVELOPE);
                javaxFp.add(IMAPFolder.FetchProfileItem.HEADERS);
            }
            if (fp.contains(FetchProfile.Item.STRUCTURE)) {
                javaxFp.add(javax.mail.FetchProfile.Item.CONTENT_INFO);
            }
            mFolder.fetch(found.toArray(new javax.mail.Message[found.size()]), javaxFp);

            for (int i = 0; i < messages.length; i++) {
                IMAPMessage javaxMessage = (IMAPMessage) javaxMessages[i];
                if (javaxMessage == null) {
                    continue;
                }
                Message message = messages[i];
                if (wantFlags) {
                    Flags flags = javaxMessage.getFlags();
                    message.setFlagLocally(Flag.SEEN, flags.contains(Flags.Flag.SEEN));
                    message.setFlagLocally(Flag.FLAGGED, flags.contains(Flags.Flag.FLAGGED));
                    message.setFlagLocally(Flag.ANSWERED, flags.contains(Flags.Flag.ANSWERED));
                    message.setFlagLocally(Flag.DELETED, flags.contains(Flags.Flag.DELETED));
                }
                if (wantEnvelope) {
                    message.setInternalDate(javaxMessage.getReceivedDate());
                    message.setSize(javaxMessage.getSize());
                    copyHeaders(javaxMessage.getAllHeaders(), message);
                }
                if (fp.contains(FetchProfile.Item.BODY)) {
                    fetchWhole(javaxMessage, message, Integer.MAX_VALUE);
                } else if (fp.contains(FetchProfile.Item.BODY_SANE)) {
                    fetchWhole(javaxMessage, message, FETCH_BODY_SANE_SUGGESTED_SIZE);
                } else if (fp.contains(FetchProfile.Item.STRUCTURE)) {
                    copyHeaders(javaxMessage.getAllHeaders(), message);
                    if (javaxMessage.isMimeType("multipart/*")) {
                        message.setBody(buildStructure((javax.mail.Multipart) javaxMessage.getContent(), ""));
                    }
                }
                for (Object item : fp) {
                    if (item instanceof Part) {
                        fetchPart(javaxMessage, (Part) item, listener);
                    }
                }
                if (listener != null) {
                    listener.messageRetrieved(message);
                }
            }
        } catch (javax.mail.MessagingException e) {
            throw Store.toMessagingException(e);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
    }

    /**
     * Sets the headers on the message, in place of any it had of the same names.
     */
    private static void copyHeaders(Enumeration<?> headers, Message message) {
        ArrayList<String> seen = new ArrayList<String>();
        while (headers.hasMoreElements()) {
            Header header = (Header) headers.nextElement();
            if (seen.contains(header.getName())) {
                message.addHeader(header.getName(), header.getValue());
            } else {
                seen.add(header.getName());
                message.setHeader(header.getName(), header.getValue());
            }
        }
    }

    /**
     * The parts of a multipart without content. Each leaf carries its IMAP section in
     * X-Android-Attachment-StoreData, where fetchPart finds it.
     */
    private static MimeMultipart buildStructure(javax.mail.Multipart source, String sectionPrefix)
            throws javax.mail.MessagingException, IOException {
        MimeMultipart multipart = new MimeMultipart();
        multipart.setSubType(MimeBodyPart.getMimeType(source.getContentType()).substring("multipart/".length()));
        for (int i = 0; i < source.getCount(); i++) {
            javax.mail.BodyPart sourcePart = source.getBodyPart(i);
            String section = sectionPrefix + (i + 1);
            MimeBodyPart part = new MimeBodyPart();
            part.setHeader("Content-Type", sourcePart.getContentType());
            String disposition = sourcePart.getDisposition();
            if (disposition != null) {
                String fileName = sourcePart.getFileName();
                part.setHeader("Content-Disposition", fileName == null ? disposition
                        : disposition + ";\n filename=\"" + fileName + "\"");
            }
            String[] contentId = sourcePart.getHeader("Content-ID");
            if (contentId != null) {
                part.setHeader("Content-ID", contentId[0]);
            }
            String[] encoding = sourcePart.getHeader("Content-Transfer-Encoding");
            if (encoding != null) {
                part.setHeader("Content-Transfer-Encoding", encoding[0]);
            }
            part.setSize(sourcePart.getSize());
            if (sourcePart.isMimeType("multipart/*")) {
                part.setBody(buildStructure((javax.mail.Multipart) sourcePart.getContent(), section + "."));
            } else {
                part.setHeader("X-Android-Attachment-StoreData", section);
            }
            multipart.addBodyPart(part);
        }
        return multipart;
    }

    /**
     * Downloads the message, at most maxSize bytes of it, and parses it into the message.
     */
    private void fetchWhole(final IMAPMessage javaxMessage, Message message, final int maxSize)
            throws javax.mail.MessagingException, MessagingException, IOException {
        InputStream in;
        if (maxSize == Integer.MAX_VALUE || javaxMessage.getSize() <= maxSize) {
            in = javaxMessage.getMimeStream();
        } else {
            BODY body = (BODY) mFolder.doCommand(new IMAPFolder.ProtocolCommand() {
                @Override
                public Object doCommand(IMAPProtocol protocol) throws com.sun.mail.iap.ProtocolException {
                    return protocol.peekBody(javaxMessage.getMessageNumber(), "", 0, maxSize);
                }
            });
            in = body == null ? new ByteArrayInputStream(new byte[0]) : body.getByteArrayInputStream();
        }
        Message parsed = MimeUtility.parseMessage(in);
        copyHeaders(parsed.getHeaders().getAllHeaders(), message);
        message.setBody(parsed.getBody());
    }

    /**
     * Downloads the content of one part, found by its section, decoded with the encoding the
     * server gives. The listener is told the progress in percent of the part's size.
     */
    private void fetchPart(IMAPMessage javaxMessage, Part part, MessageRetrievalListener listener)
            throws javax.mail.MessagingException, MessagingException, IOException {
        String[] storeData = part.getHeader("X-Android-Attachment-StoreData");
        if (storeData == null || TextUtils.isEmpty(storeData[0])) {
            return;
        }
        javax.mail.Part source = javaxMessage;
        for (String index : storeData[0].split("\\.")) {
            Object content = source.isMimeType("multipart/*") ? source.getContent() : null;
            if (!(content instanceof javax.mail.Multipart)) {
                if ("1".equals(index) && source == javaxMessage) {
                    continue;
                }
                throw new MessagingException(MessagingException.ATTACHMENT_NOT_FOUND,
                        "No part " + storeData[0] + " in message " + javaxMessage.getMessageNumber());
            }
            javax.mail.Multipart multipart = (javax.mail.Multipart) content;
            int i = Integer.parseInt(index) - 1;
            if (i < 0 || i >= multipart.getCount()) {
                throw new MessagingException(MessagingException.ATTACHMENT_NOT_FOUND,
                        "No part " + storeData[0] + " in message " + javaxMessage.getMessageNumber());
            }
            source = multipart.getBodyPart(i);
        }
        int size = part.getSize() > 0 ? part.getSize() : source.getSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(size, 0));
        InputStream in = source.getInputStream();
        try {
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            int lastProgress = -1;
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
                if (listener != null && size > 0) {
                    int progress = (int) Math.min(99, (long) out.size() * 100 / size);
                    if (progress != lastProgress) {
                        listener.loadAttachmentProgress(progress);
                        lastProgress = progress;
                    }
                }
            }
        } finally {
            in.close();
        }
        part.setBody(new BinaryBody(out.toByteArray()));
        part.setHeader("Content-Transfer-Encoding", "base64");
        // 100 is reported once the caller has saved the part (loadAttachmentFinished)
    }

    @Override
    public Collection<Pair<String, String>> fetchMimeBodies(String[] uids, Context context)
            throws MessagingException {
        ArrayList<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        try {
            checkOpen();
            javax.mail.Message[] javaxMessages = getJavaxMessages(uids);
            for (int i = 0; i < uids.length; i++) {
                if (javaxMessages[i] == null) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                javaxMessages[i].writeTo(out);
                result.add(new Pair<String, String>(uids[i], out.toString("UTF-8")));
            }
        } catch (javax.mail.MessagingException e) {
            throw Store.toMessagingException(e);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
        return result;
    }

    private static Flags toJavaxFlags(Flag[] flags) {
        Flags javaxFlags = new Flags();
        for (Flag flag : flags) {
            switch (flag) {
                case SEEN:
                    javaxFlags.add(Flags.Flag.SEEN);
                    break;
                case FLAGGED:
                    javaxFlags.add(Flags.Flag.FLAGGED);
                    break;
                case ANSWERED:
                    javaxFlags.add(Flags.Flag.ANSWERED);
                    break;
                case DELETED:
                    javaxFlags.add(Flags.Flag.DELETED);
                    break;
            }
        }
        return javaxFlags;
    }

    @Override
    public void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException {
        try {
            checkOpen();
            ArrayList<javax.mail.Message> found = new ArrayList<javax.mail.Message>();
            for (javax.mail.Message javaxMessage : getJavaxMessages(messages)) {
                if (javaxMessage != null) {
                    found.add(javaxMessage);
                }
            }
            mFolder.setFlags(found.toArray(new javax.mail.Message[found.size()]), toJavaxFlags(flags), value);
            for (Message message : messages) {
                for (Flag flag : flags) {
                    message.setFlagLocally(flag, value);
                }
            }
        } catch (javax.mail.MessagingException e) {
            throw Store.toMessagingException(e);
        }
    }

    @Override
    public Flag[] getPermanentFlags() throws MessagingException {
        Flags permanent = checkOpen().getPermanentFlags();
        ArrayList<Flag> flags = new ArrayList<Flag>();
        if (permanent.contains(Flags.Flag.SEEN)) {
            flags.add(Flag.SEEN);
        }
        if (permanent.contains(Flags.Flag.FLAGGED)) {
            flags.add(Flag.FLAGGED);
        }
        if (permanent.contains(Flags.Flag.ANSWERED)) {
            flags.add(Flag.ANSWERED);
        }
        if (permanent.contains(Flags.Flag.DELETED)) {
            flags.add(Flag.DELETED);
        }
        return flags.toArray(new Flag[flags.size()]);
    }

    /**
     * Copies the messages; each copy's uid comes from the server's COPYUID answer or, failing
     * that, from a search of the target folder by Message-ID.
     */
    @Override
    public void copyMessages(Message[] messages, Folder folder, MessageUpdateCallbacks callbacks)
            throws MessagingException {
        try {
            checkOpen();
            IMAPFolder target = mStore.getJavaxFolder(folder.getName());
            javax.mail.Message[] javaxMessages = getJavaxMessages(messages);
            for (int i = 0; i < messages.length; i++) {
                if (javaxMessages[i] == null) {
                    if (callbacks != null) {
                        callbacks.onMessageNotFound(messages[i]);
                    }
                    continue;
                }
                AppendUID[] uids = mFolder.copyUIDMessages(new javax.mail.Message[] { javaxMessages[i] }, target);
                String newUid = uids != null && uids[0] != null ? Long.toString(uids[0].uid)
                        : findUidByMessageId(target, messages[i].getMessageId());
                if (newUid != null && callbacks != null) {
                    callbacks.onMessageUidChange(messages[i], newUid);
                }
            }
        } catch (javax.mail.MessagingException e) {
            throw Store.toMessagingException(e);
        }
    }

    private static String findUidByMessageId(IMAPFolder folder, String messageId)
            throws javax.mail.MessagingException {
        if (TextUtils.isEmpty(messageId)) {
            return null;
        }
        boolean wasOpen = folder.isOpen();
        if (!wasOpen) {
            folder.open(javax.mail.Folder.READ_ONLY);
        }
        try {
            javax.mail.Message[] found = folder.search(new HeaderTerm("Message-ID", messageId));
            return found.length == 0 ? null : Long.toString(folder.getUID(found[found.length - 1]));
        } finally {
            if (!wasOpen) {
                folder.close(false);
            }
        }
    }

    @Override
    public void appendMessages(Message[] messages) throws MessagingException {
        try {
            IMAPFolder folder = mFolder != null && mFolder.isOpen() ? mFolder : mStore.getJavaxFolder(mName);
            for (Message message : messages) {
                MimeMessage javaxMessage = MimeUtility.toJavaxMessage(message);
                Flags flags = new Flags();
                if (message.isSet(Flag.SEEN)) {
                    flags.add(Flags.Flag.SEEN);
                }
                if (message.isSet(Flag.FLAGGED)) {
                    flags.add(Flags.Flag.FLAGGED);
                }
                javaxMessage.setFlags(flags, true);
                if (message.getInternalDate() != null) {
                    javaxMessage.setSentDate(javaxMessage.getSentDate() == null ? message.getInternalDate()
                            : javaxMessage.getSentDate());
                }
                AppendUID[] uids = folder.appendUIDMessages(new javax.mail.Message[] { javaxMessage });
                String uid = uids != null && uids[0] != null ? Long.toString(uids[0].uid)
                        : findUidByMessageId(folder, message.getMessageId());
                message.setUid(uid);
            }
        } catch (javax.mail.MessagingException e) {
            throw Store.toMessagingException(e);
        }
    }

    @Override
    public void expunge() throws MessagingException {
        try {
            checkOpen().expunge();
        } catch (javax.mail.MessagingException e) {
            throw Store.toMessagingException(e);
        }
    }
}
