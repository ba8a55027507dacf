/*
 * Stand-in for the SDK's API and webhook servers: https://api.dalnorex.co/v2/... (initSDK,
 * authenticateSDKUser, normalize), https://api.healthhooks.example/v2/hooks/... (Health Connect push)
 * and https://api.cgm-cloud.example/v2/... (FreeStyle Libre push, calibrate, calibrate_one, serial, log).
 * One local HTTP server on 127.0.0.1 (ephemeral port); the client's system property sdk.api.origin
 * set to origin() sends every URL here, so only paths are seen. Each answer is one JSON line;
 * every request is recorded for tests to read back.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SdkServer {
    /** One received request. query is URL-decoded; devId/token are the headers (null when absent). */
    public record Received(String method, String path, Map<String, String> query,
                           String devId, String token, String body) {}

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Set<String> devIds = ConcurrentHashMap.newKeySet();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** "identifier|resource(lowercase)" -> userId, in insertion order. */
    private final Map<String, String> users = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, List<String>> permissions = new ConcurrentHashMap<>();
    private final Map<String, String> sensorStarts = new ConcurrentHashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private volatile int userLimit = Integer.MAX_VALUE;
    private volatile int[] timers = {15, 15, 15, 15, 15};
    private volatile String scopes = "ACTIVITY,BODY,DAILY,SLEEP,NUTRITION";
    private volatile String calibrationResponse;
    private HttpServer server;
    private ExecutorService executor;

    public synchronized SdkServer start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start stand-in server", e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sdk-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    // ---- settings ----
    public SdkServer addDevId(String devId) { devIds.add(devId); return this; }
    public String issueToken(String devId) {
        String t = "tok-" + UUID.randomUUID();
        tokens.add(t);
        return t;
    }
    public SdkServer addToken(String token) { tokens.add(token); return this; }
    public SdkServer setUserLimit(int limit) { userLimit = limit; return this; }
    public SdkServer timers(int activity, int daily, int body, int sleep, int nutrition) {
        timers = new int[] {activity, daily, body, sleep, nutrition};
        return this;
    }
    public SdkServer scopes(String scopes) { this.scopes = scopes; return this; }
    /** Pre-stores a connected user (resource as the client sends it, e.g. "health_connect"). */
    public SdkServer addUser(String identifier, String resource, String userId) {
        users.put(key(identifier, resource), userId);
        return this;
    }
    public String userId(String identifier, String resource) { return users.get(key(identifier, resource)); }
    public List<String> permissions(String identifier, String resource) { return permissions.get(key(identifier, resource)); }
    public SdkServer setSensorStart(String serial, String isoInstant) {
        if (isoInstant == null) sensorStarts.remove(serial); else sensorStarts.put(serial, isoInstant);
        return this;
    }
    /** JSON line answered to a calibrate/calibrate_one body that is valid JSON (null: {"status":"success"}). */
    public SdkServer setCalibrationResponse(String jsonLine) { calibrationResponse = jsonLine; return this; }

    // ---- recorded requests ----
    public List<Received> received() { synchronized (received) { return new ArrayList<>(received); } }
    public List<Received> all(String pathPrefix) {
        List<Received> out = new ArrayList<>();
        for (Received r : received()) if (r.path().startsWith(pathPrefix)) out.add(r);
        return out;
    }
    public Received last(String pathPrefix) {
        List<Received> l = all(pathPrefix);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }
    public void clearReceived() { received.clear(); }

    private static String key(String identifier, String resource) {
        return identifier + "|" + (resource == null ? "" : resource.toLowerCase());
    }

    // ---- serving ----
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String devId = ex.getRequestHeaders().getFirst("dev-id");
            String token = ex.getRequestHeaders().getFirst("token");
            received.add(new Received(ex.getRequestMethod(), path, q, devId, token, body));
            route(ex, path, q, devId, token, body);
        } catch (RuntimeException e) {
            send(ex, 500, obj("message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q, String devId, String token,
                       String body) throws IOException {
        if (path.equals("/v2/auth/initSDK")) {
            if (devId == null || !devIds.contains(devId)) {
                send(ex, 403, obj("status", "error", "message", "Invalid dev-id was provided"));
                return;
            }
            String id = q.get("resource_user_identifier");
            JsonArray res = new JsonArray();
            synchronized (users) {
                for (Map.Entry<String, String> e : users.entrySet()) {
                    int bar = e.getKey().lastIndexOf('|');
                    if (id == null || !e.getKey().substring(0, bar).startsWith(id)) continue;
                    JsonObject r = new JsonObject();
                    r.addProperty("userId", e.getValue());
                    r.addProperty("resource", e.getKey().substring(bar + 1).toUpperCase());
                    res.add(r);
                }
            }
            JsonObject o = obj("status", "success");
            o.add("timers", gson.toJsonTree(timers));
            o.addProperty("scopes", scopes);
            o.add("resources", res);
            send(ex, 200, o);
        } else if (path.equals("/v2/auth/authenticateSDKUser")) {
            if (devId == null || !devIds.contains(devId)) { send(ex, 403, obj("message", "Invalid dev-id was provided")); return; }
            if (token == null || !tokens.contains(token)) { send(ex, 403, obj("message", "Invalid authentication token passed")); return; }
            String k = key(q.get("resource_user_identifier"), q.get("resource"));
            String userId;
            boolean created;
            synchronized (users) {
                userId = users.get(k);
                created = userId == null;
                if (created) {
                    if (users.size() >= userLimit) { send(ex, 400, obj("message", "Current user limit has been reached")); return; }
                    userId = UUID.randomUUID().toString();
                    users.put(k, userId);
                }
            }
            JsonElement b = parse(body);
            if (b != null && b.isJsonObject() && b.getAsJsonObject().get("permissions") instanceof JsonArray a) {
                List<String> p = new ArrayList<>();
                for (JsonElement e : a) p.add(e.isJsonNull() ? null : e.getAsString());
                permissions.put(k, p);
            }
            // 201 Created for a new user, 200 for a known one
            send(ex, created ? 201 : 200, obj("userId", userId));
        } else if (path.startsWith("/v2/normalize/")) {
            String[] parts = path.substring("/v2/normalize/".length()).split("/");
            JsonElement b = parse(body);
            if (parts.length < 2 || b == null) { send(ex, 400, obj("message", "Invalid payload")); return; }
            JsonArray data;
            if (b.isJsonArray()) data = b.getAsJsonArray();
            else { data = new JsonArray(); data.add(b); }
            JsonObject o = obj("type", parts[0]);
            o.add("user", obj("user_id", q.get("resource_user_id"), "resource", parts[1]));
            o.add("data", data);
            send(ex, 200, o);
        } else if (path.equals("/v2/calibrate") || path.equals("/v2/calibrate_one")) {
            if (parse(body) == null) send(ex, 400, obj("status", "error", "message", "Could not decrypt request"));
            else send(ex, 200, calibrationResponse != null ? JsonParser.parseString(calibrationResponse) : obj("status", "success"));
        } else if (path.equals("/v2/serial")) {
            String serial = q.get("serial");
            send(ex, 200, obj("serial", serial, "startTime", serial == null ? null : sensorStarts.get(serial)));
        } else {
            // the two pushes (/v2/hooks/healthconnect/{type}/push, /v2/hooks/freestylelibre/push), logs, ...
            send(ex, 200, obj("status", "success"));
        }
    }

    private static JsonElement parse(String body) {
        if (body == null || body.isBlank()) return null;
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonArray() || e.isJsonObject() ? e : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A JSON object of string members given as name, value, name, value, ... */
    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return Collections.unmodifiableMap(m);
    }

    private void send(HttpExchange ex, int code, JsonElement json) throws IOException {
        byte[] bytes = (gson.toJson(json) + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
