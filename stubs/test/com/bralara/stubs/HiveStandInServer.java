/*
 * Serves every path on one loopback HttpServer context, where the synchronized handle method picks
 * a service by path and method and writes a JSON reply through send. Sign-in takes two POSTs:
 * v1/users/verify/EMAIL stores a six-digit code, and v1/users/verify/EMAIL/CODE spends it, makes
 * the user on first use and issues an access and refresh token pair. Any other v1 path needs a
 * live Bearer access token and goes on to rest, and /oauth2/token trades a refresh token for a
 * fresh pair. Users, devices, sessions, scan batches, triggers and the request log live in this
 * object's maps and lists, guarded by its lock, which the test accessors take too.
 */
package com.bralara.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in, in memory, for three outside services that can't be had here: the app's REST server
 * (PbHiveHttpManager / BralaraRestApi: verification codes, tokens, user, devices, scan data,
 * /alexa/verify), the IFTTT trigger endpoint (IftttAction, path /v1/log/triggers/...) and the
 * driving-distance web API (PbLocationUtils.getDrivingDirectionsETA, path
 * /maps/api/distancematrix/json). All are answered on this server's root. The verification code is
 * printed to stdout instead of mailed. Used by tests and the app's start command.
 */
public class HiveStandInServer {

    /**
     * Matched as a prefix; whatever follows it in the path is what iftttTriggers records.
     */
    public static final String IFTTT_PATH = "/v1/log/triggers/";
    public static final String DISTANCE_PATH = "/maps/api/distancematrix/json";
    /** Assumed driving speed for the distance API's duration. */
    static final double SPEED_METERS_PER_SECOND = 50000d / 3600d;
    /**
     * Sent to the client as expires_in and used for the server-side expiry: a token issued at time
     * T stops working at T + 3,600,000 ms.
     */
    private static final int ACCESS_TOKEN_LIFETIME_SECONDS = 3600;

    /**
     * One issued token pair; the same object sits in both mByAccess and mByRefresh, so either
     * token leads to the owner's email.
     */
    private static class Session {
        String email, accessToken, refreshToken;
        long accessExpiresAtMillis;
    }

    private final HttpServer mServer;
    private final Random mRandom = new Random();
    /**
     * Email to pending code; a new verify request for the same address replaces the old code, and
     * a successful verify removes it.
     */
    private final Map<String, String> mCodes = new HashMap<>();
    /**
     * Email to stored user; insertion order is kept, and ids come from mNextUserId.
     */
    private final Map<String, JsonObject> mUsers = new LinkedHashMap<>();
    /**
     * Upper-cased MAC to stored device; a device points to its owner only through its "user_id",
     * and insertion order is the order devicesOf lists them in.
     */
    private final Map<String, JsonObject> mDevices = new LinkedHashMap<>();
    private final Map<String, Session> mByAccess = new HashMap<>(), mByRefresh = new HashMap<>();
    private final List<JsonObject> mScanBatches = new ArrayList<>();
    private final List<String> mIftttTriggers = new ArrayList<>(), mRequests = new ArrayList<>();
    /**
     * Counters only grow, so an id is never given out twice, even after a device is unclaimed.
     */
    private int mNextUserId = 1, mNextDeviceId = 1;

