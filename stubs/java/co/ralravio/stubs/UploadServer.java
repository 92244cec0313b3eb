/*
 * Stand-in for the photo upload service (the Qiniu SDK's upload host), on 127.0.0.1. It signs
 * upload tokens (accessKey:signature:base64url(policy JSON with scope and deadline), HMAC-SHA1 with
 * a stand-in secret) for the API stand-in; takes the SDK's form upload (multipart with token, file
 * and an optional key), checks the token's signature and deadline (401 otherwise), stores the file
 * under the key or else its SHA-1 and answers {"key", "hash"} with an X-Reqid header; and serves
 * each stored file at /<key>.
 */
package co.ralravio.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UploadServer {
    private static final String ACCESS_KEY = "stand-in-access-key";
    private static final byte[] SECRET = "stand-in-secret".getBytes(StandardCharsets.UTF_8);
    private static UploadServer shared;

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** One server for the whole run; the app's upload host setting points at it. */
    public static synchronized UploadServer shared() throws IOException {
        if (shared == null) {
            shared = new UploadServer();
            System.setProperty("ralravio.upload.url", shared.url());
        }
        return shared;
    }

    private UploadServer() throws IOException {
        server = Http.start(this::serve);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A token for scope, valid until deadline (seconds since the epoch). */
    public String token(String scope, long deadline) {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", scope);
        policy.addProperty("deadline", deadline);
        String encoded = base64(policy.toString().getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(encoded) + ":" + encoded;
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }

    private static String sign(String encodedPolicy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
            return base64(mac.doFinal(encodedPolicy.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean valid(String token) {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || !parts[0].equals(ACCESS_KEY) || !MessageDigest.isEqual(
                sign(parts[2]).getBytes(StandardCharsets.UTF_8), parts[1].getBytes(StandardCharsets.UTF_8))) {
            return false;
        }
        String policy = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8);
        return new JsonParser().parse(policy).getAsJsonObject().get("deadline").getAsLong()
                > System.currentTimeMillis() / 1000;
    }

    private void serve(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/")) {
            Map<String, byte[]> form = multipart(exchange);
            String token = form.containsKey("token") ? new String(form.get("token"), StandardCharsets.UTF_8) : null;
            System.out.println("[upload] POST / " + (form.containsKey("file") ? form.get("file").length : 0)
                    + " bytes, token " + (valid(token) ? "valid" : "refused"));
            if (!valid(token) || !form.containsKey("file")) {
                Http.send(exchange, 401, "application/json",
                        "{\"error\":\"bad token\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] file = form.get("file");
            String hash = sha1(file);
            String key = form.containsKey("key") ? new String(form.get("key"), StandardCharsets.UTF_8) : hash;
            files.put(key, file);
            JsonObject answer = new JsonObject();
            answer.addProperty("key", key);
            answer.addProperty("hash", hash);
            Http.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } else if (files.containsKey(path.substring(1))) {
            Http.send(exchange, 200, "application/octet-stream", files.get(path.substring(1)));
        } else {
            Http.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parts of a multipart/form-data body by their names. */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        // ISO-8859-1 maps each byte to one char and back, so binary parts survive the split.
        String text = new String(Http.readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String content = part.substring(headersEnd + 4, part.length() - 2);
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
