package com.valvoza.exchange.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valvoza.exchange.adapter.Serializer;
import com.valvoza.exchange.adapter.Tags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stands in for an Exchange ActiveSync server, which can't be had here: HTTP on loopback at
 * /Microsoft-Server-ActiveSync, one user with Basic authentication, answering in WBXML the
 * commands the client sends, from mail it holds in memory:
 * OPTIONS (protocol versions), Provision (one policy, asked for before any other command with HTTP
 * 449 until its key comes back), FolderSync (a fixed folder list), Sync (per device and collection a
 * sync key, 0 starting anew, an unknown one Status 3; the client's Change of Read/Flag and Delete,
 * DeletesAsMoves to Deleted Items, applied first; then Add of the folder's mail the device hasn't
 * got, Delete of what it had and the folder no longer holds, WindowSize with MoreAvailable),
 * Search (Mailbox store, the inbox's mail, And of GreaterThan/LessThan on DateReceived, newest
 * first, Range a-b) and ItemOperations (Fetch by LongId or by CollectionId and ServerId, body as
 * MIME, HTML or text).
 *   java -cp ... com.valvoza.exchange.standin.ActiveSyncStandInServer PORT USER PASSWORD
 */
public class ActiveSyncStandInServer {
    public static final String PATH = "/Microsoft-Server-ActiveSync";
    public static final String INBOX_ID = "1";
    public static final String DELETED_ITEMS_ID = "3";

    private static final int PROVISION_EAS_PROVISION_DOC = Tags.PROVISION_PAGE + 0x0D;
    private static final int BASE_ESTIMATED_DATA_SIZE = Tags.BASE_PAGE + 0x0C;
    private static final String POLICY_KEY = "3942919513";
    private static final String TEMPORARY_POLICY_KEY = "1307199584";
    /** Folders: server id, name, Exchange folder type */
    private static final String[][] FOLDERS = {
        { INBOX_ID, "Inbox", "2" }, { "2", "Drafts", "3" }, { DELETED_ITEMS_ID, "Deleted Items", "4" },
        { "4", "Sent Items", "5" }, { "5", "Outbox", "6" }, { "6", "Calendar", "8" }
    };

    /** A message held by the server */
    public static class StoredMessage {
        public final String longId;
        public volatile String collectionId;
        public final String serverId;
        public final String from;
        public final String to;
        public final String subject;
        public final long received;
        public final String text;
        public final String html;
        public volatile boolean read;
        public volatile boolean flagged;

        StoredMessage(String longId, String collectionId, String serverId, String from, String to,
                String subject, long received, String text, String html) {
            this.longId = longId;
            this.collectionId = collectionId;
            this.serverId = serverId;
            this.from = from;
            this.to = to;
            this.subject = subject;
            this.received = received;
            this.text = text;
            this.html = html;
        }

        public String mime() {
            SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            return "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\nDate: "
                    + date.format(new Date(received)) + "\r\nMessage-ID: <" + longId + "@standin>\r\n"
                    + "MIME-Version: 1.0\r\nContent-Type: multipart/alternative; boundary=\"b1\"\r\n\r\n"
                    + "--b1\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n" + text + "\r\n"
                    + "--b1\r\nContent-Type: text/html; charset=utf-8\r\n\r\n" + html + "\r\n--b1--\r\n";
        }
    }

    /** One command as the server got it */
    public static class Request {
        public final String cmd;
        public final String user;
        public final String deviceId;
        public final String protocolVersion;

        Request(String cmd, String user, String deviceId, String protocolVersion) {
            this.cmd = cmd;
            this.user = user;
            this.deviceId = deviceId;
            this.protocolVersion = protocolVersion;
        }
    }

