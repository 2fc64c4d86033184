/*
 * Stand-in for the analytics API server that the io.selvedex SDK talks to (the real one cannot be
 * had here). A small HTTP server on a free localhost port, serving the ApiEndpoints paths: the app
 * config and in-app messages it is given, events it keeps, user delete/restart/initialize, GDPR
 * erasure, action history from the histories it holds, deferred deeplinks it is given; and a UDP
 * listener for the ping. Bodies that CipherUtils.encrypt made (Base64 of UTF-8) are read back.
 */
package io.selvedex.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsApiServer {
    /** One request as received: method, path, decoded body ({} when none, null when unreadable), Authorization. */
    public static final class Request {
        public final String method, path, authorization;
        public final JSONObject body;

        Request(String method, String path, JSONObject body, String authorization) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.authorization = authorization;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private final Set<String> apps = ConcurrentHashMap.newKeySet();
    private final Map<String, String> appConfigs = new ConcurrentHashMap<>();
    private final Map<String, String> inAppMessages = new ConcurrentHashMap<>();
    private final Map<String, Object> deeplinks = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** Histories by app key + "/" + owner (an adid or a user id). */
    private final Map<String, List<JSONObject>> histories = new ConcurrentHashMap<>();
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<String> pings = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final DatagramSocket udp;

    public AnalyticsApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread listener = new Thread(() -> {
            byte[] buffer = new byte[65535];
            while (!udp.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    udp.receive(packet);
                    pings.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                } catch (IOException closed) {
                    // stop() closed the socket
                }
            }
        }, "analytics-udp");
        listener.setDaemon(true);
        listener.start();
    }

    /** The base URL to give ApiEndpoints through the "selvedex.api.url" property. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    /** The ping target as the SDK reads it (UdpSender): 4 zero-padded octets, then a 5-digit port. */
    public String pingAddress() {
        return String.format(Locale.US, "127000000001%05d", udpPort());
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    public void addApp(String appKey) {
        apps.add(appKey);
    }

    public void setAppConfig(String appKey, String json) {
        appConfigs.put(appKey, json);
    }

    public void setInAppMessages(String appKey, String json) {
        inAppMessages.put(appKey, json);
    }

    /** An image (e.g. PNG bytes) served to GET url() + "/images/" + name, for in-app message images. */
    public void setImage(String name, byte[] bytes) {
        images.put(name, bytes);
    }

    /** The deferred deeplink for a device (adid): a String or a JSONObject. */
    public void setDeferredDeeplink(String deviceId, Object deeplink) {
        deeplinks.put(deviceId, deeplink);
    }

    /** Holds a history (id, type, contents, timestamp, ...) of an app for an adid or a user id. */
    public void addHistory(String appKey, String owner, JSONObject history) {
        histories.computeIfAbsent(appKey + "/" + owner, k -> new CopyOnWriteArrayList<>()).add(history);
    }

    /** The histories held for an app and an adid or user id. */
    public List<JSONObject> histories(String appKey, String owner) {
        return new ArrayList<>(histories.getOrDefault(appKey + "/" + owner, List.of()));
    }

    /** Every event received, in arrival order, each with its batch's block under "common". */
    public List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public List<JSONObject> events(String eventName) {
        return events.stream().filter(e -> eventName.equals(e.optString("event_name"))).collect(Collectors.toList());
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The decoded bodies of the requests whose path starts with the prefix, e.g. "/users/". */
    public List<JSONObject> bodies(String pathPrefix) {
        return requests.stream().filter(r -> r.path.startsWith(pathPrefix)).map(r -> r.body).collect(Collectors.toList());
    }

    public List<String> pings() {
        return new ArrayList<>(pings);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (JSONException | RuntimeException e) {
            respond(exchange, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        if (method.equals("GET") && path.startsWith("/images/")) {
            byte[] image = images.get(path.substring("/images/".length()));
            exchange.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image == null ? new byte[0] : image);
            }
            return;
        }
        String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // As HttpRequest sends them: plain JSON for these three, Base64 of UTF-8 for the others.
        boolean plain = path.contains("opengdpr_requests") || path.contains("inappmessage")
                || path.toLowerCase(Locale.ENGLISH).contains("actionhistory");
        JSONObject body = null;
        try {
            body = new JSONObject(raw.isEmpty() ? "{}" : plain ? raw
                    : new String(Base64.getDecoder().decode(raw), StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException unreadable) {
            // logged with a null body, then refused
        }
        requests.add(new Request(method, path, body, exchange.getRequestHeaders().getFirst("Authorization")));
        if (body == null) {
            respond(exchange, 400, "{\"error\":\"unreadable body\"}");
            return;
        }
        String[] p = path.substring(1).split("/");
        // The app key: in the path (/x/{appKey}; /actionhistory/{adid|userid}/{id}/{appKey}/...) or in the body.
        String appKey = p[0].equals("actionhistory") ? (p.length >= 4 ? p[3] : findAppKey(body))
                : p.length > 1 ? p[1] : findAppKey(body);
        if (appKey == null || !apps.contains(appKey)) {
            respond(exchange, 400, "{\"error\":\"unknown app key\"}");
            return;
        }
        String route = method + " /" + p[0] + (p.length == 2 && p[0].equals("actionhistory") ? "/" + p[1] : "");
        switch (route) {
            case "GET /config":
                respond(exchange, 200, appConfigs.getOrDefault(appKey, "{}"));
                break;
            case "POST /events":
                JSONObject common = body.optJSONObject("common");
                JSONArray evts = body.optJSONArray("evts");
                for (int i = 0; evts != null && i < evts.length(); i++) {
                    events.add(new JSONObject(evts.optJSONObject(i).toString()).put("common", common));
                }
                respond(exchange, 200, "{}");
                break;
            case "POST /users":
                String adid = at(body, "identity", "adid"), userId = at(body, "user_id");
                if (!"delete".equals(body.optString("type"))) {
                    respond(exchange, 200, "{}");
                    break;
                }
                boolean held = events.removeIf(e -> appKey.equals(at(e, "common", "appkey"))
                        && adid != null && adid.equals(at(e, "common", "identity", "adid")));
                held |= removeHistories(appKey, adid) | removeHistories(appKey, userId);
                respond(exchange, held ? 200 : 404, held ? "{}" : "{\"error\":\"nothing held for this user\"}");
                break;
            case "POST /opengdpr_requests":
                respond(exchange, 201, new JSONObject().put("subject_request_id", body.opt("subject_request_id")).toString());
                break;
            case "POST /inappmessage":
                respond(exchange, 200, inAppMessages.getOrDefault(appKey, "{}"));
                break;
            case "POST /actionhistory/query":
                JSONArray found = query(appKey, body);
                // A query that finds nothing is answered with no "histories" array at all.
                respond(exchange, 200, found.length() == 0 ? "{}" : new JSONObject().put("histories", found).toString());
                break;
            case "DELETE /actionhistory":
                List<JSONObject> owned = histories.getOrDefault(appKey + "/" + p[2], new ArrayList<>());
                if (p.length >= 6) {
                    owned.removeIf(h -> h.optString("id").equals(p[4]) && String.valueOf(h.optLong("timestamp")).equals(p[5]));
                } else {
                    removeHistories(appKey, p[2]);
                }
                respond(exchange, 200, "{}");
                break;
            case "POST /deferred-deeplink":
                Object deeplink = deeplinks.getOrDefault(String.valueOf(at(body, "device_id")), JSONObject.NULL);
                respond(exchange, 200, new JSONObject().put("deeplink", deeplink).toString());
                break;
            default:
                respond(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private boolean removeHistories(String appKey, String owner) {
        List<JSONObject> removed = owner == null ? null : histories.remove(appKey + "/" + owner);
        return removed != null && !removed.isEmpty();
    }

    /** The held histories that the condition asks for: owner, action types, time range, order, paging. */
    private JSONArray query(String appKey, JSONObject body) throws JSONException {
        JSONObject condition = body.has("condition") ? body.getJSONObject("condition") : new JSONObject();
        String owner = at(condition, "user_id") != null ? at(condition, "user_id") : at(body, "common", "identity", "adid");
        List<String> types = new ArrayList<>();
        JSONArray typeArray = condition.optJSONArray("action_type");
        for (int i = 0; typeArray != null && i < typeArray.length(); i++) {
            types.add(typeArray.optString(i));
        }
        long from = condition.optLong("from_timestamp"), to = condition.optLong("to_timestamp");
        Comparator<JSONObject> byTime = Comparator.comparingLong(h -> h.optLong("timestamp"));
        int limit = condition.optInt("limit");
        return new JSONArray(histories.getOrDefault(appKey + "/" + owner, List.of()).stream()
                .filter(h -> types.isEmpty() || types.contains(h.optString("type")))
                .filter(h -> (from <= 0 || h.optLong("timestamp") >= from) && (to <= 0 || h.optLong("timestamp") <= to))
                .sorted(condition.optBoolean("ascending") ? byTime : byTime.reversed())
                .skip(Math.max(0, condition.optInt("skip")))
                .limit(limit > 0 ? limit : Long.MAX_VALUE)
                .collect(Collectors.toList()));
    }

    /** The first string "appkey" found in the body, at any depth of objects (common, extensions). */
    private static String findAppKey(JSONObject json) {
        if (json.opt("appkey") instanceof String) {
            return json.optString("appkey");
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            Object value = json.opt(keys.next());
            String found = value instanceof JSONObject ? findAppKey((JSONObject) value) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The string at a path of keys; null when a step is missing or null. */
    private static String at(JSONObject json, String... keys) {
        for (int i = 0; json != null && i < keys.length - 1; i++) {
            json = json.optJSONObject(keys[i]);
        }
        return json == null || json.isNull(keys[keys.length - 1]) ? null : json.optString(keys[keys.length - 1]);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
