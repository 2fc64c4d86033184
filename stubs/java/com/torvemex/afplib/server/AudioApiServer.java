/*
 * Stand-in for the audio API server that SoriRestClient and DetectorService call (the real one
 * cannot be had here). A small HTTP server on a free localhost port: /auth issues tokens for the
 * apps it knows, /query answers from the channel titles it is given, /state clears what it keeps
 * of a session's queries, /audiopack serves the audiopack it is given to a holder of a token.
 */
package com.torvemex.afplib.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AudioApiServer {
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> channelTitles = new ConcurrentHashMap<>();
    private final Map<String, List<String>> sessionQueries = new ConcurrentHashMap<>();
    private volatile String packVersion;
    private volatile String packDocument;
    private final HttpServer http;

    public AudioApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/v3/", this::handle);
        http.start();
    }

    /** The base URL to give SoriRestClient through the "afplib.api.url" property. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/v3";
    }

    public void stop() {
        http.stop(0);
    }

    public void addApp(String appId, String secretKey) {
        secrets.put(appId, secretKey);
    }

    /** What the channel is playing now. */
    public void setChannel(String channel, String title) {
        channelTitles.put(channel, title);
    }

    /** The channels a session has queried since its state was last cleared. */
    public List<String> queries(String session) {
        return new ArrayList<>(sessionQueries.getOrDefault(session, new ArrayList<>()));
    }

    /** Publishes an audiopack: an AudioDB stream and the title of each of its entries. */
    public void publishAudiopack(String version, byte[] pack, Map<String, String> titles) {
        packDocument = audiopackDocument(version, pack, titles);
        packVersion = version;
    }

    /** An audiopack document: its data version, the AudioDB stream in base64, and each entry's media. */
    public static String audiopackDocument(String version, byte[] pack, Map<String, String> titles) {
        Map<String, Object> meta = new HashMap<>();
        titles.forEach((name, title) -> meta.put(name, result(title)));
        Map<String, Object> document = new HashMap<>();
        document.put("version", version);
        document.put("audiopack", Base64.getEncoder().encodeToString(pack));
        document.put("meta", meta);
        return new Gson().toJson(document);
    }

    private static Map<String, Object> result(String title) {
        Map<String, Object> result = new HashMap<>();
        result.put("title", title);
        result.put("items", new ArrayList<>());
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v3/".length());
        Map<String, String> form = parseForm(exchange);
        String appId = exchange.getRequestHeaders().getFirst("X-Sori-Application-Id");
        String secret = exchange.getRequestHeaders().getFirst("X-Sori-Secret-Key");
        if (path.equals("auth")) {
            String known = secrets.get(String.valueOf(form.get("app_id")));
            if (known == null || !known.equals(form.get("secret_key"))) {
                respond(exchange, 403, "{\"error\":\"unknown app id or secret key\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            respond(exchange, 200, "{\"token\":\"" + token + "\"}");
            return;
        }
        if (appId == null || secret == null || !secret.equals(secrets.get(appId))) {
            respond(exchange, 403, "{\"error\":\"unknown app\"}");
            return;
        }
        switch (path) {
            case "query":
                String channel = form.get("channel");
                sessionQueries.computeIfAbsent(form.get("session"), s -> new ArrayList<>()).add(channel);
                String title = channelTitles.get(channel);
                JsonObject answer = new JsonObject();
                answer.addProperty("success", title != null ? 1 : 0);
                answer.addProperty("score", title != null ? 0 : -100);
                answer.addProperty("position", 0);
                if (title != null) {
                    answer.add("result", new Gson().toJsonTree(result(title)));
                }
                respond(exchange, 200, answer.toString());
                break;
            case "state":
                sessionQueries.remove(form.get("session"));
                respond(exchange, 200, "{\"success\":1}");
                break;
            case "audiopack":
                String authorization = exchange.getRequestHeaders().getFirst("authorization");
                if (authorization == null || !tokens.contains(authorization)) {
                    respond(exchange, 401, "{\"error\":\"token required\"}");
                } else if (packVersion == null || packVersion.compareTo(queryParam(exchange, "v")) <= 0) {
                    respond(exchange, 204, null);
                } else {
                    respond(exchange, 200, packDocument);
                }
                break;
            default:
                respond(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static String queryParam(HttpExchange exchange, String name) {
        return parse(exchange.getRequestURI().getRawQuery()).getOrDefault(name, "");
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return parse(body.toString(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
