/*
 * Stand-in for a local Service Gateway, a device on the home network, listening on 127.0.0.1 only:
 * - SSDP: answers M-SEARCH (to the UDP port given to start) with the LOCATION of its UPnP device
 *   description, served over HTTP (serialNumber, friendlyName);
 * - HTTPS on 443: the OAuth2 token endpoint /system/oauth/token (authorization_code and
 *   refresh_token grants, client checked) and JSON-RPC at /remote/json-rpc (system.listMethods,
 *   RE/subscribe, RE/longPoll, RE/unsubscribe), Bearer token checked; event filters are ignored;
 * - WSS on 8444 at /remote/events/<topic>: see GatewayEventSocketServer.
 * Its RSA key and self-signed certificate are in a PKCS12 key store on the class path (gateway.p12;
 * other-gateway.p12 is a second one, for a gateway whose certificate the app does not pin); the
 * password of both is KEY_STORE_PASSWORD below. HTTPS and WSS speak SSLv3 and TLSv1.2 (no TLSv1.3,
 * as a device of its age; Netty 3 in the app's web socket client trips on TLSv1.3 with assertions
 * on). SSLv3 needs the JVM's security properties (sslv3.java.security in this module).
 * A run stands in for the user and the devices: issueAuthCode() as a login on the gateway,
 * publish() as an event of the gateway.
 */
