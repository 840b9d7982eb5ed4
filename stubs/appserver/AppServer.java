package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's server, on 127.0.0.1. It answers NetApi's form posts with JSON: "makeup"
 * registers the device (its user id made from the deviceId it carries) and gives the logo config,
 * the built-in books and the other settings from the data files beside it (logo.json, books.json,
 * settings.json); "gexin" takes a push client id; "bookmark" keeps a reading position. Any other GET
 * serves a file of this folder (logo.png). Run from the project's root:
 * java stubs/appserver/AppServer.java [port, default 8780]
 */
public class AppServer {
    private static final Path DIR = Paths.get("stubs", "appserver");

    /** The reading positions uploaded, by bookId: the fields of the last upload. */
    public final Map<String, Map<String, String>> bookmarks = new ConcurrentHashMap<>();
    private final Set<String> pushClients = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public AppServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8780);
        System.out.println("app server stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String deviceId = form.getOrDefault("deviceId", "");
        String status = deviceId.isEmpty() ? "1" : "0";
        String json = null;
        if ("makeup".equals(name)) {
            json = "";
            if (deviceId.length() > 0) {
                String userId = form.getOrDefault("userId", "");
                if (userId.isEmpty()) {
                    userId = "u" + Integer.toHexString(deviceId.hashCode());
                }
                String books = "1".equals(form.get("isInit")) ? "{\"status\":0,\"buildJson\":" + quote(read("books.json")) + "}" : "{\"status\":1}";
                String settings = read("settings.json").trim();
                json = ",\"registerBean\":{\"userId\":" + quote(userId) + "},\"buildInfoBeanInfo\":" + books
                        + ",\"logoPictureBean\":" + read("logo.json") + "," + settings.substring(1, settings.length() - 1);
            }
        } else if ("gexin".equals(name)) {
            String clientId = form.getOrDefault("clientId", "");
            status = clientId.isEmpty() ? "1" : pushClients.add(clientId) ? status : "5016";
            json = "";
        } else if ("bookmark".equals(name)) {
            if (form.containsKey("bookId")) {
                bookmarks.put(form.get("bookId"), form);
            }
            json = "";
        }
        byte[] body;
        if (json != null) {
            body = ("{\"publicBean\":{\"status\":\"" + status + "\"}" + json + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else if (!name.isEmpty() && !name.contains("/") && !name.startsWith(".") && Files.isRegularFile(DIR.resolve(name))) {
            body = Files.readAllBytes(DIR.resolve(name));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(DIR.resolve(file)), StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }
}
