/*
 * Sends JSON requests to a versioned HTTP API and turns every outcome into either a parsed
 * JSONObject or an ApiException carrying a string code. The public calls go through post or get.
 * Each calls open to check the base URL, build the endpoint and set headers, then readResponse to
 * read a size-capped body and map the status and any error envelope to a result. Any IOException
 * along the way becomes a NETWORK error, and the connection is disconnected in a finally block.
 * The normalized base URL is the only instance state, and friendlyMessage turns any code into a UI
 * line.
 */
package io.cynomex.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin synchronous client for the TG Tunnel provisioning + status API.
 * Short timeouts, no redirects, structured error codes. Network calls are
 * synchronous and must run off the main thread.
 *
 * The base URL defaults to the API_BASE_URL BuildConfig field. If the base URL
 * is missing or not https, every request fails fast with a CONFIG error.
 */
public final class ApiClient {

    /**
     * These three codes come from the client itself. Other codes come from the server's error
     * envelope or are built as HTTP_<status> in readResponse.
     */
    public static final String ERR_NETWORK = "NETWORK";
    public static final String ERR_BAD_RESPONSE = "BAD_RESPONSE";
    public static final String ERR_CONFIG = "CONFIG";

    /**
     * Connect timeout is 10 s. The read timeout applies to each blocking read and is not a limit
     * on the whole response.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    /**
     * 1 MiB cap on a response body, enforced in readAll.
     */
    private static final int MAX_RESPONSE_BYTES = 1_048_576;

    /** API base URL, no trailing slash. */
    private final String baseUrl;

    public ApiClient() {
        this(BuildConfig.API_BASE_URL);
    }

    /** Visible for tests / explicit configuration. */
    public ApiClient(String baseUrl) {
        String url = baseUrl == null ? "" : baseUrl.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        this.baseUrl = url;
    }

    /** True when the client has a usable https API base URL. */
    public boolean isConfigured() {
        return baseUrl.startsWith("https://") && baseUrl.length() > "https://".length();
    }

