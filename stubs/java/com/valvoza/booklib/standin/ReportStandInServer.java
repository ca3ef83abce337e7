package com.valvoza.booklib.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Book's report server (the one ReportAgent talks to), which can't be had here: HTTP
 * on loopback, keeping everything in memory.
 * GET /filter?mailwiseId= answers the subject filter (a regular expression) it was given, GET
 * /senders the interesting sender domains it was given, one a line (404 while it was given none);
 * POST /report takes {"mailwiseId":..,"emails":[{"id":..,"body":..}]}, keeps each e-mail and answers
 * each id's reporting phase: "Reported", or "Duplicate" for a body this mailwise id reported before.
 * The app is pointed at it by the system property book.report.server (http://127.0.0.1:PORT).
 *   java -cp ... com.valvoza.booklib.standin.ReportStandInServer PORT FILTER_REGEX DOMAIN...
 */
public class ReportStandInServer {

    /** An e-mail received in a report */
    public static class ReportedEmail {
        public final String mailwiseId;
        public final long id;
        public final String body;

        ReportedEmail(String mailwiseId, long id, String body) {
            this.mailwiseId = mailwiseId;
            this.id = id;
            this.body = body;
        }
    }

    private final HttpServer mServer;
    private volatile String mFilter;
    private volatile List<String> mSenders;
    private final List<ReportedEmail> mReported = Collections.synchronizedList(new ArrayList<ReportedEmail>());

    /**
     * @param port 0 for a free port
     */
    public ReportStandInServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/filter", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String filter = mFilter;
                answer(exchange, filter == null ? 404 : 200, filter == null ? "" : filter);
            }
        });
        mServer.createContext("/senders", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                List<String> senders = mSenders;
                StringBuilder lines = new StringBuilder();
                if (senders != null) {
                    for (String domain : senders) {
                        lines.append(domain).append('\n');
                    }
                }
                answer(exchange, senders == null ? 404 : 200, lines.toString());
            }
        });
        mServer.createContext("/report", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    answer(exchange, 405, "");
                    return;
                }
                try {
                    answer(exchange, 200, report(new JSONObject(read(exchange.getRequestBody()))).toString());
                } catch (JSONException e) {
                    answer(exchange, 400, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The value for book.report.server */
    public String getAddress() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The subject filter served from now on */
    public void setFilter(String regEx) {
        mFilter = regEx;
    }

    /** The interesting sender domains served from now on */
    public void setSenders(Collection<String> domains) {
        mSenders = new ArrayList<String>(domains);
    }

    /** The e-mails received so far, in the order they came */
    public List<ReportedEmail> getReportedEmails() {
        synchronized (mReported) {
            return new ArrayList<ReportedEmail>(mReported);
        }
    }

    private JSONObject report(JSONObject report) throws JSONException {
        String mailwiseId = report.getString("mailwiseId");
        JSONArray emails = report.getJSONArray("emails");
        JSONObject phases = new JSONObject();
        synchronized (mReported) {
            Set<String> knownBodies = new HashSet<String>();
            for (ReportedEmail email : mReported) {
                if (email.mailwiseId.equals(mailwiseId)) {
                    knownBodies.add(email.body);
                }
            }
            for (int i = 0; i < emails.length(); i++) {
                JSONObject email = emails.getJSONObject(i);
                long id = email.getLong("id");
                String body = email.getString("body");
                phases.put(String.valueOf(id), knownBodies.add(body) ? "Reported" : "Duplicate");
                mReported.add(new ReportedEmail(mailwiseId, id, body));
            }
        }
        return phases;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    public static void main(String[] args) throws IOException {
        ReportStandInServer server = new ReportStandInServer(Integer.parseInt(args[0]));
        if (args.length > 1) {
            server.setFilter(args[1]);
            server.setSenders(Arrays.asList(args).subList(2, args.length));
        }
        server.start();
        System.out.println("Report stand-in at " + server.getAddress());
    }
}