    /** Binds to 127.0.0.1 on the given port (0: a free one); call {@link #start()}. */
    public HiveStandInServer(int port) throws IOException {
        // Loopback only; a backlog of 0 leaves the queue length to the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The single root context receives every path; a RuntimeException from handle becomes a
        // 500 with the usual error body, while an IOException goes back to the HttpServer.
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, error(e.toString()));
            }
        });
    }

    public HiveStandInServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        // A delay of 0 closes the server without waiting for exchanges still in progress.
        mServer.stop(0);
    }

    public int getPort() {
        // The port actually bound, which differs from the constructor's argument when that was 0.
        return mServer.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/": the base for the REST server, the IFTTT and the distance URLs. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    // ---- for tests ----

    /** The code last sent to this address and not yet used, or null. */
    public synchronized String codeFor(String email) {
        return mCodes.get(email);
    }

    /** The access token last issued to this address, or null. */
    public synchronized String accessTokenFor(String email) {
        for (Session s : mByAccess.values()) if (s.email.equals(email)) return s.accessToken;
        return null;
    }

    /** The server now answers 401 to this user's access token; the refresh token still works. */
    public synchronized void expireAccessToken(String email) {
        // An expiry of 0 is always at or before the current time, so handle's check answers 401,
        // while the refresh token entry stays as it was.
        for (Session s : mByAccess.values()) if (s.email.equals(email)) s.accessExpiresAtMillis = 0;
    }

    /** A copy of the user as the server keeps it (with "devices"), or null. */
    public synchronized JsonObject user(String email) {
        // Checked first because userJson goes through userFor, which would otherwise create the
        // user.
        return mUsers.containsKey(email) ? userJson(email) : null;
    }

    /** Gives the user (made if new) a device, as a claim would. */
    public synchronized void addDevice(String email, String mac, int modelNumber, String name) {
        // Upper-casing makes the key match the one the REST routes use; for a device already
        // stored, claim keeps its owner and only changes model number and name.
        claim(userFor(email), mac.toUpperCase(Locale.US), modelNumber, name);
    }

    /** A copy of the device with this MAC, or null. */
    public synchronized JsonObject device(String mac) {
        JsonObject d = mDevices.get(mac.toUpperCase(Locale.US));
        // A deep copy, so the caller can't change the server's device.
        return d == null ? null : d.deepCopy();
    }

    /** The bodies of POST v1/devices/data/batch, oldest first. */
    public synchronized List<JsonObject> scanBatches() {
        // A new list, but it holds the same stored body objects.
        return new ArrayList<>(mScanBatches);
    }

    /** IFTTT triggers as "model/deviceIdHex/trigger", oldest first. */
    public synchronized List<String> iftttTriggers() {
        return new ArrayList<>(mIftttTriggers);
    }

    /** Every request as "METHOD /path[?query]", oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    // ---- the services ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        // Logged before any other work, so rejected and failing requests appear too.
        mRequests.add(method + " " + path + (query != null ? "?" + query : ""));
        // The body is read in full for every request, before routing.
        String bodyText = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = new JsonObject();
        // Anything that is not a JSON object leaves body empty, so the later body.has checks
        // simply fail.
        try {
            JsonElement parsed = new JsonParser().parse(bodyText);
            if (parsed.isJsonObject()) body = parsed.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // no or non-JSON body
        }
        String[] p = path.replaceAll("^/+|/+$", "").split("/");

        // Checked in this order, ahead of the v1 catch-all; POST /v1/log/triggers/abc/def records
        // "abc/def".
        if (path.startsWith(IFTTT_PATH) && method.equals("POST")) {
            mIftttTriggers.add(path.substring(IFTTT_PATH.length()));
            send(ex, 200, message("triggered"));
        } else if (path.equals(DISTANCE_PATH)) {
            // Answered for any method.
            send(ex, 200, distance(ex.getRequestURI().getRawQuery()));
        } else if (path.equals("/alexa/verify") && method.equals("POST")) {
            send(ex, 200, message("verified"));
        } else if (path.equals("/oauth2/token") && method.equals("POST")) {
            // Never 401 here: the client would refresh again.
            Session old = body.has("refresh_token") ? mByRefresh.remove(body.get("refresh_token").getAsString()) : null;
            // The lookup removed the refresh token, so it works once; an unknown or reused one
            // gets 400.
            if (old == null) {
                send(ex, 400, error("Unknown refresh token"));
            } else {
                // The old access token goes too, so only the new pair is accepted afterwards.
                mByAccess.remove(old.accessToken);
                send(ex, 200, data("token", issueTokens(old.email)));
            }
        } else if (p.length == 4 && p[0].equals("v1") && p[1].equals("users") && p[2].equals("verify") && method.equals("POST")) {
            // nextInt gives 0 to 999999 and %06d pads it, so 4217 becomes "004217".
            String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
            mCodes.put(p[3], code);
            System.out.println("HiveStandInServer: verification code for " + p[3] + " is " + code);
            send(ex, 200, message("sent"));
        } else if (p.length == 5 && p[0].equals("v1") && p[1].equals("users") && p[2].equals("verify") && method.equals("POST")) {
            // With no pending code the map gives null and equals is false, so the answer is 400.
            if (!p[4].equals(mCodes.get(p[3]))) {
                send(ex, 400, error("Invalid verification code"));
                return;
            }
            // The code is spent on success, so it can't sign in twice.
            mCodes.remove(p[3]);
            JsonObject user = new JsonObject();
            // userFor makes the user here the first time an address verifies.
            user.add("id", userFor(p[3]).get("id"));
            user.addProperty("email", p[3]);
            user.add("devices", userJson(p[3]).get("devices"));
            // The reply is {"data":{"token":{...},"user":{"id","email","devices"}}}.
            JsonObject d = wrap("token", issueTokens(p[3]));
            d.add("user", user);
            send(ex, 200, wrap("data", d));
        } else if (p[0].equals("v1")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Session s = auth != null && auth.startsWith("Bearer ") ? mByAccess.get(auth.substring(7)) : null;
            // A missing header, an unknown token or an expiry at or before now all give 401.
            if (s == null || s.accessExpiresAtMillis <= System.currentTimeMillis()) {
                send(ex, 401, error("Unauthorized"));
                return;
            }
            rest(ex, method, p, body, userFor(s.email));
        } else {
            send(ex, 404, error("Not found: " + path));
        }
    }

    private void rest(HttpExchange ex, String method, String[] p, JsonObject body, JsonObject user) throws IOException {
        // Builds the switch key from the path parts: "v1/users" gives "GET users",
        // "v1/devices/AA:BB" gives "PUT devices MAC", and "v1/devices/data/batch" gives "POST
        // devices data/batch"; parts past the fourth are not looked at.
        String route = method + " " + p[1] + (p.length > 2 ? (p.length > 3 ? " " + p[2] + "/" + p[3] : " MAC") : "");
        // Only a three-part path names a MAC; upper-casing lets the MAC in any case find the
        // stored device.
        String mac = p.length == 3 ? p[2].toUpperCase(Locale.US) : null;
        JsonObject device = mac != null ? mDevices.get(mac) : null;
        // True only for a stored device whose user_id equals this user's id.
        boolean own = device != null && device.get("user_id").equals(user.get("id"));
        switch (route) {
            case "GET users":
                send(ex, 200, wrap("user", userJson(user.get("email").getAsString())));
                return;
            case "PUT users":
                for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                    // id and email can't be changed, and null values are skipped rather than
                    // removing a field; any other key is stored as sent.
                    if (!e.getKey().equals("id") && !e.getKey().equals("email") && !e.getValue().isJsonNull()) {
                        user.add(e.getKey(), e.getValue());
                    }
                }
                user.addProperty("updated_at", now());
                send(ex, 200, message("updated"));
                return;
            case "GET devices":
                send(ex, 200, data("devices", devicesOf(user)));
                return;
            case "POST devices data/batch":
                mScanBatches.add(body);
                send(ex, 200, message("stored"));
                return;
            case "POST devices MAC":
                // A free MAC or one the caller already owns gets claimed; re-claiming one's own
                // device only updates model number and name.
                if (device != null && !own) {
                    send(ex, 409, error("Device is already claimed by another user"));
                    return;
                }
                // Missing fields default to model 0 and an empty name.
                int model = body.has("model_number") ? body.get("model_number").getAsInt() : 0;
                String name = body.has("device_name") ? body.get("device_name").getAsString() : "";
                send(ex, 200, data("device", claim(user, mac, model, name).deepCopy()));
                return;
            case "PUT devices MAC":
                // Unknown or foreign devices break out to the 404 below.
                if (!own) break;
                // Only values that are JSON objects are merged, field by field, so
                // {"device":{"device_name":"X"}} renames the device, while top-level primitives
                // are ignored whatever their key.
                for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                    if (e.getValue().isJsonObject()) {
                        for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonObject().entrySet()) {
                            if (!f.getValue().isJsonNull()) device.add(f.getKey(), f.getValue());
                        }
                    }
                }
                send(ex, 200, message("updated"));
                return;
            case "DELETE devices MAC":
                if (!own) break;
                // The device is dropped entirely; a later claim of the same MAC makes a new record
                // with a new id.
                mDevices.remove(mac);
                send(ex, 200, message("unclaimed"));
                return;
        }
        send(ex, 404, error("Not found"));
    }

    /**
     * Returns the stored object itself, creating it on first use, so changes to the result change
     * the server's user.
     */
    private JsonObject userFor(String email) {
        JsonObject user = mUsers.get(email);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("id", mNextUserId++);
            user.addProperty("email", email);
            user.addProperty("join_date", now());
            user.addProperty("updated_at", now());
            mUsers.put(email, user);
        }
        return user;
    }

    private JsonObject userJson(String email) {
        // Works on a copy, so "devices" (MAC strings, not device objects as in GET devices) and
        // cached_at never reach the stored user.
        JsonObject user = userFor(email).deepCopy();
        JsonArray macs = new JsonArray();
        for (JsonElement d : devicesOf(user)) macs.add(d.getAsJsonObject().get("mac_address"));
        user.add("devices", macs);
        user.addProperty("cached_at", now());
        return user;
    }

    private JsonArray devicesOf(JsonObject user) {
        JsonArray result = new JsonArray();
        // Devices come back as copies, in the order they were first stored.
        for (JsonObject d : mDevices.values()) if (d.get("user_id").equals(user.get("id"))) result.add(d.deepCopy());
        return result;
    }

    private JsonObject claim(JsonObject user, String mac, int modelNumber, String name) {
        // An existing device keeps its id, owner, tag, lost flag and claim time.
        JsonObject d = mDevices.get(mac);
        if (d == null) {
            d = new JsonObject();
            d.addProperty("id", mNextDeviceId++);
            d.add("user_id", user.get("id"));
            d.addProperty("mac_address", mac);
            d.addProperty("device_tag", "");
            d.addProperty("is_lost", 0);
            d.addProperty("claimed_at", now());
            mDevices.put(mac, d);
        }
        d.addProperty("model_number", modelNumber);
        d.addProperty("device_name", name);
        return d;
    }

    private JsonObject issueTokens(String email) {
        Session s = new Session();
        s.email = email;
        s.accessToken = UUID.randomUUID().toString();
        s.refreshToken = UUID.randomUUID().toString();
        // 3600 * 1000L is computed as a long, giving an expiry 3,600,000 ms after now.
        s.accessExpiresAtMillis = System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_SECONDS * 1000L;
        mByAccess.put(s.accessToken, s);
        mByRefresh.put(s.refreshToken, s);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", s.accessToken);
        token.addProperty("expires_in", ACCESS_TOKEN_LIFETIME_SECONDS);
        token.addProperty("refresh_token", s.refreshToken);
        return token;
    }

    /** Great-circle distance, and its duration at {@link #SPEED_METERS_PER_SECOND}, in the distance-matrix shape. */
    private static JsonObject distance(String rawQuery) throws IOException {
        // Pairs without '=' or with an empty key are skipped, and values are URL-decoded.
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        // Each is read as "latitude,longitude" in degrees.
        String from = q.getOrDefault("origins", ""), to = q.getOrDefault("destinations", "");
        JsonObject element = new JsonObject();
        // A missing comma or a non-number lands in the catch, which marks the element NOT_FOUND
        // while the top-level status stays OK.
        try {
            String[] a = from.split(","), b = to.split(",");
            double lat1 = Math.toRadians(Double.parseDouble(a[0].trim())), lat2 = Math.toRadians(Double.parseDouble(b[0].trim()));
            double dLng = Math.toRadians(Double.parseDouble(b[1].trim()) - Double.parseDouble(a[1].trim()));
            // Haversine formula with an Earth radius of 6,371,000 m; the min keeps asin's argument
            // at most 1 despite rounding. From "0,0" to "0,1", h is about 7.615e-5, giving 111,195
            // m.
            double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
            int meters = (int) Math.round(2 * 6371000d * Math.asin(Math.min(1d, Math.sqrt(h))));
            // At 50 km/h, 111,195 m takes 8006 s, which rounds to 133 minutes; minutes never go
            // below 1, so the same point twice gives 0 s but "1 min".
            int seconds = (int) Math.round(meters / SPEED_METERS_PER_SECOND), minutes = Math.max(1, Math.round(seconds / 60f));
            JsonObject dist = new JsonObject(), dur = new JsonObject();
            // 111,195 m reads "111.2 km", or "69.1 mi" with units=imperial.
            dist.addProperty("text", "imperial".equals(q.get("units"))
                    ? String.format(Locale.US, "%.1f mi", meters / 1609.344) : String.format(Locale.US, "%.1f km", meters / 1000d));
            dist.addProperty("value", meters);
            // 133 minutes reads "2 hours 13 mins"; 60 to 119 minutes use "1 hour ", and under 60
            // only the minutes show.
            dur.addProperty("text", (minutes >= 60 ? minutes / 60 + (minutes >= 120 ? " hours " : " hour ") : "")
                    + minutes % 60 + (minutes % 60 == 1 ? " min" : " mins"));
            dur.addProperty("value", seconds);
            element.add("distance", dist);
            element.add("duration", dur);
            element.addProperty("status", "OK");
        } catch (RuntimeException e) {
            element.addProperty("status", "NOT_FOUND");
        }
        // The envelope echoes the raw origin and destination strings as addresses, around a single
        // row and element.
        JsonObject answer = new JsonObject(), row = new JsonObject();
        JsonArray origins = new JsonArray(), destinations = new JsonArray(), rows = new JsonArray(), elements = new JsonArray();
        origins.add(from);
        destinations.add(to);
        elements.add(element);
        row.add("elements", elements);
        rows.add(row);
        answer.add("origin_addresses", origins);
        answer.add("destination_addresses", destinations);
        answer.add("rows", rows);
        answer.addProperty("status", "OK");
        return answer;
    }

    // ---- JSON and HTTP helpers ----

    private static String now() {
        // A new formatter on each call, set to GMT, giving text in the form yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    /** {"data":{key:value}} */
    private static JsonObject data(String key, JsonElement value) {
        return wrap("data", wrap(key, value));
    }

    /** {"data":{"message":text}} */
    private static JsonObject message(String text) {
        JsonObject d = new JsonObject();
        d.addProperty("message", text);
        return wrap("data", d);
    }

    /** {"error":[{"message":text}]}: the error body the client parses. */
    private static JsonObject error(String text) {
        JsonArray errors = new JsonArray();
        // The error entry is the same {"message":text} object that message builds.
        errors.add(message(text).get("data"));
        return wrap("error", errors);
    }

    private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The exact byte length is declared before writing; closing the body stream ends the
        // exchange.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