package de.vattenfall.smarthome.stubs.gateway;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class ServiceGatewayStandIn {

    public static final String KEY_STORE = "gateway.p12";
    public static final String OTHER_KEY_STORE = "other-gateway.p12";
    /** Password of both key stores and of their keys. */
    static final String KEY_STORE_PASSWORD = "standin";

    /** The OAuth2 client registered on the gateway. */
    public static final String CLIENT_ID = "smarthome-app";
    public static final String CLIENT_SECRET = "smarthome-local-secret";

    public static final int HTTPS_PORT = 443;
    static final String[] PROTOCOLS = { "SSLv3", "TLSv1.2" };
    public static final String SEQUENCE_NUMBER = "com.bradero.services.remote.event.sequence.number";
    public static final List<String> METHODS = List.of("system.listMethods", "RE/subscribe", "RE/longPoll",
            "RE/unsubscribe");

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final Gson GSON = new Gson();

    private final String keyStore;
    private final String serialNumber;
    private final String udn = "uuid:" + UUID.randomUUID();
    private volatile String friendlyName;

    private final SecureRandom random = new SecureRandom();
    private final Set<String> authCodes = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, Subscription> subscriptions = new HashMap<>();

    private DatagramSocket ssdp;
    private HttpServer description;
    private HttpsServer https;
    private ExecutorService executor;
    private GatewayEventSocketServer events;

    public ServiceGatewayStandIn(String keyStore, String serialNumber, String friendlyName) {
        this.keyStore = keyStore;
        this.serialNumber = serialNumber;
        this.friendlyName = friendlyName;
    }

    /** Starts all parts; the SSDP responder on the given UDP port (0: any free one). */
    public synchronized void start(int ssdpPort) throws Exception {
        SSLContext ssl = createSslContext();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway-stand-in");
            t.setDaemon(true);
            return t;
        });
        description = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        description.createContext("/description.xml", this::serveDescription);
        description.setExecutor(executor);
        description.start();

        https = HttpsServer.create(new InetSocketAddress(LOOPBACK, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sp = getSSLContext().getDefaultSSLParameters();
                sp.setProtocols(PROTOCOLS);
                params.setSSLParameters(sp);
            }
        });
        https.createContext("/system/oauth/token", this::serveToken);
        https.createContext("/remote/json-rpc", this::serveJsonRpc);
        https.setExecutor(executor);
        https.start();

        events = new GatewayEventSocketServer(ssl, this::isAccessToken);
        events.startAndWait();

        ssdp = new DatagramSocket(new InetSocketAddress(LOOPBACK, ssdpPort));
        DatagramSocket socket = ssdp;
        executor.execute(() -> answerSearches(socket));
    }

    public synchronized int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    public synchronized void stop() throws InterruptedException {
        ssdp.close();
        description.stop(0);
        https.stop(0);
        events.stop(1000);
        subscriptions.clear();
        notifyAll();
        executor.shutdownNow();
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /** A code as the gateway's login page hands it to the app after the user's login. */
    public synchronized String issueAuthCode() {
        String code = newToken();
        authCodes.add(code);
        return code;
    }

    /** Lets every access token expire; refresh tokens stay valid. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** Waits up to 5 s until an event web socket of the topic is open. */
    public boolean awaitEventListener(String topic) throws InterruptedException {
        return events.awaitListener(topic, 5000);
    }

    /** Publishes an event: to the open web sockets of its topic and to the long-poll subscriptions. */
    public void publish(String topic, Map<String, ?> properties) {
        JsonObject props = GSON.toJsonTree(properties).getAsJsonObject();
        props.addProperty("timestamp", System.currentTimeMillis());
        synchronized (this) {
            for (Subscription sub : subscriptions.values()) {
                if (sub.topic.equals(topic)) {
                    JsonObject p = props.deepCopy();
                    p.addProperty(SEQUENCE_NUMBER, sub.nextSequenceNumber++);
                    sub.events.add(event(topic, p));
                }
            }
            notifyAll();
        }
        events.push(topic, event(topic, props).toString());
    }

    private static JsonObject event(String topic, JsonObject properties) {
        JsonObject event = new JsonObject();
        event.addProperty("topic", topic);
        event.add("properties", properties);
        return event;
    }

    private SSLContext createSslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = ServiceGatewayStandIn.class.getResourceAsStream("/" + keyStore)) {
            ks.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEY_STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    // --- SSDP and device description

    private void answerSearches(DatagramSocket socket) {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                String st = header(request, "ST");
                if (!request.startsWith("M-SEARCH * HTTP/1.1") || !"\"ssdp:discover\"".equals(header(request, "MAN"))
                        || !List.of("ssdp:all", "upnp:rootdevice", udn).contains(st)) {
                    continue;
                }
                String location = "http://" + LOOPBACK.getHostAddress() + ":" + description.getAddress().getPort()
                        + "/description.xml";
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
                        + "\r\nSERVER: Linux UPnP/1.0 ServiceGatewayStandIn/1.0\r\nST: " + st + "\r\nUSN: " + udn
                        + ("ssdp:all".equals(st) || udn.equals(st) ? "" : "::" + st) + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1);
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or a datagram that could not be answered
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private void serveDescription(HttpExchange exchange) throws IOException {
        String xml = "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\n"
                + "<friendlyName>" + escape(friendlyName) + "</friendlyName>\n"
                + "<modelName>Service Gateway stand-in</modelName>\n"
                + "<serialNumber>" + escape(serialNumber) + "</serialNumber>\n"
                + "<UDN>" + udn + "</UDN>\n</device>\n</root>\n";
        reply(exchange, 200, "text/xml; charset=utf-8", xml);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // --- OAuth2 token endpoint (RFC 6749: authorization_code and refresh_token grants)

    private void serveToken(HttpExchange exchange) throws IOException {
        String client = "Basic " + Base64.getEncoder()
                .encodeToString((CLIENT_ID + ":" + CLIENT_SECRET).getBytes(StandardCharsets.UTF_8));
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "application/json", oauthError("invalid_request", "POST only"));
            return;
        }
        if (!client.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "application/json", oauthError("invalid_client", "unknown client"));
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : readBody(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        JsonObject token = new JsonObject();
        synchronized (this) {
            String grant = form.get("grant_type");
            boolean granted = "authorization_code".equals(grant) && authCodes.remove(form.get("code"))
                    || "refresh_token".equals(grant) && refreshTokens.remove(form.get("refresh_token"));
            if (!granted) {
                reply(exchange, 400, "application/json", oauthError("invalid_grant", "unknown code or token"));
                return;
            }
            String access = newToken();
            String refresh = newToken();
            accessTokens.add(access);
            refreshTokens.add(refresh);
            token.addProperty("access_token", access);
            token.addProperty("refresh_token", refresh);
            token.addProperty("token_type", "bearer");
            token.addProperty("expires_in", 3600);
        }
        reply(exchange, 200, "application/json", token.toString());
    }

    private static String oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return o.toString();
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    synchronized boolean isAccessToken(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ")
                && accessTokens.contains(authorization.substring("Bearer ".length()));
    }

    // --- JSON-RPC 2.0

    private void serveJsonRpc(HttpExchange exchange) throws IOException {
        if (!isAccessToken(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "application/json", error(null, 401, "invalid_token").toString());
            return;
        }
        JsonElement request;
        try {
            request = JsonParser.parseString(readBody(exchange));
        } catch (RuntimeException e) {
            reply(exchange, 200, "application/json", error(null, -32700, "Parse error").toString());
            return;
        }
        JsonElement response;
        if (request.isJsonArray()) {
            JsonArray batch = new JsonArray();
            for (JsonElement call : request.getAsJsonArray()) {
                batch.add(invoke(call.getAsJsonObject()));
            }
            response = batch;
        } else {
            response = invoke(request.getAsJsonObject());
        }
        reply(exchange, 200, "application/json", response.toString());
    }

    private JsonObject invoke(JsonObject call) {
        JsonElement id = call.get("id");
        JsonArray params = call.has("params") ? call.getAsJsonArray("params") : new JsonArray();
        String method = call.has("method") ? call.get("method").getAsString() : "";
        JsonElement result;
        try {
            switch (method) {
            case "system.listMethods":
                result = GSON.toJsonTree(METHODS);
                break;
            case "RE/subscribe":
                result = GSON.toJsonTree(subscribe(params.get(0).getAsString()));
                break;
            case "RE/longPoll":
                result = longPoll(params.get(0).getAsString(), params.get(1).getAsInt(), params.get(2).getAsLong());
                break;
            case "RE/unsubscribe":
                result = GSON.toJsonTree(unsubscribe(params.get(0).getAsString()));
                break;
            default:
                return error(id, -32601, "Method not found");
            }
        } catch (RpcError e) {
            return error(id, -32000, e.getMessage());
        } catch (RuntimeException e) {
            return error(id, -32602, "Invalid params");
        }
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        response.add("id", id);
        response.add("result", result);
        return response;
    }

    private static JsonObject error(JsonElement id, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        response.add("id", id);
        response.add("error", error);
        return response;
    }

    private synchronized String subscribe(String topic) {
        String id = UUID.randomUUID().toString();
        subscriptions.put(id, new Subscription(topic));
        return id;
    }

    private synchronized boolean unsubscribe(String id) {
        boolean known = subscriptions.remove(id) != null;
        notifyAll();
        return known;
    }

    /**
     * Returns the events after the acknowledged sequence number, waiting up to timeout seconds for
     * one; ends with the error "timeout" when none came and "abort" when the subscription is gone.
     */
    private synchronized JsonArray longPoll(String id, int timeout, long ack) throws RpcError {
        long deadline = System.currentTimeMillis() + timeout * 1000L;
        while (true) {
            Subscription sub = subscriptions.get(id);
            if (sub == null) {
                throw new RpcError("abort");
            }
            sub.events.removeIf(e -> e.getAsJsonObject("properties").get(SEQUENCE_NUMBER).getAsLong() <= ack);
            if (!sub.events.isEmpty()) {
                JsonArray result = new JsonArray();
                sub.events.forEach(result::add);
                return result;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new RpcError("timeout");
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new RpcError("abort");
            }
        }
    }

    private static final class Subscription {
        final String topic;
        final List<JsonObject> events = new ArrayList<>();
        long nextSequenceNumber = 1;

        Subscription(String topic) {
            this.topic = topic;
        }
    }

    private static final class RpcError extends Exception {
        RpcError(String message) {
            super(message);
        }
    }

    // --- HTTP helpers

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * By hand: args SSDP port, serial number, friendly name; prints an auth code, then publishes each
     * line "topic {json properties}" read from standard input.
     */
    public static void main(String[] args) throws Exception {
        ServiceGatewayStandIn gateway = new ServiceGatewayStandIn(KEY_STORE, args.length > 1 ? args[1] : "3693000000001",
                args.length > 2 ? args[2] : "Service Gateway stand-in");
        gateway.start(Integer.parseInt(args[0]));
        System.out.println("SSDP on 127.0.0.1:" + gateway.getSsdpPort() + ", client " + CLIENT_ID + ":"
                + CLIENT_SECRET + ", auth code " + gateway.issueAuthCode());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            int space = line.indexOf(' ');
            if (space > 0) {
                gateway.publish(line.substring(0, space),
                        GSON.fromJson(line.substring(space + 1), Map.class));
            }
        }
        gateway.stop();
    }
}
