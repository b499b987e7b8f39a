/*
 * Stand-in for the app's backend server (auth, live, EPG, product, app upgrade, locate, reporter,
 * VOD dispatch, carousel, speech, and the TVBus auth/mkbroker upstream), which can't be had.
 * It serves every endpoint the app calls, on this machine, from a data folder of JSON files that a
 * person edits (stubs/backend/: see its README), and speaks the svc_sec_v2 wire format of the
 * native stand-in (see SvcWire). Sign-in answers for the device but grants no product time, and
 * every activation or auth code is refused.
 *
 * Start: java ... stub.backend.BackendServer [dataFolder=stubs/backend] [port=8088]
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {
    static final String OK = "N000000";
    /** an activation / auth code that is not valid */
    static final String REFUSED_CODE = "E100401";
    /** a token that this server did not hand out */
    static final String BAD_TOKEN = "E100101";
    /** the device has no sign-in (the app's online check treats it as a changed login) */
    static final String NOT_SIGNED_IN = "E100607";

    private final File data;
    private final HttpServer server;
    /** device (its MAC, the appid of svc_sec) -> user id */
    private final Map<String, Integer> users = new ConcurrentHashMap<>();
    /** token -> user id */
    private final Map<String, Integer> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/backend");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8088;
        BackendServer server = start(data, port);
        System.out.println("Backend stand-in on http://127.0.0.1:" + server.getPort() + "/ with data from " + data.getAbsolutePath());
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public static BackendServer start(File data, int port) throws IOException {
        return new BackendServer(data, port);
    }

    private BackendServer(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Request r = new Request(ex);
            Object answer = route(r);
            if (answer == null) {
                send(ex, 404, "text/plain", "no such endpoint: " + r.path);
            } else if (answer instanceof byte[]) {
                send(ex, 200, "application/octet-stream", (byte[]) answer);
            } else if (answer instanceof Sealed) {
                send(ex, 200, "text/plain", ((Sealed) answer).text);
            } else {
                send(ex, 200, "application/json; charset=utf-8", answer.toString());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private Object route(Request r) throws Exception {
        switch (r.path) {
            // auth (svc_sec bodies; answers sealed with the device key or the common key)
            case "/api/aaa/auth/svi/tlogin":
            case "/api/aaa/auth/svi/login":
            case "/api/aaa/auth/login.json":
                return login(r);
            case "/api/aaa/auth/svi/online":
                return online(r);
            case "/api/aaa/auth/r.json":
            case "/api/aaa/auth/svi/register":
            case "/api/aaa/auth/svi/reBind":
                return refuseCode(r);
            case "/api/aaa/help/getconfig.json":
                return helpConfig(r);
            // live
            case "/api/aaa/live/type":
                return categories(r);
            case "/api/aaa/live/channellist":
                return channels(r);
            case "/api/aaa/live/e.json":
                return epg(r);
            case "/api/aaa/live/screen.json":
                r.open();
                return sealCommon(result(OK, screens(r)));
            case "/api/p/url/ndispatch":
                return dispatch(r);
            // plain JSON
            case "/fscarousel/getAllProgram2":
                return carousel(r);
            case "/json":
                return locate(r);
            case "/productmanage/getProducts.json":
                return products(r);
            case "/api/open/app/getAppListByBundleId.json":
                return apps(r);
            case "/api/data/coll/put":
                return report(r);
            case "/v1p1beta1/speech:recognize":
                return speech(r);
            case "/tvbus/auth":
                return tvbusAuth(r);
            case "/tvbus/mkbroker":
                return mkbroker(r);
            default:
                if (r.path.startsWith("/media/") || r.path.startsWith("/files/")) {
                    File f = new File(data, r.path.substring(1));
                    return f.isFile() && f.getCanonicalPath().startsWith(data.getCanonicalPath()) ? Files.readAllBytes(f.toPath()) : null;
                }
                return null;
        }
    }

    // ---------------------------------------------------------------- auth

    private Object login(Request r) throws Exception {
        Map<String, String> p = r.open();
        String device = p.getOrDefault("appid", "");
        int userId = users.computeIfAbsent(device, k -> 1000 + users.size());
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        JsonObject bean = new JsonObject();
        bean.addProperty("token", token);
        bean.addProperty("token1", UUID.randomUUID().toString().replace("-", ""));
        bean.addProperty("userId", userId);
        bean.addProperty("userRank", "0");
        bean.addProperty("expireTime", System.currentTimeMillis() / 1000);
        bean.addProperty("maxAge", "0");
        // no product time is granted
        JsonArray days = new JsonArray();
        for (String product : new String[]{p.get("product"), r.query("sub")}) {
            if (product != null && !product.isEmpty()) {
                JsonObject d = new JsonObject();
                d.addProperty("productCode", product);
                d.addProperty("validDays", 0);
                days.add(d);
            }
        }
        bean.add("validDays", days);
        JsonObject answer = result(OK, bean);
        answer.addProperty("tag", p.getOrDefault("tag", ""));
        return sealDevice(answer, p);
    }

    private Object online(Request r) throws Exception {
        Map<String, String> p = r.open();
        JsonObject answer = users.containsKey(p.getOrDefault("appid", "")) ? result(OK, null)
                : result(NOT_SIGNED_IN, null, "The device is not signed in");
        answer.addProperty("tag", p.getOrDefault("tag", ""));
        return sealCommon(answer);
    }

    private Object refuseCode(Request r) throws Exception {
        r.open();
        return sealCommon(result(REFUSED_CODE, null, "The code is not valid"));
    }

    private Object helpConfig(Request r) throws Exception {
        Map<String, String> p = r.open();
        JsonArray list = new JsonArray();
        for (JsonElement e : array(r, "help.json")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("code").getAsString().equals(p.get("code")) && o.get("product").getAsString().equals(p.get("product"))) {
                list.add(o);
            }
        }
        return sealCommon(result(OK, list));
    }

    // ---------------------------------------------------------------- live

    /** The body of category, EPG and channel calls carries the login token: refuse a foreign one. */
    private boolean tokenValid(Map<String, String> p) {
        String token = p.get("token");
        return token != null && tokens.containsKey(token);
    }

    private Object categories(Request r) throws Exception {
        Map<String, String> p = r.open();
        if (!tokenValid(p)) return sealCommon(result(BAD_TOKEN, null, "Invalid token"));
        JsonArray list = new JsonArray();
        for (JsonElement e : array(r, "categories.json")) {
            if (e.getAsJsonObject().get("product").getAsString().equals(p.get("product"))) list.add(e);
        }
        return sealCommon(result(OK, list));
    }

    private Object channels(Request r) throws Exception {
        Map<String, String> p = r.open();
        if (!tokenValid(p)) return sealCommon(result(BAD_TOKEN, null, "Invalid token"));
        List<JsonElement> all = new ArrayList<>();
        for (JsonElement e : array(r, "channels.json")) {
            if (e.getAsJsonObject().get("typeCode").getAsString().equals(p.get("typeCode"))) all.add(e);
        }
        int pageNo = Math.max(1, Integer.parseInt(p.getOrDefault("pageNo", "1")));
        int pageSize = Math.max(1, Integer.parseInt(p.getOrDefault("pageSize", "20")));
        JsonArray content = new JsonArray();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(all.size(), pageNo * pageSize); i++) content.add(all.get(i));
        JsonObject page = new JsonObject();
        page.addProperty("pageNo", pageNo);
        page.addProperty("pageSize", pageSize);
        page.addProperty("totalCount", all.size());
        page.add("pageContent", content);
        return sealCommon(result(OK, page));
    }

    private Object epg(Request r) throws Exception {
        Map<String, String> p = r.open();
        if (!tokenValid(p)) return sealCommon(result(BAD_TOKEN, null, "Invalid token"));
        String tvNo = r.query("tvNo");
        Calendar day = day(new SimpleDateFormat("yyyy_MM_dd", Locale.US).parse(r.query("date")).getTime());
        SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JsonArray list = new JsonArray();
        for (JsonElement e : array(r, "epg.json")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get("tvNo").getAsString().equals(tvNo)) continue;
            long start = at(day, o.get("start").getAsString());
            long end = at(day, o.get("end").getAsString());
            if (end <= start) end += 24 * 3600_000L;
            JsonObject b = new JsonObject();
            b.addProperty("tvNo", tvNo);
            b.addProperty("title", o.get("title").getAsString());
            b.add("shortSynopsis", o.get("shortSynopsis"));
            b.addProperty("epgDate", r.query("date"));
            b.addProperty("showTime", o.get("start").getAsString());
            b.addProperty("startTime", start / 1000);
            b.addProperty("endTime", end / 1000);
            b.addProperty("startTimes", full.format(start));
            b.addProperty("endTimes", full.format(end));
            list.add(b);
        }
        return sealCommon(result(OK, list));
    }

    /** Each screen's daily on/off times, as [start, end] seconds for today and tomorrow. */
    private JsonArray screens(Request r) throws IOException {
        JsonArray list = new JsonArray();
        Calendar today = day(System.currentTimeMillis());
        for (JsonElement e : array(r, "screens.json")) {
            JsonObject o = e.getAsJsonObject();
            JsonArray t = new JsonArray();
            for (int d = 0; d < 2; d++) {
                for (JsonElement slot : o.getAsJsonArray("daily")) {
                    long start = at(today, slot.getAsJsonArray().get(0).getAsString()) + d * 24 * 3600_000L;
                    long end = at(today, slot.getAsJsonArray().get(1).getAsString()) + d * 24 * 3600_000L;
                    JsonArray pair = new JsonArray();
                    pair.add(start / 1000);
                    pair.add((end <= start ? end + 24 * 3600_000L : end) / 1000);
                    t.add(pair);
                }
            }
            JsonObject s = new JsonObject();
            s.add("c", o.get("c"));
            s.add("p", o.get("p"));
            s.add("t", t);
            list.add(s);
        }
        return list;
    }

    /** A play URL with a token valid for the configured time, and the hosts that serve it. */
    private Object dispatch(Request r) throws Exception {
        Map<String, String> p = r.open();
        String url = new String(Base64.getDecoder().decode(p.get("url")), StandardCharsets.UTF_8);
        JsonObject conf = object(r, "dispatch.json");
        long now = System.currentTimeMillis() / 1000;
        String token = "st%3D" + now + "~exp%3D" + (now + conf.get("tokenSeconds").getAsLong());
        JsonObject bean = new JsonObject();
        bean.addProperty("url", url + (url.contains("?") ? "&" : "?") + "token=" + token);
        JsonArray hosts = new JsonArray();
        for (JsonElement h : conf.getAsJsonArray("hosts")) {
            JsonObject o = new JsonObject();
            o.add("hosts", h);
            hosts.add(o);
        }
        JsonArray domains = new JsonArray();
        for (JsonElement d : conf.getAsJsonArray("domains")) {
            JsonObject o = new JsonObject();
            o.add("domain", d);
            domains.add(o);
        }
        bean.add("hosts", hosts);
        bean.add("domain", domains);
        return sealDevice(result(OK, bean), p);
    }

    // ---------------------------------------------------------------- plain JSON endpoints

    private Object carousel(Request r) throws IOException {
        String channelId = r.query("channelId");
        Calendar today = day(System.currentTimeMillis());
        JsonArray list = new JsonArray();
        for (JsonElement e : array(r, "programs.json")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            if (!o.remove("channelId").getAsString().equals(channelId)) continue;
            long start = at(today, o.get("startTime").getAsString());
            long end = at(today, o.get("endTime").getAsString());
            o.addProperty("startTimeC", start);
            o.addProperty("endTimeC", end <= start ? end + 24 * 3600_000L : end);
            o.addProperty("duration", (int) ((o.get("endTimeC").getAsLong() - start) / 1000));
            list.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("ret", "0");
        answer.addProperty("desc", "ok");
        answer.add("list", list);
        return answer;
    }

    private Object locate(Request r) throws IOException {
        JsonObject o = object(r, "location.json");
        o.addProperty("status", "success");
        o.addProperty("query", r.ex.getRemoteAddress().getAddress().getHostAddress());
        return o;
    }

    private Object products(Request r) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonElement e : array(r, "products.json")) {
            if (e.getAsJsonObject().get("productKey").getAsString().equals(r.query("productKey"))) list.add(e);
        }
        return result(OK, list);
    }

    /** For each bundle id asked for, its newest release in apps.json (none when the data has none). */
    private Object apps(Request r) throws Exception {
        String ids = r.query("bundleIds");
        if (ids == null || ids.isEmpty()) ids = r.form().getOrDefault("bundleIds", "");
        JsonArray list = new JsonArray();
        for (String id : ids.split(",")) {
            JsonObject newest = null;
            for (JsonElement e : array(r, "apps.json")) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("bundleId").getAsString().equals(id.trim()) && (newest == null
                        || o.get("versionCode").getAsLong() > newest.get("versionCode").getAsLong())) newest = o;
            }
            if (newest == null) continue;
            File apk = new File(data, "files/" + newest.get("file").getAsString());
            JsonObject version = new JsonObject();
            version.addProperty("versionCode", newest.get("versionCode").getAsString());
            version.addProperty("versionNo", newest.get("versionNo").getAsString());
            version.addProperty("versionDescribe", newest.get("versionDescribe").getAsString());
            version.addProperty("versionUrl", r.base() + "files/" + apk.getName());
            version.addProperty("mD5", md5(Files.readAllBytes(apk.toPath())));
            JsonObject bean = new JsonObject();
            bean.addProperty("bundleId", newest.get("bundleId").getAsString());
            bean.add("version", version);
            list.add(bean);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", result(OK, list));
        return answer;
    }

    private Object report(Request r) throws IOException {
        String body = r.body();
        // the app sends the text as a JSON string
        System.out.println("report: " + (body.startsWith("\"") ? JsonParser.parseString(body).getAsString() : body));
        JsonObject bean = new JsonObject();
        bean.addProperty("intervalLength", object(r, "reporter.json").get("intervalLength").getAsInt());
        return result(OK, bean);
    }

    // ---------------------------------------------------------------- TVBus upstream

    /** The engine signs in with the user id and a token handed out by login. */
    private Object tvbusAuth(Request r) throws IOException {
        JsonObject p = JsonParser.parseString(r.body()).getAsJsonObject();
        Integer user = p.has("password") ? tokens.get(p.get("password").getAsString()) : null;
        boolean ok = user != null && p.has("username") && String.valueOf(user).equals(p.get("username").getAsString());
        JsonObject answer = new JsonObject();
        answer.addProperty("result_code", ok ? "0" : "-201");
        answer.addProperty("message", ok ? "ok" : "invalid user or token");
        return answer;
    }

    /** Broker: answers the engine's sign-in, and tells a channel's source (channels.json "source"). */
    private Object mkbroker(Request r) throws IOException {
        JsonObject p = JsonParser.parseString(r.body()).getAsJsonObject();
        JsonObject answer = new JsonObject();
        answer.addProperty("result_code", "0");
        if (p.has("channel")) {
            String channel = p.get("channel").getAsString();
            answer.addProperty("result_code", "-404");
            for (JsonElement e : array(r, "channels.json")) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("source") && o.has("liveUrl")
                        && List.of(o.get("liveUrl").getAsString().split("&&&&&")).contains(channel)) {
                    answer.addProperty("result_code", "0");
                    answer.add("source", o.get("source"));
                }
            }
        }
        return answer;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject result(String code, JsonElement result) {
        return result(code, result, "");
    }

    private static JsonObject result(String code, JsonElement result, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        if (result != null) o.add("result", result);
        o.addProperty("longTime", System.currentTimeMillis());
        o.addProperty("stringTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(System.currentTimeMillis()));
        return o;
    }

    private static Sealed sealCommon(JsonObject answer) {
        return new Sealed(SvcWire.sealCommon(answer.toString()));
    }

    private static Sealed sealDevice(JsonObject answer, Map<String, String> request) {
        return new Sealed(SvcWire.sealDevice(answer.toString(), request));
    }

    /** The text that speech.json holds, as the recognition of whatever was said; none when it holds none. */
    private JsonObject speech(Request r) throws IOException {
        String text = object(r, "speech.json").get("text").getAsString();
        JsonObject answer = new JsonObject();
        if (text.isEmpty()) return answer;
        JsonObject alternative = new JsonObject();
        alternative.addProperty("transcript", text);
        alternative.addProperty("confidence", 0.9);
        JsonArray alternatives = new JsonArray();
        alternatives.add(alternative);
        JsonObject result = new JsonObject();
        result.add("alternatives", alternatives);
        JsonArray results = new JsonArray();
        results.add(result);
        answer.add("results", results);
        return answer;
    }

    /** A data file, with {base} replaced by this server's address. */
    private JsonElement file(Request r, String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{base}", r.base()));
    }

    private JsonArray array(Request r, String name) throws IOException {
        return file(r, name).getAsJsonArray();
    }

    private JsonObject object(Request r, String name) throws IOException {
        return file(r, name).getAsJsonObject();
    }

    private static Calendar day(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** "HH:mm" on the given day, in ms. */
    private static long at(Calendar day, String hhmm) {
        String[] hm = hhmm.split(":");
        return day.getTimeInMillis() + (Integer.parseInt(hm[0]) * 60L + Integer.parseInt(hm[1])) * 60_000L;
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) s.append(String.format("%02x", b));
        return s.toString();
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Sealed {
        final String text;

        Sealed(String text) {
            this.text = text;
        }
    }

    private static final class Request {
        final HttpExchange ex;
        final String path;
        private final Map<String, String> query;
        private String body;

        Request(HttpExchange ex) {
            this.ex = ex;
            path = ex.getRequestURI().getPath();
            query = parse(ex.getRequestURI().getRawQuery());
        }

        String query(String name) {
            return query.get(name);
        }

        String body() throws IOException {
            if (body == null) body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            return body;
        }

        Map<String, String> form() throws IOException {
            return parse(body());
        }

        /** The svc_sec request body, opened into its fields. */
        Map<String, String> open() throws IOException {
            return SvcWire.openRequest(body());
        }

        String base() {
            return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        }

        static Map<String, String> parse(String text) {
            Map<String, String> map = new LinkedHashMap<>();
            if (text == null || text.isEmpty()) return map;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return map;
        }
    }
}
