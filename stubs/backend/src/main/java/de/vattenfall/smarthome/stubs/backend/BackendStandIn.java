// Stand-in for the remote backend that the client library (com.bradero.client) talks to, which can't be had:
// an OAuth2 token endpoint, the backend's JSON-RPC endpoint, the remote access JSON-RPC endpoint for the
// Service Gateways behind it (with the long-polling event methods RE/subscribe, RE/longPoll, RE/unsubscribe)
// and the events web socket. Plain HTTP and ws, listening on 127.0.0.1 only. It knows only the codes, users
// and gateways it is given, and the events a run publishes.
package de.vattenfall.smarthome.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

public final class BackendStandIn implements Closeable {

    public static final String AUTHORIZE_PATH = "/system/oauth/authorize";
    public static final String TOKEN_PATH = "/system/oauth/token";
    public static final String BACKEND_PATH = "/backend/json-rpc";
    public static final String REMOTE_PATH = "/remote/json-rpc";
    public static final String EVENTS_PATH = "/remote/events/";
    public static final String SEQUENCE_NUMBER = "com.bradero.services.remote.event.sequence.number";

    private static final List<String> BACKEND_METHODS = List.of("system.listMethods", "ch_usergateways/getUserGateways");
    private static final List<String> GATEWAY_METHODS = List.of("system.listMethods", "RE/subscribe", "RE/longPoll",
            "RE/unsubscribe");
    private static final int METHOD_NOT_FOUND = -32601;
    private static final int INVALID_PARAMS = -32602;
    private static final int SERVER_ERROR = -32000;

    private final String clientId;
    private final String clientSecret;
    private final Gson gson = new Gson();
    private final ExecutorService httpThreads = Executors.newCachedThreadPool();
    private final HttpServer http;
    private final EventSockets sockets = new EventSockets();

    // All state below is guarded by this object's monitor; waiting polls and sockets are woken by notifyAll.
    private final Set<String> codes = new HashSet<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> gateways = new LinkedHashMap<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, Subscription> polls = new HashMap<>();
    private final Map<WebSocket, Subscription> openSockets = new HashMap<>();
    private long longPollLimitMillis = Long.MAX_VALUE;
    private int timedOutPolls;
    private boolean closed;
    private boolean refusingSockets;

    /** One subscriber to a gateway's topic: a long-polling subscription or an open web socket. */
    private static final class Subscription {
        final String gatewayId;
        final String topic;
        int nextSequenceNumber = 1;
        /** Long polling: the published events not yet acknowledged, by sequence number. */
        final TreeMap<Integer, JsonObject> unacknowledged = new TreeMap<>();

        Subscription(String gatewayId, String topic) {
            this.gatewayId = gatewayId;
            this.topic = topic;
        }

        boolean matches(String gateway, String eventTopic) {
            return gatewayId.equals(gateway) && (topic.equals(eventTopic)
                    || topic.endsWith("*") && eventTopic.startsWith(topic.substring(0, topic.length() - 1)));
        }
    }

