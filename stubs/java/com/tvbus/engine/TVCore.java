/*
 * Stand-in for the TVBus P2P engine (com.tvbus.engine.TVCore, a native SDK that no registry serves).
 * It has only the members the app calls. init(Context) signs in at the auth URL and the mkbroker URL
 * (both at once: the app's local proxy holds the auth answer until mkbroker was served) and reports
 * onInited; run() serves the play port until quit(); start(url) asks the mkbroker for the channel's
 * source and hands back (onPrepared) a local URL on the play port that relays that source. No P2P.
 */
package com.tvbus.engine;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TVCore {
    private static final TVCore INSTANCE = new TVCore();

    /** errno values: 0 is success */
    private static final int ERR_NETWORK = -101;
    private static final int ERR_REFUSED = -203;
    private static final int ERR_NOT_RUNNING = -301;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile TVListener listener;
    private String authUrl;
    private String mkBroker;
    private String username;
    private String password;
    private int playPort;
    private volatile CountDownLatch quit = new CountDownLatch(1);
    private volatile HttpServer playServer;
    /** the source address of the channel now playing, ending in '/' */
    private volatile String sourceDir;
    private int session;

    public static TVCore getInstance() {
        return INSTANCE;
    }

    public void setAuthUrl(String url) {
        authUrl = url;
    }

    public void setMKBroker(String url) {
        mkBroker = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTVListener(TVListener listener) {
        this.listener = listener;
    }

    public void setPlayPort(int port) {
        playPort = port;
    }

    public void setServPort(int port) {
        // no P2P peers are served
    }

    public void setOption(String key, String value) {
        // options (doh_url) are accepted; lookups use the system resolver
    }

    public String getVersion() {
        return "stand-in";
    }

    public String err2String(int errno) {
        switch (errno) {
            case 0: return "ok";
            case ERR_NETWORK: return "network error";
            case ERR_REFUSED: return "refused";
            case ERR_NOT_RUNNING: return "not running";
            default: return "error " + errno;
        }
    }

    private void setRunningMode(int mode) {
    }

    /** Signs in; returns the core's own errno (0), the sign-in result goes to onInited. */
    private int init(Context context) {
        quit = new CountDownLatch(1);
        Future<Integer> mk = executor.submit(() -> mkbroker(json("username", username)) != null ? 0 : ERR_NETWORK);
        int auth;
        try {
            JSONObject answer = post(authUrl, "application/json", json("username", username).put("password", password));
            auth = answer == null ? ERR_NETWORK : "0".equals(answer.optString("result_code")) ? 0 : ERR_REFUSED;
        } catch (Exception e) {
            auth = ERR_NETWORK;
        }
        int mkcache;
        try {
            mkcache = mk.get();
        } catch (Exception e) {
            mkcache = ERR_NETWORK;
        }
        String result = "{\"auth\":" + auth + ",\"mkcache\":" + mkcache + ",\"tvcore\":0}";
        emit(l -> l.onInited(result));
        return 0;
    }

    /** Serves the play port until quit(). */
    private void run() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", playPort), 0);
            server.setExecutor(executor);
            server.createContext("/", exchange -> {
                String dir = sourceDir;
                String path = exchange.getRequestURI().getRawPath();
                int slash = path.indexOf('/', 1);
                if (dir == null || slash < 0) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                HttpURLConnection source = (HttpURLConnection) new URL(dir + path.substring(slash + 1)).openConnection();
                try (InputStream in = source.getInputStream(); OutputStream out = exchange.getResponseBody()) {
                    exchange.getResponseHeaders().set("Content-Type", String.valueOf(source.getContentType()));
                    exchange.sendResponseHeaders(source.getResponseCode(), 0);
                    copy(in, out);
                } catch (IOException e) {
                    exchange.sendResponseHeaders(502, -1);
                } finally {
                    exchange.close();
                }
            });
            server.start();
            playServer = server;
            quit.await();
            server.stop(0);
            emit(l -> l.onQuit("{\"errno\":0}"));
        } catch (Exception e) {
            emit(l -> l.onQuit("{\"errno\":" + ERR_NETWORK + "}"));
        } finally {
            playServer = null;
        }
    }

    private void quit() {
        sourceDir = null;
        quit.countDown();
    }

    /** Plays a channel: asks the mkbroker for its source and hands back a local URL for it. */
    public void start(String url) {
        final int id = ++session;
        executor.execute(() -> {
            JSONObject answer = mkbroker(json("channel", url));
            for (int i = 0; i < 50 && playServer == null; i++) {
                try {
                    Thread.sleep(100); // run() may still be opening the play port
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (id != session) return;
            String source = answer == null ? null : answer.optString("source", null);
            if (playServer == null || source == null) {
                int errno = playServer == null ? ERR_NOT_RUNNING : answer == null ? ERR_NETWORK : ERR_REFUSED;
                emit(l -> l.onStop("{\"errno\":" + errno + ",\"extra_errno\":0}"));
                return;
            }
            int cut = source.lastIndexOf('/') + 1;
            sourceDir = source.substring(0, cut);
            String local = "http://127.0.0.1:" + playPort + "/" + id + "/" + source.substring(cut);
            emit(l -> l.onStart("{\"address\":" + JSONObject.quote(url) + ",\"mkcache\":" + JSONObject.quote(mkBroker) + ",\"peers\":0}"));
            emit(l -> l.onPrepared("{\"hls\":" + JSONObject.quote(local) + ",\"http\":" + JSONObject.quote(local) + "}"));
        });
    }

    public void stop() {
        session++;
        sourceDir = null;
        emit(l -> l.onStop("{\"errno\":0}"));
    }

    private static JSONObject json(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private JSONObject mkbroker(JSONObject body) {
        try {
            return post(mkBroker, "application/vnd.mkbrk", body);
        } catch (Exception e) {
            return null;
        }
    }

    /** POSTs JSON; the answer's JSON, or null when the server fails. */
    private static JSONObject post(String url, String type, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) return null;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            copy(in, text);
        }
        return new JSONObject(text.toString("UTF-8"));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private interface Call {
        void on(TVListener listener);
    }

    private void emit(Call call) {
        TVListener l = listener;
        if (l != null) call.on(l);
    }
}
