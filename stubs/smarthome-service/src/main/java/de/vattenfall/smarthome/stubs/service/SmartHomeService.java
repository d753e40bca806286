// Stand-in for the smart-home service (stubs/smarthome-service): its JSON-RPC endpoint for geofencing reports, on 127.0.0.1.
package de.vattenfall.smarthome.stubs.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers POSTs of JSON-RPC 2.0 requests at PATH. The methods ENTER_ZONE and EXIT_ZONE take [deviceId]:
 * each call is recorded (method, params, the REMEMBER_ME_COOKIE value) and answered with a null result
 * for a device id the service was told of, with the result "GEOFENCE_NOT_FOUND" for any other. Other
 * methods get the JSON-RPC error "Method not found", unparsable bodies "Parse error".
 */
public class SmartHomeService implements Closeable {

    public static final String PATH = "/smarthome/service/remote/json-rpc";
    public static final String ENTER_ZONE = "de.torrorel.vattenfall.GeolocationService/enterZone";
    public static final String EXIT_ZONE = "de.torrorel.vattenfall.GeolocationService/exitZone";
    public static final String GEOFENCE_NOT_FOUND = "GEOFENCE_NOT_FOUND";

    /** One reported transition as the service received it; cookie is null when none was sent. */
    public static final class Report {
        public final String method;
        public final List<String> params;
        public final String cookie;

        Report(String method, List<String> params, String cookie) {
            this.method = method;
            this.params = params;
            this.cookie = cookie;
        }

        @Override
        public String toString() {
            return method + " " + params + " REMEMBER_ME_COOKIE=" + cookie;
        }
    }

    private final HttpServer server;
    private final Set<String> knownDeviceIds;
    private final List<Report> reports = new CopyOnWriteArrayList<Report>();
    private volatile boolean printReports;

    /** Listens on 127.0.0.1 at the port (0 for any free one), knowing the given device ids. */
    public SmartHomeService(int port, String... knownDeviceIds) throws IOException {
        this.knownDeviceIds = new HashSet<String>(Arrays.asList(knownDeviceIds));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The reports received so far, oldest first. */
    public List<Report> reports() {
        return Collections.unmodifiableList(new ArrayList<Report>(reports));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            JsonObject request;
            try {
                request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                respond(exchange, error(JsonNull.INSTANCE, -32700, "Parse error"));
                return;
            }
            JsonElement id = request.has("id") ? request.get("id") : JsonNull.INSTANCE;
            String method = request.has("method") ? request.get("method").getAsString() : null;
            if (!ENTER_ZONE.equals(method) && !EXIT_ZONE.equals(method)) {
                respond(exchange, error(id, -32601, "Method not found"));
                return;
            }
            List<String> params = new ArrayList<String>();
            if (request.has("params") && request.get("params").isJsonArray()) {
                for (JsonElement param : request.getAsJsonArray("params"))
                    params.add(param.isJsonNull() ? null : param.getAsString());
            }
            Report report = new Report(method, params, rememberMeCookie(exchange));
            reports.add(report);
            if (printReports)
                System.out.println(report);

            JsonObject response = new JsonObject();
            response.addProperty("jsonrpc", "2.0");
            response.add("id", id);
            boolean known = params.size() == 1 && params.get(0) != null && knownDeviceIds.contains(params.get(0));
            response.add("result", known ? JsonNull.INSTANCE : new JsonPrimitive(GEOFENCE_NOT_FOUND));
            respond(exchange, response);
        } finally {
            exchange.close();
        }
    }

    /** The REMEMBER_ME_COOKIE value of the Cookie headers, without the quotes of a quoted value. */
    private static String rememberMeCookie(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null)
            return null;
        for (String header : headers) {
            for (String pair : header.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals("REMEMBER_ME_COOKIE")) {
                    String value = nameValue[1];
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                        value = value.substring(1, value.length() - 1);
                    return value;
                }
            }
        }
        return null;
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

    private static void respond(HttpExchange exchange, JsonObject response) throws IOException {
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Usage: SmartHomeService port [deviceId...]; prints each report as it comes. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: SmartHomeService port [deviceId...]");
            System.exit(2);
        }
        SmartHomeService service = new SmartHomeService(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        service.printReports = true;
        System.out.println("listening on http://127.0.0.1:" + service.port() + PATH);
    }
}