    private static final class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Starts both servers on ephemeral loopback ports; the token endpoint accepts this client only. */
    public BackendStandIn(String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext(TOKEN_PATH, exchange -> handle(exchange, this::token));
        http.createContext(BACKEND_PATH, exchange -> handle(exchange, this::backend));
        http.createContext(REMOTE_PATH, exchange -> handle(exchange, this::remote));
        http.setExecutor(httpThreads);
        http.start();
        sockets.start();
        try {
            if (!sockets.started.await(10, TimeUnit.SECONDS)) {
                throw new IOException("web socket server did not start");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    public synchronized void giveCode(String code) {
        codes.add(code);
    }

    public synchronized void giveUser(String username, String password) {
        passwords.put(username, password);
    }

    public synchronized void giveGateway(String id, String name) {
        gateways.put(id, name);
    }

    /** Access tokens issued so far are no longer accepted (as when they run out). */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** Access and refresh tokens issued so far are no longer accepted. */
    public synchronized void revokeTokens() {
        accessTokens.clear();
        refreshTokens.clear();
    }

    /** Holds a long poll no longer than this, whatever timeout the client asks for. */
    public synchronized void limitLongPolls(Duration limit) {
        longPollLimitMillis = limit.toMillis();
    }

    /** Publishes an event of the gateway to every subscriber of its topic, numbered per subscriber. */
    public synchronized void publish(String gatewayId, String topic, Map<String, ?> properties) {
        for (Subscription s : subscribers(gatewayId, topic)) {
            JsonObject props = gson.toJsonTree(properties).getAsJsonObject();
            props.addProperty("timestamp", System.currentTimeMillis());
            props.addProperty(SEQUENCE_NUMBER, s.nextSequenceNumber);
            JsonObject event = new JsonObject();
            event.addProperty("topic", topic);
            event.add("properties", props);
            WebSocket socket = socketOf(s);
            if (socket == null) {
                s.unacknowledged.put(s.nextSequenceNumber, event);
            } else {
                socket.send(gson.toJson(event));
            }
            s.nextSequenceNumber++;
        }
        notifyAll();
    }

    /** An event that is numbered for the topic's subscribers but lost on the way to them. */
    public synchronized void publishLost(String gatewayId, String topic) {
        for (Subscription s : subscribers(gatewayId, topic)) {
            s.nextSequenceNumber++;
        }
    }

    /** Waits until the gateway's subscribed topics (long polling and web sockets) are exactly these. */
    public synchronized boolean awaitSubscribedTopics(String gatewayId, Set<String> topics, Duration max)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + max.toMillis();
        while (!subscribedTopics(gatewayId).equals(topics)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** Waits until this many long polls in all were answered with the "timeout" error. */
    public synchronized boolean awaitTimedOutPolls(int count, Duration max) throws InterruptedException {
        long deadline = System.currentTimeMillis() + max.toMillis();
        while (timedOutPolls < count) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** Refuses every later web socket handshake, as for an unknown gateway or an expired token. */
    public synchronized void refuseWebSockets() {
        refusingSockets = true;
    }

    public String httpUrl(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** The client library's settings for this stand-in (keys of its settings files). */
    public Properties settings() {
        Properties p = new Properties();
        // No handler is registered for the authorize path, so a browser sent to endpoint.oauth
        // gets the HTTP server's 404 rather than an authorization page; codes exist only through
        // giveCode.
        p.setProperty("endpoint.oauth", httpUrl(AUTHORIZE_PATH));
        p.setProperty("endpoint.oauth.token", httpUrl(TOKEN_PATH));
        p.setProperty("endpoint.remote", httpUrl(REMOTE_PATH));
        p.setProperty("endpoint.backend", httpUrl(BACKEND_PATH));
        p.setProperty("endpoint.websockets", "ws://127.0.0.1:" + sockets.getPort() + EVENTS_PATH);
        p.setProperty("app.url", "http://127.0.0.1/oauth/callback");
        p.setProperty("client.id", clientId);
        p.setProperty("client.secret", clientSecret);
        return p;
    }

    public void writeSettings(Path file) throws IOException {
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            settings().store(w, "client library settings for the backend stand-in");
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        http.stop(0);
        httpThreads.shutdownNow();
        try {
            sockets.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException, InterruptedException;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, new JsonObject());
            } else {
                handler.handle(exchange);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    // --- OAuth2 token endpoint (RFC 6749, sections 4.1.3, 4.3.2, 6; replies as in 5.1 and 5.2)

    private void token(HttpExchange exchange) throws IOException {
        String basic = "Basic " + Base64.getEncoder()
                .encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        // Only this exact Basic header is accepted. RFC 6749 also lets a client send client_id and
        // client_secret as form fields, which get invalid_client here.
        if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, oauthError("invalid_client", "unknown client or wrong secret"));
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String grant = String.valueOf(form.get("grant_type"));
        JsonObject answer;
        synchronized (this) {
            boolean granted;
            switch (grant) {
            case "authorization_code":
                // Only the code is checked, and it is used up. redirect_uri, which RFC 6749
                // requires to match the authorization request when one was sent there, is ignored,
                // as is scope on every grant.
                granted = codes.remove(form.get("code"));
                break;
            case "refresh_token":
                granted = refreshTokens.contains(form.get("refresh_token"));
                break;
            case "password":
                granted = form.get("password") != null && form.get("password").equals(passwords.get(form.get("username")));
                break;
            default:
                reply(exchange, 400, oauthError("unsupported_grant_type", grant));
                return;
            }
            if (!granted) {
                reply(exchange, 400, oauthError("invalid_grant", "the " + grant + " grant is not valid"));
                return;
            }
            answer = new JsonObject();
            answer.addProperty("access_token", issue(accessTokens));
            answer.addProperty("token_type", "bearer");
            // This lifetime is announced but not enforced: tokens stay valid until
            // expireAccessTokens or revokeTokens runs.
            answer.addProperty("expires_in", 3600);
            answer.addProperty("refresh_token", issue(refreshTokens));
        }
        reply(exchange, 200, answer);
    }

    private static String issue(Set<String> tokens) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    private static JsonObject oauthError(String error, String description) {
        JsonObject e = new JsonObject();
        e.addProperty("error", error);
        e.addProperty("error_description", description);
        return e;
    }

    // --- JSON-RPC 2.0 endpoints: the backend's own methods, and the methods of the gateway named by a header

    private interface Methods {
        JsonElement call(String method, JsonArray params) throws RpcError, InterruptedException;
    }

    private void backend(HttpExchange exchange) throws IOException, InterruptedException {
        rpc(exchange, (method, params) -> {
            switch (method) {
            case "system.listMethods":
                return gson.toJsonTree(BACKEND_METHODS);
            case "ch_usergateways/getUserGateways":
                JsonArray list = new JsonArray();
                synchronized (this) {
                    gateways.forEach((id, name) -> {
                        JsonObject gw = new JsonObject();
                        gw.addProperty("gwID", id);
                        gw.addProperty("gwNAME", name);
                        list.add(gw);
                    });
                }
                return list;
            default:
                throw new RpcError(METHOD_NOT_FOUND, "Method not found");
            }
        });
    }

    private void remote(HttpExchange exchange) throws IOException, InterruptedException {
        String gatewayId = exchange.getRequestHeaders().getFirst("BRADERO-ServiceGatewayId");
        rpc(exchange, (method, params) -> {
            synchronized (this) {
                if (gatewayId == null || !gateways.containsKey(gatewayId)) {
                    throw new RpcError(SERVER_ERROR, "unknown Service Gateway " + gatewayId);
                }
            }
            switch (method) {
            case "system.listMethods":
                return gson.toJsonTree(GATEWAY_METHODS);
            case "RE/subscribe":
                return subscribe(gatewayId, params);
            case "RE/longPoll":
                return longPoll(gatewayId, params);
            case "RE/unsubscribe":
                return unsubscribe(gatewayId, params);
            default:
                throw new RpcError(METHOD_NOT_FOUND, "Method not found");
            }
        });
    }

    private void rpc(HttpExchange exchange, Methods methods) throws IOException, InterruptedException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!isAccessToken(auth)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            reply(exchange, 401, oauthError("invalid_token", "missing, unknown or expired access token"));
            return;
        }
        // Invalid JSON, which JSON-RPC 2.0 answers with error -32700, ends here in an unchecked
        // exception, and no JSON-RPC reply is written.
        JsonElement request = JsonParser.parseString(body(exchange));
        // An empty batch is answered with [] here, where JSON-RPC 2.0 asks for a single Invalid
        // Request error. A request without an id, which is a notification there, is still
        // answered, with id null.
        if (request.isJsonArray()) {
            JsonArray answers = new JsonArray();
            for (JsonElement single : request.getAsJsonArray()) {
                answers.add(answer(single.getAsJsonObject(), methods));
            }
            reply(exchange, 200, answers);
        } else {
            reply(exchange, 200, answer(request.getAsJsonObject(), methods));
        }
    }

    private JsonObject answer(JsonObject request, Methods methods) throws InterruptedException {
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonrpc", "2.0");
        answer.add("id", request.get("id"));
        // Named params (a JSON object), which JSON-RPC 2.0 allows, are replaced by an empty array,
        // so every method here treats them as no params.
        JsonArray params = request.has("params") && request.get("params").isJsonArray()
                ? request.getAsJsonArray("params") : new JsonArray();
        try {
            answer.add("result", methods.call(request.get("method").getAsString(), params));
        } catch (RpcError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            answer.add("error", error);
        }
        return answer;
    }

    private synchronized boolean isAccessToken(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ")
                && accessTokens.contains(authorization.substring("Bearer ".length()));
    }

    // --- Long polling: RE/subscribe [topic, filter], RE/longPoll [id, timeout s, last sequence number received],
    // RE/unsubscribe [id]. A poll answers the unacknowledged events, or the error "timeout" when none came in
    // time, or "abort" when the subscription is gone.

    private synchronized JsonElement subscribe(String gatewayId, JsonArray params) throws RpcError {
        if (params.size() < 1 || !params.get(0).isJsonPrimitive()) {
            throw new RpcError(INVALID_PARAMS, "topic missing");
        }
        String id = UUID.randomUUID().toString();
        polls.put(id, new Subscription(gatewayId, params.get(0).getAsString()));
        notifyAll();
        return gson.toJsonTree(id);
    }

    private synchronized JsonElement longPoll(String gatewayId, JsonArray params)
            throws RpcError, InterruptedException {
        if (params.size() < 3) {
            throw new RpcError(INVALID_PARAMS, "subscription id, timeout and sequence number expected");
        }
        String id = params.get(0).getAsString();
        Subscription s = polls.get(id);
        if (s == null || !s.gatewayId.equals(gatewayId)) {
            throw new RpcError(SERVER_ERROR, "abort");
        }
        s.unacknowledged.headMap(params.get(2).getAsInt(), true).clear();
        long deadline = System.currentTimeMillis() + Math.min(params.get(1).getAsLong() * 1000, longPollLimitMillis);
        while (s.unacknowledged.isEmpty() && polls.get(id) == s && !closed) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            wait(left);
        }
        if (polls.get(id) != s || closed) {
            throw new RpcError(SERVER_ERROR, "abort");
        }
        if (s.unacknowledged.isEmpty()) {
            timedOutPolls++;
            notifyAll();
            throw new RpcError(SERVER_ERROR, "timeout");
        }
        JsonArray events = new JsonArray();
        s.unacknowledged.values().forEach(events::add);
        return events;
    }

    private synchronized JsonElement unsubscribe(String gatewayId, JsonArray params) throws RpcError {
        Subscription s = params.size() < 1 ? null : polls.get(params.get(0).getAsString());
        if (s == null || !s.gatewayId.equals(gatewayId)) {
            throw new RpcError(INVALID_PARAMS, "unknown subscription");
        }
        polls.values().remove(s);
        notifyAll();
        return gson.toJsonTree(true);
    }

    private List<Subscription> subscribers(String gatewayId, String topic) {
        List<Subscription> found = new ArrayList<>();
        for (Subscription s : polls.values()) {
            if (s.matches(gatewayId, topic)) {
                found.add(s);
            }
        }
        for (Subscription s : openSockets.values()) {
            if (s.matches(gatewayId, topic)) {
                found.add(s);
            }
        }
        return found;
    }

    private WebSocket socketOf(Subscription s) {
        for (Map.Entry<WebSocket, Subscription> e : openSockets.entrySet()) {
            if (e.getValue() == s) {
                return e.getKey();
            }
        }
        return null;
    }

    private Set<String> subscribedTopics(String gatewayId) {
        Set<String> topics = new HashSet<>();
        for (Subscription s : polls.values()) {
            if (s.gatewayId.equals(gatewayId)) {
                topics.add(s.topic);
            }
        }
        for (Subscription s : openSockets.values()) {
            if (s.gatewayId.equals(gatewayId)) {
                topics.add(s.topic);
            }
        }
        return topics;
    }

    // --- Events web socket: ws://host:port/remote/events/<topic>[/?filter=..], opened with the Bearer token and
    // the gateway id header; every event published on the topic is sent as {"topic":..,"properties":{..}}.

    private final class EventSockets extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        EventSockets() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            setReuseAddr(true);
            setConnectionLostTimeout(0);
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                ClientHandshake request) throws InvalidDataException {
            ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            String gatewayId = request.getFieldValue("BRADERO-ServiceGatewayId");
            boolean known;
            synchronized (BackendStandIn.this) {
                known = gateways.containsKey(gatewayId) && !refusingSockets;
            }
            if (!request.getResourceDescriptor().startsWith(EVENTS_PATH) || topic(request).isEmpty()
                    || !isAccessToken(request.getFieldValue("Authorization")) || !known) {
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "refused");
            }
            return builder;
        }

        private String topic(ClientHandshake request) {
            String path = request.getResourceDescriptor();
            int query = path.indexOf('?');
            String topic = (query < 0 ? path : path.substring(0, query)).substring(EVENTS_PATH.length());
            return topic.endsWith("/") ? topic.substring(0, topic.length() - 1) : topic;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            synchronized (BackendStandIn.this) {
                openSockets.put(conn, new Subscription(handshake.getFieldValue("BRADERO-ServiceGatewayId"),
                        topic(handshake)));
                BackendStandIn.this.notifyAll();
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (BackendStandIn.this) {
                openSockets.remove(conn);
                BackendStandIn.this.notifyAll();
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // the client sends nothing but control frames
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void reply(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Starts the stand-in by hand: writes the client library's settings to SETTINGS_FILE, accepts the
     * authorization code CODE (once) and the gateway GATEWAY_ID, publishes an event on the topic "example/clock"
     * of that gateway every second, and runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: BackendStandIn SETTINGS_FILE [CODE [GATEWAY_ID]]");
            System.exit(2);
        }
        String code = args.length > 1 ? args[1] : "example-code";
        String gatewayId = args.length > 2 ? args[2] : "3693000000000001";
        BackendStandIn backend = new BackendStandIn("example-client", "example-secret");
        backend.giveCode(code);
        backend.giveGateway(gatewayId, "Example gateway");
        backend.writeSettings(Path.of(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(backend::close));
        backend.settings().forEach((key, value) -> System.out.println(key + "=" + value));
        System.out.println("settings written to " + args[0] + "; authorization code " + code + ", gateway "
                + gatewayId + "; stop with Ctrl+C");
        for (long tick = 1;; tick++) {
            Thread.sleep(1000);
            backend.publish(gatewayId, "example/clock", Map.of("tick", tick));
        }
    }
}