    /** POST /api/v1/activate — throws ApiException on server/validation errors. */
    public JSONObject activate(String code, DeviceKeyManager.DeviceInfo device) throws ApiException {
        // If the body can't be built, the BAD_RESPONSE code is thrown before any connection is
        // opened. The null token sends activation without an Authorization header.
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
            body.put("device", device.toJson());
        } catch (JSONException e) {
            throw new ApiException(ERR_BAD_RESPONSE, "Не удалось сформировать запрос");
        }
        return post("/activate", body, null);
    }

    /** POST /api/v1/refresh */
    public JSONObject refresh(String token) throws ApiException {
        // Sends "{}" as the body; the bearer token is the only credential.
        return post("/refresh", new JSONObject(), token);
    }

    /** GET /api/v1/status */
    public JSONObject status(String token) throws ApiException {
        return get("/status", token);
    }

    /** GET /api/v1/stats */
    public JSONObject stats(String token) throws ApiException {
        return get("/stats", token);
    }

    private String endpoint(String path) {
        String prefix = baseUrl.endsWith("/api/v1") ? "" : "/api/v1";
        return baseUrl + prefix + path;
    }

    private JSONObject post(String path, JSONObject body, String token) throws ApiException {
        HttpURLConnection conn = null;
        try {
            conn = open(path, "POST", token);
            // The body is serialized first so its exact byte length is known. Fixed-length
            // streaming then sends Content-Length instead of buffering or chunking.
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload);
            }
            // An ApiException from readResponse passes through unchanged; only IOException is
            // converted to NETWORK.
            return readResponse(conn);
        } catch (IOException e) {
            throw networkError(e);
        } finally {
            // Runs on success and on every failure, including ApiException, so the connection is
            // always released.
            if (conn != null) conn.disconnect();
        }
    }

    private JSONObject get(String path, String token) throws ApiException {
        HttpURLConnection conn = null;
        try {
            conn = open(path, "GET", token);
            return readResponse(conn);
        } catch (IOException e) {
            throw networkError(e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private HttpURLConnection open(String path, String method, String token)
            throws IOException, ApiException {
        // Checked before any network I/O, so an unconfigured client fails fast with CONFIG.
        if (!isConfigured()) {
            throw new ApiException(ERR_CONFIG, "Не настроен адрес API (API_BASE_URL)");
        }
        URL url;
        try {
            url = new URL(endpoint(path));
        } catch (MalformedURLException e) {
            throw new ApiException(ERR_CONFIG, "Некорректный адрес API");
        }
        // openConnection does not connect yet. The request goes out at getOutputStream or
        // getResponseCode, so the settings below still apply.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setUseCaches(false);
        // Redirects are not followed. A 3xx reaches readResponse as a non-2xx status and becomes
        // an HTTP_3xx error.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent",
                "CynoMex-Android/" + BuildConfig.VERSION_NAME);
        // A null or empty token means no Authorization header.
        if (token != null && !token.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        return conn;
    }

    private JSONObject readResponse(HttpURLConnection conn) throws IOException, ApiException {
        int status = conn.getResponseCode();
        // For status 400 and above, getInputStream would throw, so the error stream is read
        // instead. A null error stream (no body) counts as empty.
        InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String raw = stream == null ? "" : readAll(stream);

        JSONObject json = null;
        // An empty or non-JSON body leaves json null, which the status checks below handle.
        if (!raw.isEmpty()) {
            try {
                json = new JSONObject(raw);
            } catch (JSONException ignored) {
                // non-JSON body (e.g. proxy/Cloudflare page)
            }
        }

        // A 2xx must carry a JSON object. An empty 204, for example, becomes BAD_RESPONSE with
        // status 204.
        if (status >= 200 && status < 300) {
            if (json == null) {
                throw new ApiException(ERR_BAD_RESPONSE, "Некорректный ответ сервера", status);
            }
            return json;
        }

        // Non-2xx: surface the API envelope {"error":{"code","message"}} when present.
        if (json != null) {
            // Example: a 403 with {"error":{"code":"DEVICE_LIMIT","message":"m"}} throws
            // DEVICE_LIMIT with "m". With {"error":{}} it throws HTTP_403 with the generic text.
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                String code = error.optString("code", "");
                String message = error.optString("message", "");
                if (code.isEmpty()) code = "HTTP_" + status;
                if (message.isEmpty()) message = "Ошибка сервера (" + status + ")";
                throw new ApiException(code, message, status);
            }
        }
        // Fallback when there is no JSON or no error object, such as an HTML page on a 502, which
        // gives code HTTP_502.
        throw new ApiException("HTTP_" + status, "Ошибка сервера (" + status + ")", status);
    }

    private static String readAll(InputStream stream) throws IOException {
        // Try-with-resources also closes the stream that was passed in.
        try (InputStream in = stream; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int total = 0;
            int read;
            // The total is checked before writing, so the buffer never exceeds the cap. Exactly
            // 1,048,576 bytes passes; one byte more throws an IOException, which post and get
            // report as NETWORK.
            while ((read = in.read(chunk)) != -1) {
                total += read;
                if (total > MAX_RESPONSE_BYTES) {
                    throw new IOException("Слишком большой ответ сервера");
                }
                buffer.write(chunk, 0, read);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static ApiException networkError(IOException e) {
        // HTTP status stays 0. A non-empty exception message is appended in parentheses.
        String msg = e.getMessage();
        return new ApiException(ERR_NETWORK,
                "Нет связи с сервером" + ((msg == null || msg.isEmpty()) ? "" : " (" + msg + ")"));
    }

    /** Map a structured code to a Russian line shown in the UI. */
    public static String friendlyMessage(ApiException e) {
        // Guards the switch, since switching on a null String throws NullPointerException.
        String code = e.getCode() == null ? "" : e.getCode();
        switch (code) {
            case ERR_CONFIG:
                return "Не настроен адрес API. Обратитесь к администратору.";
            case ERR_NETWORK:
                return "Нет связи с сервером. Проверьте интернет и повторите.";
            case ERR_BAD_RESPONSE:
                return "Некорректный ответ сервера. Попробуйте позже.";
            // The cases below are codes the server may send in its error envelope.
            case "CODE_INVALID":
                return "Код не найден. Проверьте правильность ввода.";
            case "DEVICE_LIMIT":
                return "Достигнут лимит устройств. Отвяжите лишнее устройство в боте.";
            case "SUB_EXPIRED":
                return "Срок действия доступа истёк или лимит исчерпан. Продлите доступ в боте.";
            case "SUB_BLOCKED":
                return "Доступ заблокирован. Обратитесь к администратору.";
            case "DEVICE_REVOKED":
                return "Устройство отвязано. Введите код активации заново.";
            case "TRIAL_ALREADY_USED":
                return "Пробный доступ уже использован.";
            case "RATE_LIMITED":
                return "Слишком много попыток. Попробуйте через минуту.";
            case "UNAUTHORIZED":
                return "Сессия недействительна. Активируйте устройство заново кодом.";
            default:
                // Unknown codes show the exception's own message. Only a blank message falls back
                // to the generic text with the code.
                String msg = e.getMessage();
                return (msg == null || msg.trim().isEmpty()) ? "Ошибка сервера (" + code + ")" : msg;
        }
    }

    /** API/transport error with a structured code + optional HTTP status. */
    public static final class ApiException extends Exception {
        /**
         * Never null or empty; the constructor substitutes "ERROR".
         */
        private final String code;
        /**
         * 0 when there was no HTTP response: CONFIG, NETWORK, or a request-building failure.
         */
        private final int httpStatus;

        public ApiException(String code, String message) {
            this(code, message, 0);
        }

        public ApiException(String code, String message, int httpStatus) {
            super(message);
            this.code = (code == null || code.isEmpty()) ? "ERROR" : code;
            this.httpStatus = httpStatus;
        }

        public String getCode() {
            return code;
        }

        public int getHttpStatus() {
            return httpStatus;
        }
    }
}
