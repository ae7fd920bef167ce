/*
 * Stand-in for the parking service, a server these machines can't have. It serves what the SDK's
 * API client calls: the config request (answered with the entries of a settings file), routes
 * (stored, answered with a new id) and live leaving events (stored). Each stored thing is printed
 * as one line. A request without the given API key is refused. It listens on loopback only.
 *
 * Start: java de.dravizo.stubs.ParkingServiceStandIn PORT API_KEY SETTINGS_FILE
 */
package de.dravizo.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParkingServiceStandIn {
    private final HttpServer server;
    private final String apiKey;
    private final Properties settings = new Properties();
    private final List<String> routes = new CopyOnWriteArrayList<>();
    private final List<String> liveParkEvents = new CopyOnWriteArrayList<>();

    /** Port 0 takes a free one. */
    public ParkingServiceStandIn(int port, String apiKey, String settingsFile) throws IOException {
        this.apiKey = apiKey;
        try (Reader reader = Files.newBufferedReader(Paths.get(settingsFile), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: ParkingServiceStandIn PORT API_KEY SETTINGS_FILE");
            System.exit(2);
        }
        ParkingServiceStandIn service = new ParkingServiceStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        service.start();
        System.out.println("parking service stand-in listening on " + service.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL to give the SDK, ending in a slash. */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** The JSON of each stored route; a route's id is its position in this list plus one. */
    public List<String> getRoutes() {
        return routes;
    }

    public List<String> getLiveParkEvents() {
        return liveParkEvents;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
            answer(exchange, 401, "wrong API key");
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only");
        } else if (path.endsWith("/getConfig")) {
            answer(exchange, 200, configResponse());
        } else if (path.endsWith("/addRoute")) {
            long id;
            synchronized (routes) {
                routes.add(body);
                id = routes.size();
            }
            System.out.println("stored route " + id + ": " + body);
            answer(exchange, 200, Long.toString(id));
        } else if (path.endsWith("/addLiveParkEvent")) {
            liveParkEvents.add(body);
            System.out.println("stored live leaving event: " + body);
            answer(exchange, 200, "");
        } else {
            answer(exchange, 404, "unknown call " + path);
        }
    }

    /** Each KEY=value of the settings file becomes an entry whose value is a one-element list. */
    private String configResponse() {
        JsonArray entryList = new JsonArray();
        for (String key : new TreeSet<>(settings.stringPropertyNames())) {
            JsonObject entry = new JsonObject();
            entry.addProperty("key", key);
            JsonArray value = new JsonArray();
            value.add(settings.getProperty(key));
            entry.add("value", value);
            entryList.add(entry);
        }
        JsonObject outputMap = new JsonObject();
        outputMap.add("entryList", entryList);
        JsonObject response = new JsonObject();
        response.add("outputMap", outputMap);
        return response.toString();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
