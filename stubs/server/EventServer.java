/*
 * Stand-in for the event server (stubs/, see README): the real one can't be had here. It serves
 * the five POST endpoints that the app's URL strings name, on this machine, keeps its installs,
 * push ids and registrations in memory and answers from them, and prints each request and reply.
 *
 * Start: java stubs/server/EventServer.java [events file, default stubs/server/events.txt]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class EventServer {
    static final int PORT = 8642;

    /** event ID -> url */
    static final Map<String, String> events = new LinkedHashMap<>();
    static final Set<String> installs = new HashSet<>();
    /** uuid -> url of the last event that install registered for */
    static final Map<String, String> lastEvents = new HashMap<>();
    /** push regids of known installs */
    static final Set<String> regids = new HashSet<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args.length > 0 ? args[0] : "stubs/server/events.txt"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && !fields[0].startsWith("#")) {
                events.put(fields[0], fields[1]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        for (String endpoint : new String[]{"register_instance", "register", "register_event", "associate", "associate_instance"}) {
            server.createContext("/" + endpoint, exchange -> handle(endpoint, exchange));
        }
        server.start();
        System.out.println("EventServer listening on http://127.0.0.1:" + PORT + " with events " + events);
    }

    static void handle(String endpoint, HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Map<String, String> params = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String reply = answer(endpoint, params);
        System.out.println(endpoint + " " + params + " -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static synchronized String answer(String endpoint, Map<String, String> params) {
        String uuid = params.getOrDefault("uuid", "");
        String regid = params.getOrDefault("regid", "");
        String authToken = params.getOrDefault("authToken", "");
        String confid = params.getOrDefault("confid", "");
        switch (endpoint) {
            case "register_instance":
                if (uuid.isEmpty()) {
                    return error();
                }
                installs.add(uuid);
                return ok("lastConfid", lastEvents.getOrDefault(uuid, ""));
            case "register":
                if (!installs.contains(uuid) || regid.isEmpty()) {
                    return error();
                }
                regids.add(regid);
                return ok(null, null);
            case "register_event":
                String url = eventUrl(confid);
                if (url == null) {
                    return error();
                }
                lastEvents.put(uuid, url);
                return ok("url", url);
            case "associate":
                return regids.contains(regid) && !authToken.isEmpty() && events.containsValue(confid) ? ok(null, null) : error();
            default:
                return installs.contains(uuid) && !authToken.isEmpty() && events.containsValue(confid) ? ok(null, null) : error();
        }
    }

    /** The url of the event named by its ID or url, in any case, or null. */
    static String eventUrl(String confid) {
        for (Map.Entry<String, String> event : events.entrySet()) {
            if (event.getKey().equalsIgnoreCase(confid) || event.getValue().equalsIgnoreCase(confid)) {
                return event.getValue();
            }
        }
        return null;
    }

    static String ok(String key, String value) {
        return key == null ? "{\"status\":\"OK\"}" : "{\"status\":\"OK\",\"" + key + "\":\"" + value + "\"}";
    }

    static String error() {
        return "{\"status\":\"ERROR\"}";
    }
}
