// Stand-in for the location SDK's server (client-api, not reachable here). It serves, on
// 127.0.0.1, the two calls the SDK makes below its base path: PUT storeEventsAndLoadNotifications
// (takes the events, answers the geofence and beacon notifications it holds, with the beacons' UUID) and PUT storeEvents (takes the
// events). Requests must carry the app's public token (basic auth password). Every accepted body
// is kept for inspection; setFailing makes the server answer 500 until cleared.
package com.calravik.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public final class PlotStubServer {
    private final HttpServer server;
    private final String publicToken;
    private final List<String> geofences = new ArrayList<>();
    private final List<String> beacons = new ArrayList<>();
    private String beaconUuid;
    private final List<String> storedBodies = new ArrayList<>();
    private volatile boolean failing;

    public PlotStubServer(int port, String publicToken) throws IOException {
        this.publicToken = publicToken;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public PlotStubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a geofence notification (entered within matchRange metres) to those answered. */
    public void addGeofence(String id, double latitude, double longitude, int matchRange, String message, String data) {
        addGeofence(id, latitude, longitude, matchRange, message, data, "notification");
    }

    /** The same with a handlerType: a "geotrigger" (message = its name) goes to the app's GeotriggerHandler. */
    public synchronized void addGeofence(String id, double latitude, double longitude, int matchRange, String message, String data, String handlerType) {
        geofences.add(String.format(Locale.US,
                "{\"id\":%s,\"location\":{\"latitude\":%f,\"longitude\":%f},\"message\":%s,\"data\":%s,\"matchRange\":%d,\"trigger\":\"enter\",\"handlerType\":%s}",
                quote(id), latitude, longitude, quote(message), quote(data), matchRange, quote(handlerType)));
    }

    /** Adds a beacon notification (an iBeacon of this UUID, major and minor in range) to those answered. */
    public synchronized void addBeacon(String uuid, String id, int major, int minor, String message, String data) {
        beaconUuid = uuid;
        beacons.add(String.format(Locale.US,
                "{\"id\":%s,\"majorId\":%d,\"minorId\":%d,\"message\":%s,\"data\":%s,\"matchRange\":10,\"trigger\":\"enter\"}",
                quote(id), major, minor, quote(message), quote(data)));
    }

    public synchronized void clearBeacons() {
        beacons.clear();
        beaconUuid = null;
    }

    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** The bodies of the requests taken so far, each prefixed with its call name and a space. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(storedBodies);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        String body = read(exchange.getRequestBody());
        String expected = "Basic " + Base64.getEncoder().encodeToString((":" + publicToken).getBytes(StandardCharsets.UTF_8));
        if (!"PUT".equals(exchange.getRequestMethod())
                || !("storeEventsAndLoadNotifications".equals(call) || "storeEvents".equals(call))) {
            respond(exchange, 404, "{\"success\":false,\"errorMessage\":\"Not found\",\"errorCode\":\"404\"}");
        } else if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, "{\"success\":false,\"errorMessage\":\"Unknown public token\",\"errorCode\":\"401\"}");
        } else if (failing) {
            respond(exchange, 500, "{\"success\":false,\"errorMessage\":\"Server error\",\"errorCode\":\"500\"}");
        } else {
            String answer;
            synchronized (this) {
                storedBodies.add(call + " " + body);
                answer = "storeEvents".equals(call) ? "{\"success\":true}"
                        : "{\"success\":true,\"result\":{\"notifications\":[" + String.join(",", geofences) + "]"
                        + (beaconUuid == null ? "" : ",\"beacons\":[" + String.join(",", beacons) + "],\"beaconUuid\":" + quote(beaconUuid)) + "}}";
            }
            respond(exchange, 200, answer);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
