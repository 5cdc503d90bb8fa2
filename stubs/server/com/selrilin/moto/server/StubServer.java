// Server replacement for the app's API (stands in for http://api.publisher.example/app.php), for tests and the start; see shared API.md.
// state has the shape of /seed.json: users [{id, phone, password, nickName, headImg, sex, age, constellation, motoid, signature, area,
// lng, lat, optime, qq, engine [{models, pics [{id, url}]}], topic (newest first) [{title, contents, pics}]}], contacts [[id, id]],
// contactRequests [{id (asks), uid (asked)}], groups [{id, sname, created, lng, city, owner, members (owner first), requests}],
// reports [{id, userID, types, contents}]. Uploaded files are kept in `files` (name -> bytes), sent codes in `codes` (phone -> code).
package com.selrilin.moto.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a fake of the app's HTTP API from an in-memory JSON state loaded from the seed.json
 * resource. start() binds a JDK HttpServer once per JVM on a random loopback port and sets
 * http.proxyHost and http.proxyPort so HTTP requests that use the JVM proxy settings reach it;
 * each call reloads the seed and clears sent codes, uploaded files and the picture counter.
 * Requests to /app.php merge query and form or multipart fields into one map and dispatch on
 * action in answer(), which reads and changes state, and an unknown action gives 404. Pictures
 * sent with addTopics stay in memory and are served under /upload/ by file name. Both handlers are
 * synchronized on the instance, so requests run one at a time.
 */
public class StubServer {
    private static final String UPLOAD = "http://api.publisher.example/upload/";
    private static final String[] ROW = {"id", "nickName", "headImg", "sex", "age", "optime"};
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static StubServer instance;

    public JsonObject state;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int seq;
    private HttpServer http;

    /** Starts the server once per JVM, reloads the seed on every call and points the JVM's HTTP proxy at it. */
    public static synchronized StubServer start() {
        try {
            if (instance == null) {
                StubServer s = new StubServer();
                s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                s.http.createContext("/app.php", s::app);
                s.http.createContext("/upload/", s::upload);
                s.http.start();
                instance = s;
            }
            instance.reload();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(instance.http.getAddress().getPort()));
        return instance;
    }

    /** The last code sent to that phone, or null. */
    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    private synchronized void reload() throws IOException {
        try (Reader r = new InputStreamReader(StubServer.class.getResourceAsStream("/seed.json"), UTF_8)) {
            state = JsonParser.parseReader(r).getAsJsonObject();
        }
        if (!state.has("reports")) state.add("reports", new JsonArray());
        codes.clear();
        files.clear();
        seq = 1000;
    }

    private synchronized void app(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        List<Map.Entry<String, byte[]>> parts = new ArrayList<>();
        if (type != null && type.startsWith("multipart/")) multipart(body, type, p, parts);
        else form(new String(body, UTF_8), p);
        String reply = answer(p.getOrDefault("action", ""), p, parts);
        send(ex, reply == null ? 404 : 200, reply == null ? new byte[0] : reply.getBytes(UTF_8), "text/plain; charset=utf-8");
    }

