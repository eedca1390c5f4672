package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cloud backend: an HTTP server on 127.0.0.1 that answers the routes
 * core/ServerManager calls, from the data it is given, and keeps what the POSTs change.
 * The URL returned by start() is the host for BackendChannel (tabascoHostAddress).
 * <p>
 * Data format (JSON):
 * <pre>
 * {"accounts": {"&lt;email&gt;": {"password": "...", "state": "locked" | "error" (optional),
 *     "hubs": {"&lt;hubId&gt;": {
 *         "name": "...", "fw": "...", "online": false (optional, default true),
 *         "activityStatus": 0, "currentActivities": ["&lt;activityId&gt;"], "currentAvActivity": "...",
 *         "activities": {"&lt;activityId&gt;": {"name", "image", "type", "isAV", "rules": {"start", "end"}}},
 *         "endpoints": {"&lt;category&gt;": {"&lt;id&gt;": {"name", "type", "caps", "endpoints": [member ids]}},
 *                       "groups": {...}, "scenes": {"&lt;sceneId&gt;": {"name", "image", "endpointType",
 *                                                  "apply": {"&lt;id&gt;": partial state} (optional)}}},
 *         "states": {"&lt;id&gt;": {"status": 0, "on": true, ...}}}}}}}
 * </pre>
 * "activities" and "endpoints" are served as they are (route shapes of the app), "states" entries
 * as the per-id answer of the endpoint state route. An activity, device or scene with a "fail"
 * object answers that object (HTTP 200) to start/end or set state instead of changing anything,
 * e.g. {"code": 401.3, "msg": "..."} or {"code": 583, "msg": "..."}. "state" locked answers the
 * token route with invalid_grant, "error" with internal_server_error. An offline hub is listed
 * without "response" and answers its other routes with HTTP 504. An unknown token gets HTTP 401.
 * A group without its own state answers the state of its first member that is on, else of its
 * first member. Scene start/end store {"on"} under the scene id; start merges "apply" into the
 * states. Posted states are merged key by key, so a colour lamp's state should hold both "xy" and
 * "hueSat" in "color": the app reads the one its caps choose, whatever mode was posted.
 */
public class BackendServer {

