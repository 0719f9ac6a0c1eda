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
import java.nio.file.Path;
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
            running = new StubServer(Paths.get(seedFile));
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

    /** The seed's pictures: static/ beside it. */
    final Path pictures;

    StubServer(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        pictures = seedFile.resolveSibling("static");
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
                type = raw.length > 0 && raw[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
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

    /** This server's address as the app reached it. */
    private static String base(Req req) {
        return "http://" + (req.host == null ? "127.0.0.1:" + PORT : req.host);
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
        if (viewer != null) meta.addProperty("compatibility", String.valueOf(compatibility(user, viewer)));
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

    //<editor-fold desc="Announcements, meetings, messages as the app reads them">
    static final double RADIUS_KM = 50;

    private String annMeta(JsonObject a, String key) {
        return a.getAsJsonObject("meta").get("scheduit_announcement_" + key).getAsString();
    }

    private JsonObject announcement(int id) {
        for (JsonObject a : announcements) if (a.get("ID").getAsString().equals(String.valueOf(id))) return a;
        throw new Fail(404, 10, "No such announcement");
    }

    /** Active announcements that have not ended, in start order. */
    private List<JsonObject> activeAnnouncements(Req req) {
        me(req);
        List<JsonObject> active = new ArrayList<>();
        for (JsonObject a : announcements) {
            if (a.get("status").getAsString().equals("active") && parseDate(annMeta(a, "end")) >= System.currentTimeMillis()) active.add(a);
        }
        active.sort(Comparator.comparingLong(a -> parseDate(annMeta(a, "start"))));
        return active;
    }

    private JsonObject announcementList(List<JsonObject> list, User viewer) {
        JsonArray out = new JsonArray();
        for (JsonObject a : list) out.add(announcementJson(a, viewer, false));
        return obj("announcements", out);
    }

    JsonObject announcementJson(JsonObject a, User viewer, boolean own) {
        JsonObject slots = new JsonObject();
        if (!own) freeSlots(a).forEach(slots::addProperty);
        JsonObject json = obj("ID", a.get("ID").getAsString(), "meta", a.getAsJsonObject("meta").deepCopy(), "filteredmeetingtimes", slots);
        JsonObject owner = userJson(user(a.get("user_id").getAsInt()), viewer);
        json.add("user", obj("data", owner));
        if (own) {
            // the own list reads its owner from the announcement itself
            json.add("user_email", owner.get("user_email"));
            json.add("display_name", owner.get("display_name"));
            owner.getAsJsonObject("meta").entrySet().forEach(e -> json.getAsJsonObject("meta").add(e.getKey(), e.getValue()));
        }
        return json;
    }

    /** Half-hour slots from the later of the start and now to the end, less those a meeting holds. */
    Map<String, String> freeSlots(JsonObject a) {
        Map<String, String> slots = new LinkedHashMap<>();
        long step = 30 * 60 * 1000L;
        long from = Math.max(parseDate(annMeta(a, "start")), (System.currentTimeMillis() / step + 1) * step);
        SimpleDateFormat day = new SimpleDateFormat("d MMM HH:mm"), time = new SimpleDateFormat("HH:mm");
        for (long t = from; t + step <= parseDate(annMeta(a, "end")); t += step) {
            boolean taken = false;
            for (JsonObject m : meetings) {
                taken |= m.get("announcement_id").getAsString().equals(a.get("ID").getAsString()) && m.get("start").getAsLong() == t
                        && (m.get("status").getAsString().equals("requested") || m.get("status").getAsString().equals("accepted"));
            }
            if (!taken) slots.put(String.valueOf(t / 1000), day.format(new Date(t)) + " - " + time.format(new Date(t + step)));
        }
        return slots;
    }

    private JsonObject meeting(int id) {
        for (JsonObject m : meetings) if (m.get("ID").getAsInt() == id) return m;
        throw new Fail(404, 10, "No such meeting");
    }

    JsonObject meetingJson(JsonObject m, User viewer) {
        User requester = user(m.get("requester").getAsInt()), recipient = user(m.get("recipient").getAsInt());
        User other = viewer == requester ? recipient : requester;
        String request = "", lastIncoming = "";
        for (JsonObject message : messages) {
            int id = message.get("ID").getAsInt();
            if (id == m.get("request").getAsInt()) request = message.get("post_content").getAsString();
            if (id > m.get("request").getAsInt() && senderOf(message) == other.id && recipientOf(message) == viewer.id) {
                lastIncoming = message.get("post_content").getAsString();
            }
        }
        return obj("ID", m.get("ID").getAsInt(), "requester", obj("data", userJson(requester, viewer)), "recipient", obj("data", userJson(recipient, viewer)),
                "meta", obj("scheduit_meeting_locationname", m.get("location").getAsString(), "scheduit_meeting_start", date(m.get("start").getAsLong()),
                        "scheduit_meeting_status", m.get("status").getAsString()),
                "meetingrequestmessage", obj("post_content", request), "lastincomingmessage", obj("post_content", lastIncoming));
    }

    private static int senderOf(JsonObject message) {
        return message.getAsJsonObject("meta").get("scheduit_message_sender").getAsInt();
    }

    private static int recipientOf(JsonObject message) {
        return message.getAsJsonObject("meta").get("scheduit_message_recipient").getAsInt();
    }

    /** Stores a message and tells its recipient; a meeting's request message carries the meeting's start. */
    JsonObject message(User sender, User recipient, String text, int meeting, long meetingStart) {
        JsonObject meta = obj("scheduit_message_sender", String.valueOf(sender.id), "scheduit_message_recipient", String.valueOf(recipient.id),
                "scheduit_message_meeting", meeting);
        if (meetingStart != 0) meta.addProperty("scheduit_meeting_start", date(meetingStart));
        JsonObject message = obj("ID", nextId++, "post_content", text, "post_date", date(System.currentTimeMillis()), "meta", meta);
        messages.add(message);
        if (meetingStart == 0) notify(recipient, sender, "message", message.get("ID").getAsInt(), sender.displayName + " sent you a message");
        return message;
    }

    void notify(User recipient, User sender, String type, int recordId, String text) {
        notifications.add(0, obj("notification_content_plain", text, "notification_imageurl", meta(sender, "avatar200"), "notification_type", type,
                "record_id", recordId, "notification_read", "0", "sender_id", sender.id, "recipient_id", recipient.id,
                "notification_date", String.valueOf(System.currentTimeMillis() / 1000)));
    }

    private JsonObject event(String code) {
        for (JsonObject e : events) if (e.get("post_name").getAsString().equalsIgnoreCase(code)) return e;
        throw new Fail(404, 10, "Event not found");
    }
    //</editor-fold>

    private JsonObject userList(List<User> list, User viewer, boolean wrapped) {
        JsonArray out = new JsonArray();
        for (User u : list) out.add(wrapped ? obj("data", userJson(u, viewer)) : userJson(u, viewer));
        return obj("users", out);
    }

    /** Every poll of every event and session. */
    private List<JsonObject> polls() {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject e : events) {
            for (JsonElement p : e.getAsJsonArray("polls")) all.add(p.getAsJsonObject());
            for (JsonElement track : e.getAsJsonArray("tracks")) {
                for (JsonElement session : track.getAsJsonObject().getAsJsonArray("sessions")) {
                    for (JsonElement p : session.getAsJsonObject().getAsJsonArray("polls")) all.add(p.getAsJsonObject());
                }
            }
        }
        return all;
    }

    /** The event as the viewer sees it: attending or not, the votes counted and the viewer's own answers. */
    JsonObject eventJson(JsonObject stored, User viewer) {
        JsonObject event = stored.deepCopy();
        JsonArray statuses = new JsonArray();
        if (attendance.get(event.get("ID").getAsInt()).contains(viewer.id)) statuses.add("attendee");
        event.add("userstatuses", statuses);
        List<JsonObject> polls = new ArrayList<>();
        for (JsonElement p : event.getAsJsonArray("polls")) polls.add(p.getAsJsonObject());
        for (JsonElement track : event.getAsJsonArray("tracks")) {
            for (JsonElement session : track.getAsJsonObject().getAsJsonArray("sessions")) {
                for (JsonElement p : session.getAsJsonObject().getAsJsonArray("polls")) polls.add(p.getAsJsonObject());
            }
        }
        for (JsonObject poll : polls) {
            for (JsonElement q : poll.getAsJsonArray("questions")) {
                JsonObject question = q.getAsJsonObject();
                int questionId = question.get("ID").getAsInt();
                for (JsonElement a : question.getAsJsonArray("answers")) {
                    int count = 0;
                    for (Map.Entry<String, Integer> vote : votes.entrySet()) {
                        if (vote.getKey().endsWith(":" + questionId) && vote.getValue() == a.getAsJsonObject().get("ID").getAsInt()) count++;
                    }
                    a.getAsJsonObject().addProperty("responses", count);
                }
                Integer mine = votes.get(viewer.id + ":" + questionId);
                question.add("userresponse", mine == null ? JsonParser.parseString("false") : obj("pollanswer_id", mine));
            }
        }
        return event;
    }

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
            user.email = email;
            user.displayName = req.s("display_name");
            user.passwordHash = hash(req.s("password"));
            user.registered = clock++;
            user.meta.addProperty("avatar200", base(req) + "/static/avatar.png");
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
            String url = base(req) + "/uploads/" + name;
            me.meta.addProperty("avatar200", url);
            return obj("avatar200", url);
        });
        route("GET", "/uploads/([^/]+)", req -> uploads.get(req.path.group(1)));
        route("GET", "/static/([0-9a-z]+\\.png)", req -> {
            try {
                return Files.readAllBytes(pictures.resolve(req.path.group(1)));
            } catch (IOException e) {
                throw new Fail(404, 10, "No such picture");
            }
        });
        route("GET", "/api/registration-data", req -> obj("groups", groups, "sectors", sectors));
        //</editor-fold>
        //<editor-fold desc="Announcements and meetings">
        route("GET", "/api/announcements", req -> {
            String country = req.q("country");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject a : activeAnnouncements(req)) {
                if (country.isEmpty() || country.equalsIgnoreCase(annMeta(a, "locationiso"))) found.add(a);
            }
            return announcementList(page(found, req), req.me);
        });
        route("GET", "/api/announcements/nearby", req -> {
            double lat = Double.parseDouble(req.q("lat")), lng = Double.parseDouble(req.q("lng"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject a : activeAnnouncements(req)) {
                if (distanceKm(lat, lng, number(annMeta(a, "locationlat")), number(annMeta(a, "locationlong"))) <= RADIUS_KM) found.add(a);
            }
            found.sort(Comparator.comparingDouble(a -> distanceKm(lat, lng, number(annMeta(a, "locationlat")), number(annMeta(a, "locationlong")))));
            return announcementList(page(found, req), req.me);
        });
        route("GET", "/api/events/([^/]+)/announcements", req -> {
            JsonObject event = event(req.path.group(1));
            String locationId = event.getAsJsonObject("meta").get("scheduit_event_locationid").getAsString();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject a : activeAnnouncements(req)) {
                boolean atEvent = !a.get("event_id").isJsonNull() && a.get("event_id").getAsInt() == event.get("ID").getAsInt();
                if (atEvent || locationId.equals(annMeta(a, "locationid"))) found.add(a);
            }
            return announcementList(page(found, req), req.me);
        });
        route("GET", "/api/users/me/announcements", req -> {
            User me = me(req);
            JsonArray own = new JsonArray();
            for (JsonObject a : announcements) {
                if (a.get("user_id").getAsInt() == me.id && a.get("status").getAsString().equals("active")) own.add(announcementJson(a, me, true));
            }
            return obj("announcements", own);
        });
        route("POST", "/api/announcements", req -> {
            User me = me(req);
            long start = parseDate(req.s("start")), end = parseDate(req.s("end"));
            if (end <= start) throw new Fail(400, 7, "The end must come after the start");
            JsonElement eventId = JsonParser.parseString("null");
            if (!req.s("event_code").isEmpty()) eventId = event(req.s("event_code")).get("ID");
            JsonObject meta = obj("scheduit_announcement_locationlat", req.s("lat"), "scheduit_announcement_locationlong", req.s("lng"),
                    "scheduit_announcement_locationname", req.s("location_name"), "scheduit_announcement_locationid", req.s("location_id"),
                    "scheduit_announcement_locationiso", req.s("location_iso"), "scheduit_announcement_start", date(start),
                    "scheduit_announcement_end", date(end), "scheduit_announcement_comment", req.s("comment"));
            JsonObject a = obj("ID", String.valueOf(nextId++), "user_id", me.id, "event_id", eventId, "meta", meta, "status", "active");
            announcements.add(a);
            // those who would see it at home or at its event hear of it, unless their app alerts are "None" (0)
            for (User u : users.values()) {
                boolean concerned = !meta(u, "scheduit_homelocationiso").isEmpty() && meta(u, "scheduit_homelocationiso").equalsIgnoreCase(req.s("location_iso"))
                        || !eventId.isJsonNull() && attendance.get(eventId.getAsInt()).contains(u.id);
                if (u != me && concerned && !meta(u, "scheduit_pushalerts_announcements").equals("0")) {
                    notify(u, me, "announcement", a.get("ID").getAsInt(), me.displayName + " will be at " + req.s("location_name"));
                }
            }
            return new Answer(201, obj("announcement", announcementJson(a, me, true)));
        });
        route("GET", "/api/announcements/([0-9]+)", req -> announcementJson(announcement(req.id(1)), me(req), false));
        route("DELETE", "/api/announcements/([0-9]+)", req -> {
            JsonObject a = announcement(req.id(1));
            if (a.get("user_id").getAsInt() != me(req).id) throw new Fail(403, 8, "Not your announcement");
            a.addProperty("status", "cancelled");
            return OK;
        });
        route("POST", "/api/meetings", req -> {
            User me = me(req);
            JsonObject a = announcement(req.body.get("announcement_id").getAsInt());
            User owner = user(a.get("user_id").getAsInt());
            if (owner == me) throw new Fail(400, 8, "Your own announcement");
            if (!a.get("status").getAsString().equals("active")) throw new Fail(404, 10, "Announcement cancelled");
            String timestamp = req.body.get("timestamp").getAsString();
            if (!freeSlots(a).containsKey(timestamp)) throw new Fail(409, 11, "That time is not free");
            long start = Long.parseLong(timestamp) * 1000;
            JsonObject message = message(me, owner, req.s("message"), 0, start);
            JsonObject meeting = obj("ID", nextId++, "announcement_id", a.get("ID").getAsInt(), "requester", me.id, "recipient", owner.id,
                    "start", start, "location", annMeta(a, "locationname"), "status", "requested", "request", message.get("ID").getAsInt());
            message.getAsJsonObject("meta").addProperty("scheduit_message_meeting", meeting.get("ID").getAsInt());
            meetings.add(meeting);
            notify(owner, me, "meeting", meeting.get("ID").getAsInt(), me.displayName + " requested a meeting with you");
            return new Answer(201, obj("meeting", meetingJson(meeting, me)));
        });
        route("GET", "/api/users/me/meetings", req -> {
            User me = me(req);
            JsonArray mine = new JsonArray();
            for (JsonObject m : meetings) {
                if (m.get("requester").getAsInt() == me.id || m.get("recipient").getAsInt() == me.id) mine.add(meetingJson(m, me));
            }
            return obj("meetings", mine);
        });
        route("GET", "/api/meetings/([0-9]+)", req -> {
            JsonObject m = meeting(req.id(1));
            User me = me(req);
            if (m.get("requester").getAsInt() != me.id && m.get("recipient").getAsInt() != me.id) throw new Fail(403, 8, "Not your meeting");
            return meetingJson(m, me);
        });
        route("PUT", "/api/meetings/([0-9]+)", req -> {
            JsonObject m = meeting(req.id(1));
            User me = me(req);
            String status = req.s("status");
            if (m.get("recipient").getAsInt() != me.id) throw new Fail(403, 8, "Only the one invited answers");
            if (!m.get("status").getAsString().equals("requested")) throw new Fail(409, 11, "Already answered");
            if (!status.equals("accepted") && !status.equals("declined")) throw new Fail(400, 7, "Unknown status");
            m.addProperty("status", status);
            User requester = user(m.get("requester").getAsInt());
            notify(requester, me, "meeting", m.get("ID").getAsInt(), me.displayName + " " + status + " your meeting");
            return meetingJson(m, me);
        });
        route("GET", "/api/places", req -> {
            JsonArray found = new JsonArray();
            for (JsonElement place : places) {
                if (place.getAsJsonObject().get("name").getAsString().toLowerCase().contains(req.q("query").toLowerCase())) found.add(place);
            }
            return obj("places", found);
        });
        //</editor-fold>

        //<editor-fold desc="Messages and notifications">
        route("POST", "/api/messages", req -> {
            User me = me(req);
            User recipient = users.get(req.body.get("recipient_id").getAsInt());
            if (recipient == null) throw new Fail(404, 10, "No such recipient");
            if (req.s("message").trim().isEmpty()) throw new Fail(400, 7, "Empty message");
            JsonObject message = message(me, recipient, req.s("message"), 0, 0);
            return new Answer(201, obj("message", message));
        });
        route("GET", "/api/messages/contacts", req -> {
            User me = me(req);
            Map<Integer, String> last = new LinkedHashMap<>();
            for (JsonObject m : meetings) {
                if (m.get("requester").getAsInt() == me.id) last.put(m.get("recipient").getAsInt(), "");
                if (m.get("recipient").getAsInt() == me.id) last.put(m.get("requester").getAsInt(), "");
            }
            for (JsonObject message : messages) {
                if (senderOf(message) == me.id) last.put(recipientOf(message), message.get("post_date").getAsString());
                if (recipientOf(message) == me.id) last.put(senderOf(message), message.get("post_date").getAsString());
            }
            List<Integer> ids = new ArrayList<>(last.keySet());
            ids.sort((a, b) -> last.get(b).compareTo(last.get(a)));
            JsonArray contacts = new JsonArray();
            for (int id : ids) {
                JsonObject contact = userJson(user(id), me);
                contact.addProperty("last_message_date", last.get(id).isEmpty() ? date(System.currentTimeMillis()) : last.get(id));
                contacts.add(contact);
            }
            return obj("users", contacts);
        });
        route("GET", "/api/messages/with/([0-9]+)", req -> {
            User me = me(req);
            User other = user(req.id(1));
            JsonArray between = new JsonArray();
            for (JsonObject message : messages) {
                if ((senderOf(message) == me.id && recipientOf(message) == other.id) || (senderOf(message) == other.id && recipientOf(message) == me.id)) {
                    between.add(message);
                }
            }
            return obj("messages", between, "user1", obj("data", userJson(me, me)), "user2", obj("data", userJson(other, me)));
        });
        route("GET", "/api/notifications", req -> {
            User me = me(req);
            JsonArray mine = new JsonArray();
            for (JsonObject n : notifications) if (n.get("recipient_id").getAsInt() == me.id) mine.add(n);
            return obj("result", obj("notifications", mine));
        });
        route("POST", "/api/notifications/read", req -> {
            User me = me(req);
            String group = req.s("group");
            if (!group.equals("BASIC_NOTIFICATIONS_GROUP") && !group.equals("MESSAGE_NOTIFICATIONS_GROUP")) throw new Fail(400, 7, "Unknown group");
            int updated = 0;
            for (JsonObject n : notifications) {
                boolean message = n.get("notification_type").getAsString().equals("message");
                if (n.get("recipient_id").getAsInt() == me.id && message == group.equals("MESSAGE_NOTIFICATIONS_GROUP")
                        && n.get("notification_read").getAsString().equals("0")) {
                    n.addProperty("notification_read", "1");
                    updated++;
                }
            }
            return obj("success", true, "updated", updated);
        });
        route("GET", "/api/news", req -> {
            List<JsonObject> articles = new ArrayList<>();
            for (JsonElement n : news) articles.add(n.getAsJsonObject());
            articles.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
            return obj("articles", array(articles));
        });
        //</editor-fold>

        //<editor-fold desc="People">
        route("GET", "/api/users/suggested", req -> {
            User me = me(req);
            List<User> found = new ArrayList<>();
            boolean near = req.query.containsKey("lat");
            double lat = near ? Double.parseDouble(req.q("lat")) : 0, lng = near ? Double.parseDouble(req.q("lng")) : 0;
            for (User u : users.values()) {
                if (u == me) continue;
                if (near ? distanceKm(lat, lng, number(meta(u, "scheduit_homelocationlat")), number(meta(u, "scheduit_homelocationlong"))) <= RADIUS_KM
                        : !meta(me, "scheduit_homelocationiso").isEmpty() && meta(u, "scheduit_homelocationiso").equalsIgnoreCase(meta(me, "scheduit_homelocationiso"))) {
                    found.add(u);
                }
            }
            found.sort(Comparator.comparingInt((User u) -> -compatibility(u, me)));
            if (near) found.sort(Comparator.comparingDouble(u -> distanceKm(lat, lng, number(meta(u, "scheduit_homelocationlat")), number(meta(u, "scheduit_homelocationlong")))));
            return userList(page(found, req), me, false);
        });
        route("GET", "/api/users/latest", req -> {
            User me = me(req);
            List<User> found = new ArrayList<>();
            for (User u : users.values()) if (u != me) found.add(u);
            found.sort(Comparator.comparingLong((User u) -> -u.registered));
            return userList(page(found, req), me, false);
        });
        route("GET", "/api/users/([0-9]+)/wordcloud", req -> {
            JsonArray cloud = new JsonArray();
            List<String> seen = new ArrayList<>();
            for (String[] word : words(user(req.id(1)))) {
                if (!seen.contains(word[0].toLowerCase())) cloud.add(obj("name", word[0], "opacity", word[1]));
                seen.add(word[0].toLowerCase());
            }
            return obj("wordcloud", cloud);
        });
        route("GET", "/api/events/([^/]+)/users", req -> {
            User me = me(req);
            JsonObject event = event(req.path.group(1));
            String keywords = req.q("keywords").trim().toLowerCase();
            List<User> found = new ArrayList<>();
            for (int id : attendance.get(event.get("ID").getAsInt())) {
                User u = users.get(id);
                StringBuilder text = new StringBuilder(u.displayName + " " + meta(u, "scheduit_headline") + " " + meta(u, "scheduit_summary") + " " + meta(u, "scheduit_tags"));
                for (String[] word : words(u)) text.append(' ').append(word[0]);
                if (u != me && text.toString().toLowerCase().contains(keywords)) found.add(u);
            }
            return userList(found, me, true);
        });
        route("POST", "/api/invites", req -> {
            User me = me(req);
            int invited = 0;
            for (JsonElement contact : req.body.getAsJsonArray("contacts")) {
                JsonObject c = contact.getAsJsonObject();
                if (!c.has("email") || c.get("email").isJsonNull() || !c.get("email").getAsString().contains("@")) throw new Fail(400, 7, "A contact without an email");
                invites.add(obj("inviter_id", me.id, "name", c.get("name").getAsString(), "email", c.get("email").getAsString()));
                invited++;
            }
            return obj("invited", invited);
        });
        //</editor-fold>

        //<editor-fold desc="Events">
        route("GET", "/api/events", req -> {
            User me = me(req);
            JsonArray all = new JsonArray();
            for (JsonObject e : events) all.add(eventJson(e, me));
            return obj("events", all);
        });
        route("GET", "/api/events/([^/]+)", req -> {
            JsonObject event = eventJson(event(req.path.group(1)), me(req));
            return obj("event", event);
        });
        route("POST", "/api/events/([^/]+)/subscription", req -> {
            List<Integer> attendees = attendance.get(event(req.path.group(1)).get("ID").getAsInt());
            if (!attendees.contains(me(req).id)) attendees.add(me(req).id);
            return OK;
        });
        route("DELETE", "/api/events/([^/]+)/subscription", req -> {
            attendance.get(event(req.path.group(1)).get("ID").getAsInt()).remove(Integer.valueOf(me(req).id));
            return OK;
        });
        route("POST", "/api/polls/([0-9]+)/votes", req -> {
            User me = me(req);
            JsonObject question = null;
            for (JsonObject poll : polls()) {
                if (poll.get("ID").getAsInt() != req.id(1)) continue;
                for (JsonElement q : poll.getAsJsonArray("questions")) {
                    if (q.getAsJsonObject().get("ID").getAsInt() == req.body.get("question_id").getAsInt()) question = q.getAsJsonObject();
                }
            }
            if (question == null) throw new Fail(404, 10, "No such poll question");
            int answer = req.body.get("answer_id").getAsInt();
            boolean known = false;
            for (JsonElement a : question.getAsJsonArray("answers")) known |= a.getAsJsonObject().get("ID").getAsInt() == answer;
            if (!known) throw new Fail(400, 7, "That answer is not one of the question's");
            votes.put(me.id + ":" + question.get("ID").getAsInt(), answer);
            return OK;
        });
        route("POST", "/api/sessions/([0-9]+)/questions", req -> {
            User me = me(req);
            boolean known = false;
            for (JsonObject e : events) {
                for (JsonElement track : e.getAsJsonArray("tracks")) {
                    for (JsonElement session : track.getAsJsonObject().getAsJsonArray("sessions")) known |= session.getAsJsonObject().get("ID").getAsInt() == req.id(1);
                }
            }
            if (!known) throw new Fail(404, 10, "No such session");
            if (req.s("question").trim().isEmpty()) throw new Fail(400, 7, "Empty question");
            sessionQuestions.add(obj("session_id", req.id(1), "user_id", me.id, "question", req.s("question")));
            return new Answer(201, OK);
        });
        //</editor-fold>

        //<editor-fold desc="LinkedIn stand-in">
        route("POST", "/linkedin/oauth/v2/accessToken", req -> {
            String token = UUID.randomUUID().toString();
            linkedInTokens.add(token);
            return obj("access_token", token, "expires_in", 5184000);
        });
        route("POST", "/linkedin/v1/people/~/shares", req -> {
            // A token here stays good for as long as the process runs, because the expires_in sent
            // with it is never enforced. LinkedIn access tokens, by contrast, expire.
            if (req.token == null || !linkedInTokens.contains(req.token)) return new Answer(401, obj("message", "Invalid access token"));
            if (req.s("comment").isEmpty()) throw new Fail(400, 7, "Empty comment");
            linkedInShares.add(req.s("comment"));
            return new Answer(201, obj("updateKey", "UPDATE-" + linkedInShares.size()));
        });
        //</editor-fold>

    }
}
