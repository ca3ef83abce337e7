package com.valvoza.emailcommon.parseimpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.parse.Parse;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the local Parse backend (stubs/parse-server/start.sh: parse-server on PostgreSQL, on
 * loopback) once per test JVM and points the app at it through the "parse.server" setting. The
 * process is stopped when the JVM exits. Also reads and writes the backend with the master key, as
 * its operator would.
 */
public final class LocalParseServer {
    private static final String PORT_PROPERTY = "valvoza.test.parse.port";
    private static final String MASTER_KEY = "local-master";

    private LocalParseServer() {
    }

    /** Starts the backend unless this JVM already has it; returns its URL. */
    public static synchronized String start(String appId, String clientKey) throws Exception {
        String port = System.getProperty(PORT_PROPERTY);
        if (port == null) {
            int p = freePortPair();
            File data = Files.createTempDirectory("parse-backend").toFile();
            File log = new File(data.getParentFile(), data.getName() + ".log");
            String script = new File("stubs/parse-server/start.sh").getAbsolutePath();
            final Process process = new ProcessBuilder("bash", script, Integer.toString(p), data.getAbsolutePath(), appId, clientKey)
                    .redirectErrorStream(true).redirectOutput(log).start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                process.destroy();
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    // exiting anyway
                }
                deleteAll(data);
                log.delete();
            }));
            waitHealthy(p, process, log);
            port = Integer.toString(p);
            System.setProperty(PORT_PROPERTY, port);
        }
        String url = "http://127.0.0.1:" + port + "/parse/";
        System.setProperty("parse.server", url);
        System.setProperty(PORT_PROPERTY + ".app", appId);
        newParseProcess();
        return url;
    }

    /**
     * The app sets Parse up once per process, with the server the setting names then. The tests run
     * in one JVM, and an earlier one may have set it up already with no setting (a screen asks the
     * billing, which loads its test options from Parse): Parse is started over here, as in a
     * process that starts now.
     */
    private static void newParseProcess() {
        if (Boolean.TRUE.equals(ReflectionHelpers.getStaticField(ParseHelper.class, "sIsParseInitialized"))) {
            ReflectionHelpers.callStaticMethod(Parse.class, "destroy");
            ReflectionHelpers.setStaticField(ParseHelper.class, "sIsParseInitialized", false);
            ReflectionHelpers.setStaticField(ParseHelper.class, "sFullInitAllDone", false);
            ReflectionHelpers.setStaticField(ParseHelper.class, "mLastLoginAttemptAttempt", 0L);
        }
        ReflectionHelpers.setStaticField(ParseTestoptionsMap.class, "s_instance", null);
    }

    /** POSTs an object of the class with the master key; returns its objectId. */
    public static String create(String className, JSONObject object) throws Exception {
        return new JSONObject(call("POST", "classes/" + className, object.toString())).getString("objectId");
    }

    /** Finds the objects of the class that match the where-clause, with the master key. */
    public static JSONObject find(String className, JSONObject where) throws Exception {
        return new JSONObject(call("GET", "classes/" + className + "?where="
                + URLEncoder.encode(where.toString(), "UTF-8"), null));
    }

    private static String call(String method, String path, String body) throws IOException {
        String url = "http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + "/parse/" + path;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", System.getProperty(PORT_PROPERTY + ".app"));
        c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (code >= 400) {
                throw new IOException(method + " " + path + ": " + code + " " + answer);
            }
            return answer;
        }
    }

    private static void waitHealthy(int port, Process process, File log) throws Exception {
        long deadline = System.currentTimeMillis() + 240_000;
        while (System.currentTimeMillis() < deadline) {
            if (!process.isAlive()) {
                throw new IllegalStateException("Parse backend exited: " + new String(Files.readAllBytes(log.toPath())));
            }
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/parse/health").openConnection();
                c.setConnectTimeout(500);
                if (c.getResponseCode() == 200) {
                    return;
                }
            } catch (IOException notYet) {
                // still starting
            }
            Thread.sleep(250);
        }
        throw new IllegalStateException("Parse backend did not start: " + new String(Files.readAllBytes(log.toPath())));
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        f.delete();
    }

    /** A free port whose successor (the backend's PostgreSQL) is free too. */
    private static int freePortPair() throws IOException {
        for (int i = 0; i < 20; i++) {
            try (ServerSocket s = new ServerSocket(0)) {
                int p = s.getLocalPort();
                try (ServerSocket next = new ServerSocket(p + 1)) {
                    return p;
                } catch (IOException taken) {
                    // try another
                }
            }
        }
        throw new IOException("no free port pair");
    }
}