    private final JsonObject data;
    private final Map<String, String> tokens = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer(String dataJson) {
        data = JsonParser.parseString(dataJson).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(new BackendServer(json).start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
    }

    /**
     * Binds 127.0.0.1 (port 0 picks a free one) and returns the base URL, without a trailing slash.
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The live data, changed in place by the POSTs.
     */
    public synchronized JsonObject data() {
        return data;
    }

    private static class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("GET".equals(method) && path.matches(".*/endpoint/[^/]+/state")) {
            // The app queues these before it commits the endpoints it just parsed; a late answer
            // keeps a lamp colour from being read against an endpoint that is not stored yet.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Reply reply;
        byte[] out;
        synchronized (this) {
            reply = answer(method, path, exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Authorization"), body);
            out = reply.body == null ? new byte[0] : reply.body.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply answer(String method, String path, String query, String auth, String body) {
        if ("POST".equals(method) && "/oauth2/token".equals(path)) {
            return token(query, body);
        }
        if (!path.startsWith("/cloudapi/")) {
            return new Reply(404, null);
        }
        String email = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (email == null) {
            return new Reply(401, null);
        }
        JsonObject hubs = data.getAsJsonObject("accounts").getAsJsonObject(email).getAsJsonObject("hubs");
        if ("/cloudapi/discover".equals(path)) {
            return discover(email, hubs);
        }
        String[] p = path.substring("/cloudapi/".length()).split("/");
        // Without a hub id (/cloudapi/state, /cloudapi/endpoint/all) the account's first hub answers.
        boolean withHub = p.length > 2 && "hub".equals(p[0]);
        String hubId = withHub ? p[1] : hubs.keySet().stream().findFirst().orElse(null);
        JsonObject hub = hubId == null ? null : hubs.getAsJsonObject(hubId);
        if (hub == null) {
            return new Reply(404, null);
        }
        if (!online(hub)) {
            return new Reply(504, null);
        }
        String[] r = Arrays.copyOfRange(p, withHub ? 2 : 0, p.length);
        String route = r.length == 3 ? r[0] + "/*/" + r[2] : String.join("/", r);
        String id = r.length == 3 ? r[1] : null;
        switch (method + " " + route) {
            case "GET state":
                return hubState(hub);
            case "GET activity/all":
                JsonObject activities = new JsonObject();
                activities.add("activities", obj(hub, "activities"));
                return ok(activities);
            case "POST activity/*/start":
            case "POST activity/*/end":
                return ruleActivity(hub, id, "start".equals(r[2]));
            case "GET endpoint/all":
                return ok(obj(hub, "endpoints"));
            case "GET endpoint/*/state":
                return endpointState(hub, id);
            case "POST endpoint/state":
                return setState(hub, JsonParser.parseString(body).getAsJsonObject());
            case "POST scene/*/start":
            case "POST scene/*/end":
                return scene(hub, id, "start".equals(r[2]));
            default:
                return new Reply(404, null);
        }
    }

    /**
     * The password is read from the form body, the other parameters from the query. Login errors
     * go in the body, which is all the app reads.
     */
    private Reply token(String query, String body) {
        Map<String, String> params = form(query);
        String email = params.get("username");
        JsonObject account = data.getAsJsonObject("accounts").getAsJsonObject(email);
        JsonObject res = new JsonObject();
        if (account == null || !str(account, "password").equals(form(body).get("password"))) {
            res.addProperty("error", "invalid_credentials");
            return new Reply(401, res);
        } else if ("locked".equals(str(account, "state"))) {
            res.addProperty("error", "invalid_grant");
            return new Reply(400, res);
        } else if ("error".equals(str(account, "state"))) {
            res.addProperty("error", "internal_server_error");
            return new Reply(500, res);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        res.addProperty("access_token", token);
        return new Reply(200, res);
    }

    /**
     * No top-level "code": the app treats any code as an error here.
     */
    private Reply discover(String email, JsonObject hubs) {
        JsonObject list = new JsonObject();
        for (Map.Entry<String, JsonElement> e : hubs.entrySet()) {
            JsonObject hub = e.getValue().getAsJsonObject();
            JsonObject entry = new JsonObject();
            if (online(hub)) {
                JsonObject hubData = new JsonObject();
                hubData.addProperty("name", str(hub, "name"));
                hubData.addProperty("user", email);
                hubData.addProperty("fw", str(hub, "fw"));
                JsonObject response = result(200, "OK");
                response.add("data", hubData);
                entry.add("response", response);
            } else {
                entry.addProperty("name", str(hub, "name"));
                entry.addProperty("status", "offline");
            }
            list.add(e.getKey(), entry);
        }
        JsonObject res = new JsonObject();
        res.add("hubs", list);
        return new Reply(200, res);
    }

    private Reply hubState(JsonObject hub) {
        JsonObject state = new JsonObject();
        state.addProperty("currentAvActivity", str(hub, "currentAvActivity"));
        state.add("currentActivities", running(hub));
        state.addProperty("activityStatus", hub.has("activityStatus") ? hub.get("activityStatus").getAsInt() : 0);
        return ok(state);
    }

    /**
     * Starting an AV activity ends the other running AV activities.
     */
    private Reply ruleActivity(JsonObject hub, String id, boolean start) {
        JsonObject activities = obj(hub, "activities");
        JsonObject activity = activities.getAsJsonObject(id);
        if (activity == null) {
            return new Reply(404, null);
        }
        if (activity.has("fail")) {
            return new Reply(200, activity.getAsJsonObject("fail"));
        }
        JsonArray running = running(hub);
        JsonPrimitive activityId = new JsonPrimitive(id);
        if (start) {
            if (isTrue(activity, "isAV")) {
                for (JsonElement other : running.deepCopy()) {
                    if (isTrue(activities.getAsJsonObject(other.getAsString()), "isAV")) {
                        running.remove(other);
                    }
                }
                hub.addProperty("currentAvActivity", id);
            }
            if (!running.contains(activityId)) {
                running.add(activityId);
            }
        } else {
            running.remove(activityId);
            if (id.equals(str(hub, "currentAvActivity"))) {
                hub.remove("currentAvActivity");
            }
        }
        return ok(null);
    }

    private Reply endpointState(JsonObject hub, String id) {
        JsonObject states = obj(hub, "states");
        JsonObject state = states.getAsJsonObject(id);
        JsonObject device = device(hub, id);
        if (state == null && device != null && device.has("endpoints")) {
            for (JsonElement member : device.getAsJsonArray("endpoints")) {
                JsonObject ms = states.getAsJsonObject(member.getAsString());
                if (ms != null && (state == null || !isTrue(state, "on") && isTrue(ms, "on"))) {
                    state = ms;
                }
            }
        }
        if (state == null) {
            return new Reply(404, null);
        }
        JsonObject res = new JsonObject();
        res.add(id, state.deepCopy());
        return ok(res);
    }

    /**
     * The body maps each device id to the same partial state; each is merged into the stored one.
     */
    private Reply setState(JsonObject hub, JsonObject request) {
        for (String id : request.keySet()) {
            JsonObject device = device(hub, id);
            if (device != null && device.has("fail")) {
                return new Reply(200, device.getAsJsonObject("fail"));
            }
        }
        for (Map.Entry<String, JsonElement> e : request.entrySet()) {
            merge(stateOf(hub, e.getKey()), e.getValue().getAsJsonObject());
        }
        return ok(null);
    }

    private Reply scene(JsonObject hub, String id, boolean start) {
        JsonObject scene = obj(obj(hub, "endpoints"), "scenes").getAsJsonObject(id);
        if (scene == null) {
            return new Reply(404, null);
        }
        if (scene.has("fail")) {
            return new Reply(200, scene.getAsJsonObject("fail"));
        }
        stateOf(hub, id).addProperty("on", start);
        if (start && scene.has("apply")) {
            for (Map.Entry<String, JsonElement> e : scene.getAsJsonObject("apply").entrySet()) {
                merge(stateOf(hub, e.getKey()), e.getValue().getAsJsonObject());
            }
        }
        return ok(null);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : (encoded == null ? "" : encoded).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static JsonObject device(JsonObject hub, String id) {
        for (Map.Entry<String, JsonElement> category : obj(hub, "endpoints").entrySet()) {
            JsonObject device = category.getValue().getAsJsonObject().getAsJsonObject(id);
            if (device != null) {
                return device;
            }
        }
        return null;
    }

    private static JsonObject stateOf(JsonObject hub, String id) {
        JsonObject states = obj(hub, "states");
        if (!states.has(id)) {
            JsonObject state = new JsonObject();
            state.addProperty("status", 0);
            states.add(id, state);
        }
        return states.getAsJsonObject(id);
    }

    /**
     * Objects are merged key by key, so a lamp keeps its "xy" when "hueSat" is posted.
     */
    private static void merge(JsonObject target, JsonObject source) {
        for (Map.Entry<String, JsonElement> e : source.entrySet()) {
            JsonElement old = target.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                target.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    private static JsonArray running(JsonObject hub) {
        if (!hub.has("currentActivities")) {
            hub.add("currentActivities", new JsonArray());
        }
        return hub.getAsJsonArray("currentActivities");
    }

    private static JsonObject obj(JsonObject parent, String key) {
        if (!parent.has(key)) {
            parent.add(key, new JsonObject());
        }
        return parent.getAsJsonObject(key);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static boolean isTrue(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).getAsBoolean();
    }

    private static boolean online(JsonObject hub) {
        return !hub.has("online") || hub.get("online").getAsBoolean();
    }

    private static JsonObject result(int code, String msg) {
        JsonObject res = new JsonObject();
        res.addProperty("code", code);
        res.addProperty("msg", msg);
        return res;
    }

    private static Reply ok(JsonObject data) {
        JsonObject res = result(200, "OK");
        if (data != null) {
            res.add("data", data);
        }
        return new Reply(200, res);
    }
}
