/*
 * Stand-in for the app's backend server (auth, live, EPG, product, app upgrade, locate, reporter,
 * VOD dispatch, carousel, speech, the relay's speed test, and the TVBus auth/mkbroker upstream), and
 * for the outside services the app's settings point here: DNS over HTTPS (JSON), the connectivity
 * probe (generate_204) and the YouTube parser (parse.php); none of them can be had.
 * It serves every endpoint the app calls, on this machine, from a data folder of JSON files that a
 * person edits (stubs/backend/: see its README), and speaks the svc_sec_v2 wire format of the
 * native stand-in (see SvcWire). Sign-in answers for the device but grants no product time, and
 * every activation or auth code is refused (with the code codes.json gives it).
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
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    static final String OK = "N000000";
    /** a token that this server did not hand out */
    static final String BAD_TOKEN = "E100101";
    /** the device has no sign-in (the app's online check treats it as a changed login) */
    static final String NOT_SIGNED_IN = "E100607";
    /** the device is banned (devices.json) */
    static final String BANNED = "E100022";
    /** the device's network is not allowed (devices.json) */
    static final String ILLEGAL_NETWORK = "E200003";
    /** a restore that codes.json holds back until a time of day */
    static final String RESTORE_LATER = "E100606";
    /** segments in the live window of a playlist under media/ */
    static final int WINDOW = 3;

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
            } else if (answer instanceof Text) {
                Text t = (Text) answer;
                send(ex, t.status, t.type, t.text);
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
                return refuseCode(r);
            case "/api/aaa/auth/svi/reBind":
                return refuseRestore(r);
            case "/api/aaa/help/getconfig.json":
                return helpConfig(r);
            // live
            case "/api/aaa/live/type":
                return categories(r);
            case "/api/aaa/live/channellist":
                return channels(r);
            case "/api/aaa/live/e.json":
                return epg(r);
            case "/xmltv":
                return xmltv(r);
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
            case "/speedtest":
                return speedtest(r);
            // outside services that the app's settings point here
            case "/dns-query":
            case "/resolve":
                return dns(r);
            case "/generate_204":
                return new Text(204, "text/plain", "");
            case "/parse.php":
                return parseYoutube(r);
            default:
                if (r.path.startsWith("/media/") || r.path.startsWith("/files/")) {
                    File f = new File(data, r.path.substring(1));
                    if (!f.isFile() || !f.getCanonicalPath().startsWith(data.getCanonicalPath())) return null;
                    return f.getName().endsWith(".m3u8") ? playlist(r, f) : Files.readAllBytes(f.toPath());
                }
                return null;
        }
    }

    // ---------------------------------------------------------------- auth

    private Object login(Request r) throws Exception {
        Map<String, String> p = r.open();
        String device = p.getOrDefault("appid", "");
        if (listed(r, "banned", device)) {
            JsonObject answer = result(BANNED, null, "The device is banned");
            answer.addProperty("tag", p.getOrDefault("tag", ""));
            return sealDevice(answer, p);
        }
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
        String device = p.getOrDefault("appid", "");
        JsonObject answer = listed(r, "illegalNetwork", device) ? result(ILLEGAL_NETWORK, null, "The device's network is not allowed")
                : users.containsKey(device) ? result(OK, null)
                : result(NOT_SIGNED_IN, null, "The device is not signed in");
        answer.addProperty("tag", p.getOrDefault("tag", ""));
        return sealCommon(answer);
    }

    /** devices.json lists the device (the appid of its requests) under the given mark. */
    private boolean listed(Request r, String mark, String device) throws IOException {
        for (JsonElement e : object(r, "devices.json").getAsJsonArray(mark)) {
            if (e.getAsString().equalsIgnoreCase(device)) return true;
        }
        return false;
    }

    /** Every code is refused: with the answer codes.json gives the code, else with its answer to any other. */
    private Object refuseCode(Request r) throws Exception {
        Map<String, String> p = r.open();
        JsonObject conf = object(r, "codes.json");
        JsonObject codes = conf.getAsJsonObject("codes");
        String code = p.getOrDefault("auCode", "");
        String answer = (codes.has(code) ? codes.get(code) : conf.get("otherCode")).getAsString();
        return sealCommon(result(answer, null, "The code is not accepted"));
    }

    /**
     * No account is ever restored: one that codes.json holds back answers with the next time of day
     * it names (epoch ms, as the app reads it), any other with codes.json's answer to other accounts.
     */
    private Object refuseRestore(Request r) throws Exception {
        Map<String, String> p = r.open();
        JsonObject conf = object(r, "codes.json");
        JsonObject after = conf.getAsJsonObject("restoreAfter");
        // the restore sends the account as the device (mac)
        String account = p.getOrDefault("mac", "");
        if (!after.has(account)) return sealCommon(result(conf.get("otherRestore").getAsString(), null, "The account is not restored"));
        long deadline = at(day(System.currentTimeMillis()), after.get(account).getAsString());
        if (deadline <= System.currentTimeMillis()) deadline += 24 * 3600_000L;
        return sealCommon(result(RESTORE_LATER, null, String.valueOf(deadline)));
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
        for (Programme programme : programmes(r, tvNo, day)) {
            JsonObject o = programme.entry();
            JsonObject b = new JsonObject();
            b.addProperty("tvNo", tvNo);
            b.addProperty("title", o.get("title").getAsString());
            b.add("shortSynopsis", o.get("shortSynopsis"));
            b.addProperty("epgDate", r.query("date"));
            b.addProperty("showTime", o.get("start").getAsString());
            b.addProperty("startTime", programme.start() / 1000);
            b.addProperty("endTime", programme.end() / 1000);
            b.addProperty("startTimes", full.format(programme.start()));
            b.addProperty("endTimes", full.format(programme.end()));
            list.add(b);
        }
        return sealCommon(result(OK, list));
    }

    /** A programme of epg.json on a day, with its start and end (ms). */
    private record Programme(JsonObject entry, long start, long end) {
    }

    /** The channel's programmes in epg.json on the day; one that ends by its start time ends the next day. */
    private List<Programme> programmes(Request r, String tvNo, Calendar day) throws IOException {
        List<Programme> list = new ArrayList<>();
        for (JsonElement e : array(r, "epg.json")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get("tvNo").getAsString().equals(tvNo)) continue;
            long start = at(day, o.get("start").getAsString());
            long end = at(day, o.get("end").getAsString());
            list.add(new Programme(o, start, end <= start ? end + 24 * 3600_000L : end));
        }
        return list;
    }

    /** A channel's programmes of today from epg.json as an XMLTV page (a channel's own EPG address). */
    private Object xmltv(Request r) throws IOException {
        String tvNo = r.query("tvNo");
        Calendar today = day(System.currentTimeMillis());
        SimpleDateFormat xml = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        StringBuilder tv = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n<channel id=\"" + tvNo
                + "\"><display-name>" + tvNo + "</display-name></channel>\n");
        for (Programme programme : programmes(r, tvNo, today)) {
            JsonObject o = programme.entry();
            tv.append("<programme start=\"").append(xml.format(programme.start())).append("\" stop=\"").append(xml.format(programme.end()))
                    .append("\" channel=\"").append(tvNo).append("\"><title>").append(escape(o.get("title").getAsString()))
                    .append("</title><desc>").append(escape(o.get("shortSynopsis").getAsString())).append("</desc></programme>\n");
        }
        return new Text(200, "text/xml; charset=utf-8", tv.append("</tv>\n").toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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
            // the app reads the programme's sources as JSON text
            o.addProperty("playUrlList", o.get("playUrlList").toString());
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

    // ---------------------------------------------------------------- relay, outside services, media

    /** The relay's speed test: answers the device that asked, with this server's time. */
    private Object speedtest(Request r) {
        JsonObject answer = result(OK, null);
        answer.addProperty("mac", r.query("mac"));
        answer.addProperty("ip", r.ex.getRemoteAddress().getAddress().getHostAddress());
        return answer;
    }

    /** DNS over HTTPS, JSON form (?name=&type=, A by default): the name as this machine resolves it. */
    private Object dns(Request r) {
        String name = r.query("name");
        String type = r.query("type") == null ? "1" : r.query("type");
        int code = type.equalsIgnoreCase("AAAA") || type.equals("28") ? 28 : 1;
        JsonArray answers = new JsonArray();
        try {
            for (InetAddress a : InetAddress.getAllByName(name)) {
                if ((code == 1) != (a instanceof Inet4Address)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("name", name + ".");
                o.addProperty("type", code);
                o.addProperty("TTL", 300);
                o.addProperty("data", a.getHostAddress());
                answers.add(o);
            }
        } catch (UnknownHostException e) {
            answers = null;
        }
        System.out.println("dns: " + name + " (" + r.path + ") -> " + answers);
        JsonObject question = new JsonObject();
        question.addProperty("name", name + ".");
        question.addProperty("type", code);
        JsonArray questions = new JsonArray();
        questions.add(question);
        JsonObject answer = new JsonObject();
        // NXDOMAIN (3) and no Answer when the name is unknown
        answer.addProperty("Status", answers == null ? 3 : 0);
        answer.addProperty("RD", true);
        answer.addProperty("RA", true);
        answer.add("Question", questions);
        if (answers != null && answers.size() > 0) answer.add("Answer", answers);
        return new Text(200, "application/dns-json", answer.toString());
    }

    /**
     * The YouTube parser: ?url= the Base64 of a watch link. Its video id's sources in youtube.json
     * come back as the parser's table of links (label "name-width*height"); an id it doesn't list
     * gets the parser's page without one.
     */
    private Object parseYoutube(Request r) throws IOException {
        // Base64 may hold '+', which a query decoder would take for a space
        String link = new String(Base64.getMimeDecoder().decode(r.query("url").replace(' ', '+')), StandardCharsets.UTF_8);
        // the video id: 11 letters, digits, '-' or '_' after "v=" or a short link's "youtu.be/"
        Matcher m = Pattern.compile("(?:[?&]v=|youtu\\.be/)([\\w-]{11})").matcher(link);
        String id = m.find() ? m.group(1) : "";
        StringBuilder rows = new StringBuilder();
        for (JsonElement e : array(r, "youtube.json")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get("id").getAsString().equals(id)) continue;
            rows.append("<tr><td><a target=\"_blank\" href=\"").append(o.get("url").getAsString()).append("\">")
                    .append(o.get("label").getAsString()).append("</a></td></tr>\n");
        }
        String body = rows.length() == 0 ? "<p>No video found for " + id + "</p>" : "<table>\n" + rows + "</table>";
        return new Text(200, "text/html; charset=utf-8", "<html><body>\n" + body + "\n</body></html>");
    }

    /**
     * A finished playlist under media/ (#EXT-X-ENDLIST) is served as it is. Any other lists the
     * segments of a loop that has played since the epoch, each of #EXT-X-TARGETDURATION seconds.
     * Asked with starttime/endtime (s) it gives the loop's segments of that span as a finished
     * playlist; otherwise a live window ending now, or delaytime (s) ago.
     */
    private Object playlist(Request r, File f) throws IOException {
        List<String> lines = Files.readAllLines(f.toPath());
        if (lines.contains("#EXT-X-ENDLIST")) return new Text(200, "application/vnd.apple.mpegurl", String.join("\n", lines) + "\n");
        List<String> segments = new ArrayList<>();
        long duration = 0;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-TARGETDURATION:")) duration = Long.parseLong(line.substring(22).trim());
            else if (!line.isBlank() && !line.startsWith("#")) segments.add(line.trim());
        }
        long now = System.currentTimeMillis() / 1000;
        boolean span = r.query("starttime") != null && r.query("endtime") != null;
        long first, last;
        if (span) {
            first = Long.parseLong(r.query("starttime")) / duration;
            last = (Long.parseLong(r.query("endtime")) - 1) / duration;
        } else {
            last = (now - Long.parseLong(r.query("delaytime") == null ? "0" : r.query("delaytime"))) / duration;
            first = last - WINDOW + 1;
        }
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + duration
                + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        if (span) m3u8.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (long n = first; n <= last; n++) {
            m3u8.append("#EXTINF:").append(duration).append(".0,\n").append(segments.get((int) (n % segments.size()))).append('\n');
        }
        if (span) m3u8.append("#EXT-X-ENDLIST\n");
        return new Text(200, "application/vnd.apple.mpegurl", m3u8.toString());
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

    private static Text sealCommon(JsonObject answer) {
        return new Text(200, "text/plain", SvcWire.sealCommon(answer.toString()));
    }

    private static Text sealDevice(JsonObject answer, Map<String, String> request) {
        return new Text(200, "text/plain", SvcWire.sealDevice(answer.toString(), request));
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

    /** A data file, with {base} replaced by this server's address and {port} by its port. */
    private JsonElement file(Request r, String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{base}", r.base()).replace("{port}", String.valueOf(getPort())));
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

    /** An answer other than JSON: sealed svc_sec text, DNS JSON, a page, a playlist or no content. */
    private static final class Text {
        final int status;
        final String type;
        final String text;

        Text(int status, String type, String text) {
            this.status = status;
            this.type = type;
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
