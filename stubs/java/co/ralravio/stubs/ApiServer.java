/*
 * Stand-in for the app's API server (ApiManager's URL), on 127.0.0.1. It answers the version check
 * with the version info it holds (stubs/data/version.json unless replaced), the active-city lookup
 * from a table of city areas (stubs/data/cities.json), upload tokens signed by the upload stand-in
 * (UploadServer) with its address as the domain of uploaded files, and serves the files in its folder under
 * /downloads/ with their length, at a network's pace. It prints each request with its X- headers (X-App-*, X-OS-Version, X-Network-Type).
 */
package co.ralravio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiServer {
    private static ApiServer shared;

    private final HttpServer server;
    private final JsonArray cities;
    /** The version info that the version check answers; tests may replace it. */
    public volatile JsonObject versionInfo;
    /** Seconds from now until upload tokens expire; tests may make them expired. */
    public volatile long uploadTokenLifetime = 3600;
    /** The folder served under /downloads/. */
    public final File downloads;
    /** Each request as "METHOD path?query". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** One server for the whole run; the app's API URL setting points at it. */
    public static synchronized ApiServer shared() throws IOException {
        if (shared == null) {
            shared = new ApiServer();
            System.setProperty("ralravio.api.url", shared.url());
            UploadServer.shared();
        }
        return shared;
    }

    private ApiServer() throws IOException {
        versionInfo = read("version.json").getAsJsonObject();
        cities = read("cities.json").getAsJsonArray();
        downloads = Files.createTempDirectory("api-downloads").toFile();
        server = Http.start(this::serve);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The contents of stubs/data/name. */
    public static JsonElement read(String name) throws IOException {
        byte[] bytes = Files.readAllBytes(new File("stubs/data", name).toPath());
        return new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        StringBuilder headers = new StringBuilder();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (header.getKey().toLowerCase().startsWith("x-")) {
                headers.append(' ').append(header.getKey()).append('=').append(header.getValue());
            }
        }
        System.out.println("[api] " + method + " " + exchange.getRequestURI() + headers);

        if (method.equals("POST") && path.equals("/api/system_configs/check_version")) {
            sendJson(exchange, absoluteUrls(exchange, versionInfo.deepCopy()));
        } else if (method.equals("GET") && path.equals("/v3/cities/active")) {
            Map<String, String> params = Http.queryParams(query);
            JsonObject answer = new JsonObject();
            answer.add("current_city", city(Double.parseDouble(params.get("lat")),
                    Double.parseDouble(params.get("lon"))));
            sendJson(exchange, answer);
        } else if (method.equals("POST") && path.equals("/api/v4/upload_tokens")) {
            UploadServer upload = UploadServer.shared();
            JsonObject answer = new JsonObject();
            answer.addProperty("token", upload.token("photos", System.currentTimeMillis() / 1000 + uploadTokenLifetime));
            answer.addProperty("domain", upload.url());
            sendJson(exchange, answer);
        } else if (method.equals("GET") && path.startsWith("/downloads/")) {
            File file = new File(downloads, path.substring("/downloads/".length()));
            if (file.isFile()) {
                sendSlowly(exchange, Files.readAllBytes(file.toPath()));
            } else {
                Http.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            Http.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The first city whose area holds the point, or JSON null. */
    private JsonElement city(double lat, double lon) {
        for (JsonElement element : cities) {
            JsonObject city = element.getAsJsonObject();
            JsonArray lats = city.getAsJsonArray("lat");
            JsonArray lons = city.getAsJsonArray("lon");
            if (lat >= lats.get(0).getAsDouble() && lat <= lats.get(1).getAsDouble()
                    && lon >= lons.get(0).getAsDouble() && lon <= lons.get(1).getAsDouble()) {
                JsonObject answer = new JsonObject();
                answer.add("name", city.get("name"));
                answer.add("abbr", city.get("abbr"));
                return answer;
            }
        }
        return JsonNull.INSTANCE;
    }

    /** Download paths in the version info become URLs on the host the request was sent to. */
    private static JsonObject absoluteUrls(HttpExchange exchange, JsonObject info) {
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        for (Map.Entry<String, JsonElement> entry : info.entrySet()) {
            JsonObject flavour = entry.getValue().getAsJsonObject();
            if (flavour.has("url") && flavour.get("url").getAsString().startsWith("/")) {
                flavour.addProperty("url", host + flavour.get("url").getAsString());
            }
        }
        return info;
    }

    /** 32 KiB every 20 ms, as over a network, so that the progress can be watched. */
    private static void sendSlowly(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        for (int offset = 0; offset < body.length; offset += 32768) {
            out.write(body, offset, Math.min(32768, body.length - offset));
            out.flush();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        out.close();
    }

    private static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        Http.send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
