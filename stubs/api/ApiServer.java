/*
 * Stand-in for the backend API server (https://tunnel-api.example/api/v1), which can't be had here.
 * Serves /activate, /refresh, /status and /stats over HTTPS on this machine (port 443) from its own
 * data (stubs/api/data.json: activation codes and gateways) and in-memory state: devices, tokens,
 * and subscriptions that start at a code's first activation and end after its days. Errors come in
 * the envelope that ApiClient reads: {"error": {"code", "message"}}. The JVM's hosts file
 * (stubs/api/hosts) and trust store (target/api-tls.p12, made by build-res.sh) point the app's
 * unchanged API_BASE_URL here.
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static final class Code {
        final int days;
        final int deviceLimit;
        final boolean owner;
        final boolean blocked;
        /** Set at the first activation; the subscription runs from here for its days. */
        Instant startedAt;

        Code(JSONObject o) {
            days = o.optInt("days");
            deviceLimit = o.optInt("devices", 1);
            owner = o.optBoolean("owner");
            blocked = o.optBoolean("blocked");
        }

        Instant expiresAt() { return startedAt.plus(Duration.ofDays(days)); }

        String status() {
            if (blocked) return "blocked";
            return startedAt != null && expiresAt().isAfter(Instant.now()) ? "active" : "expired";
        }
    }

    private static final class Device {
        final long id;
        final Code code;
        final String deviceKey;
        boolean revoked;

        Device(long id, Code code, String deviceKey) {
            this.id = id;
            this.code = code;
            this.deviceKey = deviceKey;
        }
    }

    private static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Map<String, Code> codes = new LinkedHashMap<>();
    private final JSONArray gateways;
    private final Map<String, Device> devicesByToken = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private long nextDeviceId = 1;

    private ApiServer(JSONObject data) throws Exception {
        JSONArray list = data.getJSONArray("codes");
        for (int i = 0; i < list.length(); i++) {
            codes.put(list.getJSONObject(i).getString("code"), new Code(list.getJSONObject(i)));
        }
        gateways = data.getJSONArray("gateways");

        server = https(443);
        server.createContext("/api/v1/", this::handle);
    }

    /** An HTTPS server on the loopback port (0: any free one) with the certificate of tunnel-api.example. */
    public static HttpsServer https(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("api.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        return https;
    }

    /** Starts a server with fresh state from the data file named by the api.data property. */
    public static ApiServer start() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get(System.getProperty("api.data"))),
                StandardCharsets.UTF_8);
        ApiServer api = new ApiServer(new JSONObject(data));
        api.server.start();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        JSONObject body;
        try {
            body = route(exchange);
        } catch (Failure f) {
            status = f.status;
            body = error(f.code, f.getMessage());
        } catch (JSONException e) {
            status = 400;
            body = error("BAD_REQUEST", "Некорректный запрос");
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private synchronized JSONObject route(HttpExchange exchange) throws Failure, JSONException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        switch (call) {
            case "POST /api/v1/activate": return activate(new JSONObject(readBody(exchange)));
            case "POST /api/v1/refresh":  return access(device(exchange), true);
            case "GET /api/v1/status":    return access(device(exchange), false);
            case "GET /api/v1/stats":     return stats(device(exchange));
            default: throw new Failure(404, "NOT_FOUND", "Нет такого метода API: " + call);
        }
    }

    private JSONObject activate(JSONObject request) throws Failure, JSONException {
        JSONObject deviceInfo = request.optJSONObject("device");
        String deviceKey = deviceInfo == null ? "" : deviceInfo.optString("device_key", "");
        if (deviceKey.isEmpty()) throw new Failure(400, "BAD_REQUEST", "Нет ключа устройства");
        Code code = codes.get(request.optString("code", "").trim());
        if (code == null) throw new Failure(404, "CODE_INVALID", "Код не найден");
        if (code.blocked) throw new Failure(403, "SUB_BLOCKED", "Доступ заблокирован");
        if (code.startedAt == null) code.startedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        if (!"active".equals(code.status())) throw new Failure(403, "SUB_EXPIRED", "Срок действия кода истёк");

        int others = 0;
        for (Device d : devicesByToken.values()) {
            if (d.code != code || d.revoked) continue;
            // Повторная активация того же устройства отзывает его прежний токен
            if (d.deviceKey.equals(deviceKey)) d.revoked = true; else others++;
        }
        if (others >= code.deviceLimit) throw new Failure(403, "DEVICE_LIMIT", "Достигнут лимит устройств");

        byte[] raw = new byte[24];
        random.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte b : raw) token.append(String.format("%02x", b & 0xFF));
        Device device = new Device(nextDeviceId++, code, deviceKey);
        devicesByToken.put(token.toString(), device);
        return access(device, true).put("device_token", token.toString()).put("device_id", device.id);
    }

    private Device device(HttpExchange exchange) throws Failure {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Device device = auth != null && auth.startsWith("Bearer ")
                ? devicesByToken.get(auth.substring("Bearer ".length())) : null;
        if (device == null) throw new Failure(401, "UNAUTHORIZED", "Токен устройства не найден");
        if (device.revoked) throw new Failure(403, "DEVICE_REVOKED", "Устройство отвязано");
        return device;
    }

    private JSONObject access(Device device, boolean withGateways) throws JSONException {
        Code code = device.code;
        JSONObject subscription = new JSONObject()
                .put("status", code.status())
                .put("expires_at", code.expiresAt().toString())
                .put("owner", code.owner);
        JSONObject response = new JSONObject().put("subscription", subscription);
        return withGateways ? response.put("gateways", gateways) : response;
    }

    private JSONObject stats(Device device) throws Failure, JSONException {
        if (!device.code.owner) throw new Failure(403, "FORBIDDEN", "Статистика доступна только владельцу");
        int activated = 0, active = 0, devices = 0;
        for (Code c : codes.values()) {
            if (c.startedAt != null) activated++;
            if (c.startedAt != null && "active".equals(c.status())) active++;
        }
        for (Device d : devicesByToken.values()) if (!d.revoked) devices++;
        return new JSONObject()
                .put("codes", codes.size())
                .put("activated_codes", activated)
                .put("active_subscriptions", active)
                .put("devices", devices);
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(HttpExchange exchange) {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