    private final String mUser;
    private final String mPassword;
    private final List<StoredMessage> mMessages = Collections.synchronizedList(new ArrayList<StoredMessage>());
    private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());
    /** Per device id and collection id: its sync key, and the server ids the device has */
    private final Map<String, String> mSyncKeys = new HashMap<String, String>();
    private final Map<String, List<String>> mSynced = new HashMap<String, List<String>>();
    private int mLastId;
    private int mLastSyncKey;
    private volatile int mSearchStoreStatus = 1;
    private HttpServer mServer;

    public ActiveSyncStandInServer(String user, String password) {
        mUser = user;
        mPassword = password;
    }

    public static void main(String[] args) throws IOException {
        ActiveSyncStandInServer server = new ActiveSyncStandInServer(args[1], args[2]);
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 5; i++) {
            server.addMessage("\"Sender " + i + "\" <sender" + i + "@example.test>", args[1], "Message " + i,
                    now - i * 3600 * 1000L, "Text of message " + i, "<p>HTML of message " + i + "</p>");
        }
        server.start(Integer.parseInt(args[0]));
        System.out.println("ActiveSync stand-in at http://127.0.0.1:" + server.getPort() + PATH);
    }

    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    ActiveSyncStandInServer.this.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Adds a message to the inbox */
    public StoredMessage addMessage(String from, String to, String subject, long received, String text,
            String html) {
        int n;
        synchronized (mMessages) {
            n = ++mLastId;
        }
        StoredMessage message = new StoredMessage("RgAAAA" + n, INBOX_ID, INBOX_ID + ":" + n, from, to, subject,
                received, text, html);
        mMessages.add(message);
        return message;
    }

    /** The Store status Search answers with (1, success, by default) */
    public void setSearchStoreStatus(int status) {
        mSearchStoreStatus = status;
    }

    /** The messages a folder holds now */
    public List<StoredMessage> getMessages(String collectionId) {
        List<StoredMessage> held = new ArrayList<StoredMessage>();
        synchronized (mMessages) {
            for (StoredMessage message : mMessages) {
                if (message.collectionId.equals(collectionId)) {
                    held.add(message);
                }
            }
        }
        return held;
    }

    public List<Request> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<Request>(mRequests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        if ("OPTIONS".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().add("MS-ASProtocolVersions", "2.5,12.0,12.1,14.0,14.1");
            exchange.getResponseHeaders().add("MS-ASProtocolCommands",
                    "FolderSync,Provision,Sync,Search,ItemOperations");
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String cmd = query.get("Cmd");
        mRequests.add(new Request(cmd, query.get("User"), query.get("DeviceId"),
                exchange.getRequestHeaders().getFirst("MS-ASProtocolVersion")));
        if (!"Provision".equals(cmd) && !POLICY_KEY.equals(exchange.getRequestHeaders().getFirst("X-MS-PolicyKey"))) {
            exchange.sendResponseHeaders(449, -1);
            return;
        }
        Element request = new Decoder(readAll(exchange.getRequestBody())).decode();
        byte[] answer;
        if ("Provision".equals(cmd)) {
            answer = provision(request);
        } else if ("FolderSync".equals(cmd)) {
            answer = folderSync();
        } else if ("Sync".equals(cmd)) {
            answer = sync(request, query.get("DeviceId"));
        } else if ("Search".equals(cmd)) {
            answer = search(request);
        } else if ("ItemOperations".equals(cmd)) {
            answer = itemOperations(request);
        } else {
            exchange.sendResponseHeaders(501, -1);
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/vnd.ms-sync.wbxml");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private boolean isAuthorized(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        // A login with a domain (DOMAIN, backslash, user) is taken by its user
        credentials = credentials.substring(credentials.indexOf('\\') + 1);
        return credentials.equals(mUser + ":" + mPassword);
    }

    private byte[] provision(Element request) throws IOException {
        Element policy = request.find(Tags.PROVISION_POLICY);
        boolean acknowledged = policy != null && policy.child(Tags.PROVISION_POLICY_KEY) != null;
        Serializer s = new Serializer();
        s.start(Tags.PROVISION_PROVISION).data(Tags.PROVISION_STATUS, "1");
        s.start(Tags.PROVISION_POLICIES).start(Tags.PROVISION_POLICY);
        s.data(Tags.PROVISION_POLICY_TYPE, "MS-EAS-Provisioning-WBXML").data(Tags.PROVISION_STATUS, "1");
        if (acknowledged) {
            boolean knownKey = TEMPORARY_POLICY_KEY.equals(policy.childText(Tags.PROVISION_POLICY_KEY));
            s.data(Tags.PROVISION_POLICY_KEY, knownKey ? POLICY_KEY : "0");
        } else {
            s.data(Tags.PROVISION_POLICY_KEY, TEMPORARY_POLICY_KEY);
            s.start(Tags.PROVISION_DATA).tag(PROVISION_EAS_PROVISION_DOC).end();
        }
        s.end().end().end().done();
        return s.toByteArray();
    }

    private byte[] folderSync() throws IOException {
        Serializer s = new Serializer();
        s.start(Tags.FOLDER_FOLDER_SYNC).data(Tags.FOLDER_STATUS, "1").data(Tags.FOLDER_SYNC_KEY, "1");
        s.start(Tags.FOLDER_CHANGES).data(Tags.FOLDER_COUNT, String.valueOf(FOLDERS.length));
        for (String[] folder : FOLDERS) {
            s.start(Tags.FOLDER_ADD).data(Tags.FOLDER_SERVER_ID, folder[0]).data(Tags.FOLDER_PARENT_ID, "0");
            s.data(Tags.FOLDER_DISPLAY_NAME, folder[1]).data(Tags.FOLDER_TYPE, folder[2]).end();
        }
        s.end().end().done();
        return s.toByteArray();
    }

    private byte[] sync(Element request, String deviceId) throws IOException {
        Serializer s = new Serializer();
        s.start(Tags.SYNC_SYNC).start(Tags.SYNC_COLLECTIONS);
        for (Element collection : request.find(Tags.SYNC_COLLECTIONS).children) {
            String collectionId = collection.childText(Tags.SYNC_COLLECTION_ID);
            String syncKey = collection.childText(Tags.SYNC_SYNC_KEY);
            String state = deviceId + "/" + collectionId;
            s.start(Tags.SYNC_COLLECTION);
            synchronized (mMessages) {
                if ("0".equals(syncKey)) {
                    mSynced.put(state, new ArrayList<String>());
                } else if (!syncKey.equals(mSyncKeys.get(state))) {
                    s.data(Tags.SYNC_SYNC_KEY, "0").data(Tags.SYNC_COLLECTION_ID, collectionId);
                    s.data(Tags.SYNC_STATUS, "3").end();
                    continue;
                }
                String newKey = String.valueOf(++mLastSyncKey);
                mSyncKeys.put(state, newKey);
                s.data(Tags.SYNC_SYNC_KEY, newKey).data(Tags.SYNC_COLLECTION_ID, collectionId);
                s.data(Tags.SYNC_STATUS, "1");
                if (!"0".equals(syncKey)) {
                    applyCommands(collection, state);
                    writeChanges(s, collection, collectionId, mSynced.get(state));
                }
            }
            s.end();
        }
        s.end().end().done();
        return s.toByteArray();
    }

    /** The client's Change and Delete commands, applied to the messages held */
    private void applyCommands(Element collection, String state) {
        Element commands = collection.child(Tags.SYNC_COMMANDS);
        if (commands == null) {
            return;
        }
        for (Element command : commands.children) {
            StoredMessage message = null;
            for (StoredMessage held : mMessages) {
                if (held.serverId.equals(command.childText(Tags.SYNC_SERVER_ID))) {
                    message = held;
                }
            }
            if (message == null) {
                continue;
            }
            if (command.tag == Tags.SYNC_DELETE) {
                if ("1".equals(collection.childText(Tags.SYNC_DELETES_AS_MOVES))) {
                    message.collectionId = DELETED_ITEMS_ID;
                } else {
                    mMessages.remove(message);
                }
                mSynced.get(state).remove(message.serverId);
            } else if (command.tag == Tags.SYNC_CHANGE) {
                Element data = command.child(Tags.SYNC_APPLICATION_DATA);
                if (data.child(Tags.EMAIL_READ) != null) {
                    message.read = "1".equals(data.childText(Tags.EMAIL_READ));
                }
                if (data.child(Tags.EMAIL_FLAG) != null) {
                    message.flagged = "2".equals(data.child(Tags.EMAIL_FLAG).childText(Tags.EMAIL_FLAG_STATUS));
                }
            }
        }
    }

    /** Adds for the folder's mail the device hasn't got, Deletes for what it had and is gone */
    private void writeChanges(Serializer s, Element collection, String collectionId, List<String> synced) {
        String windowSize = collection.childText(Tags.SYNC_WINDOW_SIZE);
        int window = windowSize == null ? Integer.MAX_VALUE : Integer.parseInt(windowSize);
        List<String> held = new ArrayList<String>();
        List<StoredMessage> added = new ArrayList<StoredMessage>();
        for (StoredMessage message : getMessages(collectionId)) {
            held.add(message.serverId);
            if (!synced.contains(message.serverId)) {
                added.add(message);
            }
        }
        List<String> deleted = new ArrayList<String>(synced);
        deleted.removeAll(held);
        int more = added.size() + deleted.size() - window;
        if (more > 0) {
            added = added.subList(0, Math.min(window, added.size()));
            deleted = deleted.subList(0, window - added.size());
        }
        if (!added.isEmpty() || !deleted.isEmpty()) {
            s.start(Tags.SYNC_COMMANDS);
        }
        for (StoredMessage message : added) {
            s.start(Tags.SYNC_ADD).data(Tags.SYNC_SERVER_ID, message.serverId).start(Tags.SYNC_APPLICATION_DATA);
            writeHeaders(s, message);
            s.start(Tags.EMAIL_FLAG).data(Tags.EMAIL_FLAG_STATUS, message.flagged ? "2" : "0").end();
            s.start(Tags.BASE_BODY).data(Tags.BASE_TYPE, message.html != null ? "2" : "1");
            s.data(Tags.BASE_DATA, message.html != null ? message.html : message.text).end();
            s.end().end();
            synced.add(message.serverId);
        }
        for (String serverId : deleted) {
            s.start(Tags.SYNC_DELETE).data(Tags.SYNC_SERVER_ID, serverId).end();
        }
        synced.removeAll(deleted);
        if (!added.isEmpty() || !deleted.isEmpty()) {
            s.end();
        }
        if (more > 0) {
            s.tag(Tags.SYNC_MORE_AVAILABLE);
        }
    }

    private byte[] search(Element request) throws IOException {
        long after = dateValue(request.find(Tags.SEARCH_GREATER_THAN), Long.MIN_VALUE);
        long before = dateValue(request.find(Tags.SEARCH_LESS_THAN), Long.MAX_VALUE);
        List<StoredMessage> found = new ArrayList<StoredMessage>();
        for (StoredMessage message : getMessages(INBOX_ID)) {
            if (message.received > after && message.received < before) {
                found.add(message);
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(b.received, a.received));
        int first = 0;
        int last = 99;
        Element range = request.find(Tags.SEARCH_RANGE);
        if (range != null) {
            String[] bounds = range.text.split("-");
            first = Integer.parseInt(bounds[0]);
            last = Integer.parseInt(bounds[1]);
        }
        Serializer s = new Serializer();
        s.start(Tags.SEARCH_SEARCH).data(Tags.SEARCH_STATUS, "1").start(Tags.SEARCH_RESPONSE);
        s.start(Tags.SEARCH_STORE).data(Tags.SEARCH_STATUS, String.valueOf(mSearchStoreStatus));
        int shown = 0;
        for (int i = first; i <= last && i < found.size(); i++, shown++) {
            StoredMessage message = found.get(i);
            s.start(Tags.SEARCH_RESULT).data(Tags.SYNC_CLASS, "Email").data(Tags.SEARCH_LONG_ID, message.longId);
            s.data(Tags.SYNC_COLLECTION_ID, message.collectionId).start(Tags.SEARCH_PROPERTIES);
            writeHeaders(s, message);
            s.end().end();
        }
        if (shown > 0) {
            s.data(Tags.SEARCH_RANGE, first + "-" + (first + shown - 1));
        }
        s.data(Tags.SEARCH_TOTAL, String.valueOf(found.size()));
        s.end().end().end().done();
        return s.toByteArray();
    }

    private byte[] itemOperations(Element request) throws IOException {
        Serializer s = new Serializer();
        s.start(Tags.ITEMS_ITEMS).data(Tags.ITEMS_STATUS, "1").start(Tags.ITEMS_RESPONSE);
        for (Element fetch : request.children) {
            if (fetch.tag != Tags.ITEMS_FETCH) {
                continue;
            }
            String longId = fetch.childText(Tags.SEARCH_LONG_ID);
            String serverId = fetch.childText(Tags.SYNC_SERVER_ID);
            StoredMessage found = null;
            synchronized (mMessages) {
                for (StoredMessage message : mMessages) {
                    if (message.longId.equals(longId) || message.serverId.equals(serverId)) {
                        found = message;
                    }
                }
            }
            s.start(Tags.ITEMS_FETCH).data(Tags.ITEMS_STATUS, found == null ? "6" : "1");
            if (longId != null) {
                s.data(Tags.SEARCH_LONG_ID, longId);
            } else {
                s.data(Tags.SYNC_COLLECTION_ID, fetch.childText(Tags.SYNC_COLLECTION_ID)).data(Tags.SYNC_SERVER_ID, serverId);
            }
            if (found != null) {
                Element bodyPreference = fetch.find(Tags.BASE_BODY_PREFERENCE);
                String type = bodyPreference == null ? "1" : bodyPreference.childText(Tags.BASE_TYPE);
                String data = "4".equals(type) ? found.mime() : "2".equals(type) ? found.html : found.text;
                s.data(Tags.SYNC_CLASS, "Email").start(Tags.ITEMS_PROPERTIES);
                writeHeaders(s, found);
                s.start(Tags.BASE_BODY).data(Tags.BASE_TYPE, type);
                s.data(BASE_ESTIMATED_DATA_SIZE, String.valueOf(data.getBytes(StandardCharsets.UTF_8).length));
                s.data(Tags.BASE_DATA, data).end();
                s.end();
            }
            s.end();
        }
        s.end().end().done();
        return s.toByteArray();
    }

    private static void writeHeaders(Serializer s, StoredMessage message) {
        s.data(Tags.EMAIL_TO, message.to).data(Tags.EMAIL_FROM, message.from).data(Tags.EMAIL_SUBJECT, message.subject);
        s.data(Tags.EMAIL_DATE_RECEIVED, dateFormat().format(new Date(message.received)));
        s.data(Tags.EMAIL_READ, message.read ? "1" : "0");
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static long dateValue(Element comparison, long none) throws IOException {
        if (comparison == null || comparison.childText(Tags.SEARCH_VALUE) == null) {
            return none;
        }
        try {
            return dateFormat().parse(comparison.childText(Tags.SEARCH_VALUE)).getTime();
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A WBXML element of a request */
    static class Element {
        final int tag;
        String text;
        final List<Element> children = new ArrayList<Element>();

        Element(int tag) {
            this.tag = tag;
        }

        Element child(int childTag) {
            for (Element child : children) {
                if (child.tag == childTag) {
                    return child;
                }
            }
            return null;
        }

        String childText(int childTag) {
            Element child = child(childTag);
            return child == null ? null : child.text;
        }

        /** This element or the first one inside it with the tag */
        Element find(int wanted) {
            if (tag == wanted) {
                return this;
            }
            for (Element child : children) {
                Element found = child.find(wanted);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }

    /** Reads a request's WBXML into elements, independently of the client's Parser */
    static class Decoder {
        private final ByteArrayInputStream mIn;
        private int mPage;

        Decoder(byte[] bytes) {
            mIn = new ByteArrayInputStream(bytes);
        }

        Element decode() throws IOException {
            readByte(); // version
            readInt(); // public id
            readInt(); // charset
            mIn.skip(readInt()); // string table
            return readElement(nextToken());
        }

        private Element readElement(int token) throws IOException {
            Element element = new Element(mPage | (token & 0x3F));
            if ((token & 0x40) == 0) {
                return element;
            }
            while (true) {
                int next = nextToken();
                if (next == 0x01) {
                    return element;
                } else if (next == 0x03) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    int b;
                    while ((b = readByte()) != 0) {
                        text.write(b);
                    }
                    element.text = (element.text == null ? "" : element.text) + text.toString("UTF-8");
                } else {
                    element.children.add(readElement(next));
                }
            }
        }

        private int nextToken() throws IOException {
            int token = readByte();
            while (token == 0x00) {
                mPage = readByte() << Tags.PAGE_SHIFT;
                token = readByte();
            }
            return token;
        }

        private int readByte() throws IOException {
            int b = mIn.read();
            if (b == -1) {
                throw new IOException("Request ends early");
            }
            return b;
        }

        private int readInt() throws IOException {
            int result = 0;
            int b;
            do {
                b = readByte();
                result = (result << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
            return result;
        }
    }
}
