/*
 * Stand-in for the Scheduit backend, which can't be had here: a small HTTP server on this machine
 * (the JDK's com.sun.net.httpserver, JSON through Gson) that keeps its data in memory. It loads
 * stubs/server/seed.json at start (what no call of the app creates) and stores and reads back
 * everything the app writes. It also stands in for the LinkedIn token and share endpoints and
 * for a place search. Start it with the README's command; the tests start it in-process.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    public static final int PORT = 18080;
    private static StubServer running;

    /** Runs standalone: java ... stubserver.StubServer [seed file] */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : "stubs/server/seed.json");
        System.out.println("Stub server on http://127.0.0.1:" + PORT + "/api/");
    }

    /** Starts the server once per process and returns it. */
    public static synchronized StubServer start(String seedFile) throws IOException {
        if (running == null) {
            running = new StubServer(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
        }
        return running;
    }

    //<editor-fold desc="Stored data">
    public static class User {
        public int id;
        public String email;
        public String passwordHash;
        public String displayName;
        public long registered;
        public String parseId;
        public JsonObject meta = new JsonObject();
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final JsonArray groups;
    final JsonArray sectors;
    final JsonArray places;
    final JsonArray news;
    final List<JsonObject> events = new ArrayList<>();
    /** event id -> ids of attending users */
    public final Map<Integer, List<Integer>> attendance = new HashMap<>();
    /** "userId:questionId" -> answer id */
    public final Map<String, Integer> votes = new HashMap<>();
    public final List<JsonObject> sessionQuestions = new ArrayList<>();
    public final List<JsonObject> announcements = new ArrayList<>();
    public final List<JsonObject> meetings = new ArrayList<>();
    public final List<JsonObject> messages = new ArrayList<>();
    public final List<JsonObject> notifications = new ArrayList<>();
    public final List<JsonObject> invites = new ArrayList<>();
    public final List<String> passwordResets = new ArrayList<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final List<String> linkedInTokens = new ArrayList<>();
    public final List<String> linkedInShares = new ArrayList<>();
    private int nextId = 1000;
    private long clock = 0;
    //</editor-fold>

    private final HttpServer http;
    private final List<Object[]> routes = new ArrayList<>();

    StubServer(String seedJson) throws IOException {
        JsonObject seed = JsonParser.parseString(seedJson).getAsJsonObject();
        groups = seed.getAsJsonArray("groups");
        sectors = seed.getAsJsonArray("sectors");
        places = seed.getAsJsonArray("places");
        news = seed.getAsJsonArray("news");
        for (JsonElement u : seed.getAsJsonArray("users")) {
            JsonObject o = u.getAsJsonObject();
            User user = new User();
            user.id = o.get("ID").getAsInt();
            user.email = o.get("user_email").getAsString();
            user.displayName = o.get("display_name").getAsString();
            user.passwordHash = hash(o.get("password").getAsString());
            user.meta = o.getAsJsonObject("meta");
            user.registered = clock++;
            users.put(user.id, user);
        }
        for (JsonElement e : seed.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            List<Integer> attendees = new ArrayList<>();
            for (JsonElement a : event.remove("attendees").getAsJsonArray()) attendees.add(a.getAsInt());
            attendance.put(event.get("ID").getAsInt(), attendees);
            events.add(event);
        }
        for (JsonElement a : seed.getAsJsonArray("announcements")) {
            JsonObject o = a.getAsJsonObject();
            o.addProperty("status", "active");
            announcements.add(o);
        }
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
        http.start();
    }

    //<editor-fold desc="HTTP plumbing">
    static class Req {
        String method;
        Matcher path;
        Map<String, String> query = new HashMap<>();
        JsonObject body;
        User me;
        String token;
        String host;

        String q(String name) {
            String value = query.get(name);
            return value == null ? "" : value;
        }

        int qInt(String name, int fallback) {
            return query.containsKey(name) ? Integer.parseInt(query.get(name)) : fallback;
        }

        String s(String name) {
            JsonElement e = body.get(name);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        }

        int id(int group) {
            return Integer.parseInt(path.group(group));
        }
    }

    static class Fail extends RuntimeException {
        final int status;
        final int code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static class Answer {
        final int status;
        final JsonElement body;

        Answer(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private void route(String method, String pattern, Function<Req, Object> handler) {
        routes.add(new Object[]{method, Pattern.compile(pattern), handler});
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        byte[] raw = null;
        String type = "application/json; charset=utf-8";
        try {
            Req req = new Req();
            req.method = exchange.getRequestMethod();
            req.host = exchange.getRequestHeaders().getFirst("Host");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    req.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            req.body = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                req.token = auth.substring(7);
            }
            Object result = null;
            boolean found = false;
            synchronized (this) {
                req.me = req.token == null || sessions.get(req.token) == null ? null : users.get(sessions.get(req.token));
                String path = exchange.getRequestURI().getPath();
                for (Object[] r : routes) {
                    Matcher m = ((Pattern) r[1]).matcher(path);
                    if (m.matches()) {
                        found = true;
                        if (r[0].equals(req.method)) {
                            req.path = m;
                            result = ((Function<Req, Object>) r[2]).apply(req);
                            break;
                        }
                    }
                }
            }
            if (result instanceof byte[]) {
                raw = (byte[]) result;
                type = "image/jpeg";
                answer = new Answer(200, null);
            } else if (result instanceof Answer) {
                answer = (Answer) result;
            } else if (result != null) {
                answer = new Answer(200, (JsonElement) result);
            } else {
                throw new Fail(found ? 405 : 404, 10, "No such resource");
            }
        } catch (Fail f) {
            answer = new Answer(f.status, obj("error", obj("errorCode", String.valueOf(f.code), "message", f.getMessage())));
        } catch (RuntimeException e) {
            answer = new Answer(400, obj("error", obj("errorCode", "7", "message", String.valueOf(e))));
        }
        if (raw == null) {
            raw = answer.body.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(answer.status, raw.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(raw);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            String k = (String) keysAndValues[i];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v == null ? "" : v.toString());
        }
        return o;
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    public static String hash(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static long parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime();
        } catch (Exception e) {
            throw new Fail(400, 7, "Bad date " + text);
        }
    }

    private User me(Req req) {
        if (req.me == null) throw new Fail(401, 3, "No session");
        return req.me;
    }

    private User user(int id) {
        User user = users.get(id);
        if (user == null) throw new Fail(404, 5, "User not found");
        return user;
    }

    private String meta(User user, String key) {
        JsonElement e = user.meta.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static final JsonObject OK = obj("success", true);
    //</editor-fold>

    //<editor-fold desc="Users as the app reads them">
    private static final String[] META_KEYS = {"scheduit_homelocationiso", "scheduit_headline", "scheduit_homelocationname",
            "scheduit_homelocationid", "scheduit_homelocationlat", "scheduit_homelocationlong", "scheduit_summary", "scheduit_tags",
            "avatar200", "scheduit_profilecomplete", "scheduit_opennetworker", "scheduit_profile2_industrygroup",
            "scheduit_profile2_relatedgroups", "scheduit_profile2_industrysector", "scheduit_profile2_expertise",
            "scheduit_profile2_position"};

    /** Every key the app's User constructors read, the compatibility with the viewer included. */
    JsonObject userJson(User user, User viewer) {
        JsonObject meta = new JsonObject();
        for (String key : META_KEYS) meta.addProperty(key, meta(user, key));
        meta.addProperty("scheduit_pushalerts_announcements", user.meta.has("scheduit_pushalerts_announcements") ? user.meta.get("scheduit_pushalerts_announcements").getAsInt() : 1);
        meta.addProperty("scheduit_emailalerts_announcements", user.meta.has("scheduit_emailalerts_announcements") ? user.meta.get("scheduit_emailalerts_announcements").getAsInt() : 1);
        if (viewer != null && viewer != user) meta.addProperty("compatibility", String.valueOf(compatibility(user, viewer)));
        return obj("ID", String.valueOf(user.id), "user_email", user.email, "display_name", user.displayName, "meta", meta);
    }

    JsonObject wrapped(User user, User viewer) {
        return obj("user", obj("data", userJson(user, viewer)));
    }

    /** 1 to 5: one point, and one more for each of main group, a related group, sector and a skill shared. */
    int compatibility(User a, User b) {
        int score = 1;
        if (!meta(a, "scheduit_profile2_industrygroup").isEmpty() && meta(a, "scheduit_profile2_industrygroup").equals(meta(b, "scheduit_profile2_industrygroup"))) score++;
        if (shares(meta(a, "scheduit_profile2_relatedgroups"), meta(b, "scheduit_profile2_relatedgroups"), ",")) score++;
        if (!meta(a, "scheduit_profile2_industrysector").isEmpty() && meta(a, "scheduit_profile2_industrysector").equals(meta(b, "scheduit_profile2_industrysector"))) score++;
        if (shares(meta(a, "scheduit_tags"), meta(b, "scheduit_tags"), "\\|")) score++;
        return Math.min(score, 5);
    }

    private static boolean shares(String a, String b, String separator) {
        for (String x : a.split(separator)) {
            for (String y : b.split(separator)) {
                if (!x.isEmpty() && x.equalsIgnoreCase(y)) return true;
            }
        }
        return false;
    }

    private JsonObject group(String id) {
        for (JsonElement g : groups) if (g.getAsJsonObject().get("id").getAsString().equals(id)) return g.getAsJsonObject();
        return null;
    }

    private JsonObject sector(String id) {
        for (JsonElement s : sectors) if (s.getAsJsonObject().get("id").getAsString().equals(id)) return s.getAsJsonObject();
        return null;
    }

    /** The words the user's profile stands for: main group, related groups, sector and skills. */
    List<String[]> words(User user) {
        List<String[]> words = new ArrayList<>();
        JsonObject main = group(meta(user, "scheduit_profile2_industrygroup"));
        if (main != null) words.add(new String[]{main.get("name").getAsString(), "1"});
        for (String id : meta(user, "scheduit_profile2_relatedgroups").split(",")) {
            JsonObject related = group(id);
            if (related != null) words.add(new String[]{related.get("name").getAsString(), "0.75"});
        }
        JsonObject sector = sector(meta(user, "scheduit_profile2_industrysector"));
        if (sector != null) words.add(new String[]{sector.get("name").getAsString(), "0.5"});
        for (String skill : meta(user, "scheduit_tags").split("\\|")) if (!skill.isEmpty()) words.add(new String[]{skill, "0.5"});
        return words;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static <T> List<T> page(List<T> items, Req req) {
        int skip = Math.min(req.qInt("skip", 0), items.size());
        return items.subList(skip, Math.min(items.size(), skip + req.qInt("limit", 25)));
    }
    //</editor-fold>

    private void routes() {
        //<editor-fold desc="Session and account">
        route("POST", "/api/session", req -> {
            String token = UUID.randomUUID().toString();
            sessions.put(token, null);
            return obj("token", token);
        });
        route("POST", "/api/session/login", req -> {
            User user = null;
            for (User u : users.values()) if (u.email.equalsIgnoreCase(req.s("user_email"))) user = u;
            if (user == null) throw new Fail(401, 1, "Unknown email");
            if (!user.passwordHash.equals(hash(req.s("password")))) throw new Fail(401, 2, "Wrong password");
            String token = UUID.randomUUID().toString();
            sessions.put(token, user.id);
            JsonObject answer = wrapped(user, null);
            answer.addProperty("token", token);
            return answer;
        });
        route("POST", "/api/users", req -> {
            if (req.token == null || !sessions.containsKey(req.token)) throw new Fail(401, 3, "No session");
            String email = req.s("user_email").trim();
            if (req.s("display_name").isEmpty() || !email.contains("@") || req.s("password").length() < 8) throw new Fail(400, 7, "Invalid input");
            for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) throw new Fail(409, 6, "Email already registered");
            User user = new User();
            user.id = users.keySet().stream().max(Integer::compare).orElse(0) + 1;
            if (user.id > 127) throw new Fail(409, 11, "No more user ids");
            user.email = email;
            user.displayName = req.s("display_name");
            user.passwordHash = hash(req.s("password"));
            user.registered = clock++;
            user.meta.addProperty("avatar200", "");
            users.put(user.id, user);
            sessions.put(req.token, user.id);
            return new Answer(201, wrapped(user, null));
        });
        route("POST", "/api/users/me/parse-id", req -> {
            me(req).parseId = req.s("parse_id");
            return OK;
        });
        route("POST", "/api/password/reset", req -> {
            for (User u : users.values()) {
                if (u.email.equalsIgnoreCase(req.s("user_email"))) {
                    passwordResets.add(u.email);
                    return OK;
                }
            }
            throw new Fail(404, 5, "User not found");
        });
        route("PUT", "/api/users/me/password", req -> {
            User me = me(req);
            if (!me.passwordHash.equals(hash(req.s("old_password")))) throw new Fail(401, 2, "Wrong password");
            if (req.s("new_password").length() < 8) throw new Fail(400, 7, "Password too short");
            me.passwordHash = hash(req.s("new_password"));
            return OK;
        });
        route("GET", "/api/users/by-email", req -> {
            for (User u : users.values()) if (u.email.equalsIgnoreCase(req.q("email"))) return wrapped(u, req.me);
            throw new Fail(404, 5, "User not found");
        });
        route("PUT", "/api/users/me", req -> {
            User me = me(req);
            if (!req.s("display_name").isEmpty()) me.displayName = req.s("display_name");
            JsonObject meta = req.body.getAsJsonObject("meta");
            for (String key : meta.keySet()) if (!meta.get(key).isJsonNull()) me.meta.add(key, meta.get(key));
            boolean complete = true;
            for (String key : new String[]{"scheduit_profile2_industrygroup", "scheduit_profile2_relatedgroups", "scheduit_profile2_industrysector",
                    "scheduit_profile2_expertise", "scheduit_profile2_position"}) complete &= !meta(me, key).isEmpty();
            me.meta.addProperty("scheduit_profilecomplete", complete ? "yes" : "no");
            return wrapped(me, null);
        });
        route("PUT", "/api/users/me/settings", req -> {
            User me = me(req);
            for (String key : new String[]{"scheduit_pushalerts_announcements", "scheduit_emailalerts_announcements"}) {
                int level = req.body.get(key).getAsInt();
                if (level < 0 || level > 2) throw new Fail(400, 7, "Alert level out of range");
                me.meta.addProperty(key, level);
            }
            return OK;
        });
        route("POST", "/api/users/me/avatar", req -> {
            User me = me(req);
            byte[] image = Base64.getMimeDecoder().decode(req.s("image"));
            if (image.length == 0) throw new Fail(400, 7, "No image");
            String name = "a" + me.id + "-" + (nextId++) + ".jpg";
            uploads.put(name, image);
            String url = "http://" + (req.host == null ? "127.0.0.1:" + PORT : req.host) + "/uploads/" + name;
            me.meta.addProperty("avatar200", url);
            return obj("avatar200", url);
        });
        route("GET", "/uploads/([^/]+)", req -> uploads.get(req.path.group(1)));
        route("GET", "/api/registration-data", req -> obj("groups", groups, "sectors", sectors));
        //</editor-fold>
    }
}