    private synchronized void upload(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
        byte[] b = files.get(name);
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, b == null ? 404 : 200, b == null ? new byte[0] : b, type == null ? "application/octet-stream" : type);
    }

    private String answer(String action, Map<String, String> p, List<Map.Entry<String, byte[]>> parts) {
        String id = p.get("id"), uid = p.get("uid"), type = p.get("type");
        JsonObject g = find("groups", "id", id);
        switch (action) {
            case "sendCode": {
                String code = String.format("%06d", new Random().nextInt(1000000));
                codes.put(p.get("phone"), code);
                System.out.println("sendCode " + p.get("phone") + ": " + code);
                return "true";
            }
            case "register": {
                String phone = p.get("phone"), code = codes.get(phone);
                if (code == null || !code.equals(p.get("code"))) return "{\"error\":\"code\"}";
                if (find("users", "phone", phone) != null) return result(false);
                int max = 0;
                for (JsonElement e : arr("users")) max = Math.max(max, Integer.parseInt(str(e, "id")));
                JsonObject u = new JsonObject();
                u.addProperty("id", String.valueOf(max + 1));
                u.addProperty("phone", phone);
                u.addProperty("password", p.get("password"));
                u.addProperty("nickName", p.get("nickname"));
                u.addProperty("area", p.getOrDefault("area", ""));
                u.addProperty("lng", p.getOrDefault("lng", ""));
                u.addProperty("lat", p.getOrDefault("lat", ""));
                u.addProperty("optime", String.valueOf(System.currentTimeMillis() / 1000));
                u.add("engine", new JsonArray());
                u.add("topic", new JsonArray());
                arr("users").add(u);
                return "{\"id\":\"" + (max + 1) + "\"}";
            }
            case "login": {
                JsonObject u = find("users", "phone", p.get("phone"));
                return u != null && str(u, "password").equals(p.get("password")) ? str(u, "id") : "false";
            }
            case "loginThird": {
                JsonObject u = find("users", "qq", p.get("openid"));
                return u != null ? str(u, "id") : "false";
            }
            case "getUserinfo": {
                JsonObject u = find("users", "id", id);
                if (u == null) return "false";
                JsonObject o = copy(u, "id", "nickName", "headImg", "sex", "age", "constellation", "motoid", "signature", "area");
                boolean friend = false;
                for (JsonElement e : arr("contacts")) {
                    List<String> c = ids(e);
                    friend |= c.equals(Arrays.asList(id, uid)) || c.equals(Arrays.asList(uid, id));
                }
                o.addProperty("isfriend", friend ? 1 : 0);
                JsonArray topic = new JsonArray(), topics = arrOf(u, "topic"), eg = new JsonArray();
                if (topics.size() > 0) topic.add(topics.get(0));
                o.add("topic", topic);
                o.add("engine", arrOf(u, "engine"));
                for (JsonElement e : arr("groups"))
                    if (ids(arrOf(e, "members")).contains(id)) eg.add(copy(e, "id", "sname", "created", "lng"));
                o.add("eg", eg);
                return GSON.toJson(o);
            }
            case "joinContact": {
                JsonObject r = request(id, uid);
                if (!arr("contactRequests").contains(r)) arr("contactRequests").add(r);
                return result(true);
            }
            case "joinContactList": {
                JsonArray list = new JsonArray();
                for (JsonElement e : arr("contactRequests")) if (str(e, "uid").equals(id)) list.add(row(str(e, "id"), p));
                JsonObject o = new JsonObject();
                o.add("list", list);
                return GSON.toJson(o);
            }
            case "approveContact": {
                if (!arr("contactRequests").remove(request(uid, id))) return result(false);
                if ("1".equals(type)) {
                    JsonArray pair = new JsonArray();
                    pair.add(id);
                    pair.add(uid);
                    arr("contacts").add(pair);
                }
                return result(true);
            }
            case "joinEGNumberList":
                return page(g == null ? List.of() : ids(arrOf(g, "requests")), p);
            case "egNumber":
                return page(g == null ? List.of() : ids(arrOf(g, "members")), p);
            case "approveEGNumber": {
                if (g == null || uid == null) return result(false);
                JsonPrimitive u = new JsonPrimitive(uid);
                JsonArray members = g.getAsJsonArray("members");
                // With type 1, uid is admitted only if a request was pending. Any other type drops
                // a pending request, or else removes uid from members unless uid is the owner. The
                // result reports whether anything changed.
                boolean waiting = g.getAsJsonArray("requests").remove(u);
                if ("1".equals(type)) {
                    if (waiting) members.add(u);
                    return result(waiting);
                }
                return result(waiting || !uid.equals(str(g, "owner")) && members.remove(u));
            }
            case "editEngineGroup":
                if (g == null) return result(false);
                g.addProperty(p.get("attribute"), p.get("value"));
                return result(true);
            case "report":
                arr("reports").add(copy(GSON.toJsonTree(p), "id", "userID", "types", "contents"));
                return result(true);
            case "addTopics": {
                JsonObject u = find("users", "id", p.get("userid"));
                if (u == null) return result(false);
                JsonObject t = copy(GSON.toJsonTree(p), "title", "contents");
                JsonArray pics = new JsonArray(), topics = new JsonArray();
                for (Map.Entry<String, byte[]> f : parts) {
                    String file = f.getKey(), name = ++seq + (file.contains(".") ? file.substring(file.lastIndexOf('.')) : ".jpg");
                    files.put(name, f.getValue());
                    JsonObject pic = new JsonObject();
                    pic.addProperty("id", String.valueOf(seq));
                    pic.addProperty("url", UPLOAD + name);
                    pics.add(pic);
                }
                t.add("pics", pics);
                topics.add(t);
                topics.addAll(arrOf(u, "topic"));
                u.add("topic", topics);
                return result(true);
            }
            default:
                return null;
        }
    }

    private String page(List<String> ids, Map<String, String> p) {
        // Pages hold 10 ids and start after lastid; a missing lastid looks up "0", and that or any
        // unknown id gives indexOf -1, so the page starts at 0. For example, ids [5, 7, 9] with
        // lastid 7 give from 2, a list holding only 9, and total 3.
        int from = ids.indexOf(p.getOrDefault("lastid", "0")) + 1;
        JsonArray list = new JsonArray();
        for (String id : ids.subList(from, Math.min(from + 10, ids.size()))) list.add(row(id, p));
        JsonObject o = new JsonObject();
        o.addProperty("total", ids.size());
        o.add("list", list);
        return GSON.toJson(o);
    }

    private JsonObject row(String id, Map<String, String> p) {
        JsonObject u = find("users", "id", id), r = copy(u, ROW);
        r.addProperty("id", id);
        String lng = p.getOrDefault("lng", ""), lat = p.getOrDefault("lat", "");
        String distance = "";
        // Great-circle distance by the haversine formula with an Earth radius of 6371 km, printed
        // with one decimal and a dot under Locale.ROOT; it stays empty when either side lacks
        // coordinates.
        if (!lng.isEmpty() && !lat.isEmpty() && !str(u, "lng").isEmpty() && !str(u, "lat").isEmpty()) {
            double a1 = Math.toRadians(Double.parseDouble(lat)), a2 = Math.toRadians(Double.parseDouble(str(u, "lat")));
            double dl = Math.toRadians(Double.parseDouble(str(u, "lng")) - Double.parseDouble(lng));
            double h = Math.pow(Math.sin((a2 - a1) / 2), 2) + Math.cos(a1) * Math.cos(a2) * Math.pow(Math.sin(dl / 2), 2);
            distance = String.format(Locale.ROOT, "%.1fkm", 2 * 6371 * Math.asin(Math.sqrt(h)));
        }
        r.addProperty("distance", distance);
        JsonArray engine = arrOf(u, "engine");
        r.addProperty("models", engine.size() > 0 ? str(engine.get(0), "models") : "");
        return r;
    }

    private JsonArray arr(String key) {
        return state.getAsJsonArray(key);
    }

    private JsonObject find(String list, String key, String value) {
        if (value == null || value.isEmpty()) return null;
        for (JsonElement e : arr(list)) if (str(e, key).equals(value)) return e.getAsJsonObject();
        return null;
    }

    private static String str(JsonElement e, String key) {
        JsonElement v = e == null ? null : e.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static JsonArray arrOf(JsonElement e, String key) {
        JsonElement v = e == null ? null : e.getAsJsonObject().get(key);
        return v != null && v.isJsonArray() ? v.getAsJsonArray() : new JsonArray();
    }

    private static List<String> ids(JsonElement a) {
        List<String> l = new ArrayList<>();
        for (JsonElement x : a.getAsJsonArray()) l.add(x.getAsString());
        return l;
    }

    private static JsonObject copy(JsonElement from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.addProperty(k, str(from, k));
        return o;
    }

    /** A contact request: id asks uid. */
    private static JsonObject request(String id, String uid) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("uid", uid);
        return r;
    }

    private static String result(boolean ok) {
        return "{\"result\":\"" + ok + "\"}";
    }

    private static void send(HttpExchange ex, int code, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    /** Text fields go into p, file parts (file name, bytes) into files. */
    private static void multipart(byte[] b, String type, Map<String, String> p, List<Map.Entry<String, byte[]>> files) {
        // The boundary is read from the Content-Type with a ';' appended. Each part starts after
        // the boundary line and its CRLF, its headers end at the blank line, and its data ends two
        // bytes before the next boundary, which drops the trailing CRLF. Parts with a filename go
        // to files; the others go into p as text.
        byte[] delim = ("--" + attr(type + ";", "boundary=\"?([^\";]*)")).getBytes(ISO_8859_1);
        for (int i = indexOf(b, delim, 0), next; i >= 0; i = next) {
            int start = i + delim.length + 2, head = indexOf(b, "\r\n\r\n".getBytes(ISO_8859_1), start);
            next = indexOf(b, delim, start);
            if (next < 0 || head < 0) return;
            String headers = new String(b, start, head - start, UTF_8);
            byte[] data = Arrays.copyOfRange(b, head + 4, next - 2);
            String name = attr(headers, "[; ]name=\"([^\"]*)\""), file = attr(headers, "[; ]filename=\"([^\"]*)\"");
            if (file != null) files.add(Map.entry(file, data));
            else if (name != null) p.put(name, new String(data, UTF_8));
        }
    }

    private static String attr(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] n, int from) {
        outer:
        for (int i = from; i <= b.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (b[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }
}
