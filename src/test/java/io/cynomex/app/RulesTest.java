/*
 * The rules the jobs rest on: error codes and messages, the API's error envelope, access status
 * and refresh errors, gateway parsing, and the core config per mode.
 */
package io.cynomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpsServer;

import api.ApiServer;
import host.AndroidKeyStoreProvider;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String GW = "{\"key\":\"gw\",\"label\":\"Румыния\",\"host\":\"ro.example\",\"port\":443,"
            + "\"sni\":\"s\",\"pub_key\":\"p\",\"short_id\":\"1\",\"uuid\":\"u1\"}";
    private static final String NL = "{\"key\":\"nl\",\"label\":\"Нидерланды\",\"host\":\"nl.example\",\"port\":8443,"
            + "\"sni\":\"s\",\"pub_key\":\"p\",\"short_id\":\"2\",\"uuid\":\"u2\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        SubscriptionState.load(app);
    }

    // ─── ApiClient ───────────────────────────────────────────────────────────

    @Test
    public void friendlyMessageMapsCodesAndFallsBack() {
        assertEquals("Достигнут лимит устройств. Отвяжите лишнее устройство в боте.",
                ApiClient.friendlyMessage(new ApiClient.ApiException("DEVICE_LIMIT", "x")));
        assertEquals("Нет связи с сервером. Проверьте интернет и повторите.",
                ApiClient.friendlyMessage(new ApiClient.ApiException(ApiClient.ERR_NETWORK, "x")));
        assertEquals("Сервер занят", ApiClient.friendlyMessage(new ApiClient.ApiException("BUSY", "Сервер занят")));
        assertEquals("Ошибка сервера (HTTP_502)", ApiClient.friendlyMessage(new ApiClient.ApiException("HTTP_502", " ")));
    }

    @Test
    public void errorEnvelopeAndBadBodiesBecomeCodes() throws Exception {
        assertError(403, "{\"error\":{\"code\":\"DEVICE_LIMIT\",\"message\":\"m\"}}", "DEVICE_LIMIT", "m");
        assertError(403, "{\"error\":{}}", "HTTP_403", "Ошибка сервера (403)");
        assertError(502, "<html>Bad gateway</html>", "HTTP_502", "Ошибка сервера (502)");
        assertError(200, "<html>ok</html>", ApiClient.ERR_BAD_RESPONSE, "Некорректный ответ сервера");
        assertEquals(ApiClient.ERR_CONFIG, codeOf(new ApiClient("http://tunnel-api.example")));
        assertEquals(ApiClient.ERR_NETWORK, codeOf(new ApiClient("https://tunnel-api.example:1")));
    }

    private static void assertError(int status, String body, String code, String message) throws Exception {
        HttpsServer server = ApiServer.https(0);
        server.createContext("/api/v1/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            ApiClient client = new ApiClient("https://tunnel-api.example:" + server.getAddress().getPort());
            client.status("token");
            throw new AssertionError("no error for " + body);
        } catch (ApiClient.ApiException e) {
            assertEquals(code, e.getCode());
            assertEquals(message, e.getMessage());
            assertEquals(status, e.getHttpStatus());
        } finally {
            server.stop(0);
        }
    }

    private static String codeOf(ApiClient client) {
        try {
            client.stats("token");
            return null;
        } catch (ApiClient.ApiException e) {
            return e.getCode();
        }
    }

    // ─── SubscriptionState ───────────────────────────────────────────────────

    @Test
    public void statusFollowsServerStatusAndExpiry() throws Exception {
        assertEquals(SubscriptionState.Status.NONE, statusAfterActivation(null));
        assertEquals(SubscriptionState.Status.ACTIVE,
                statusAfterActivation(new JSONObject().put("status", "active").put("expires_at", Instant.now().plusSeconds(3600))));
        assertEquals(SubscriptionState.Status.EXPIRED,
                statusAfterActivation(new JSONObject().put("status", "active").put("expires_at", Instant.now().minusSeconds(1))));
        assertEquals(SubscriptionState.Status.EXPIRED,
                statusAfterActivation(new JSONObject().put("status", "active").put("expires_at", "завтра")));
        assertEquals(SubscriptionState.Status.ACTIVE, statusAfterActivation(new JSONObject().put("status", "active")));
        assertEquals(SubscriptionState.Status.EXPIRED, statusAfterActivation(new JSONObject()));
        assertEquals(SubscriptionState.Status.BLOCKED, statusAfterActivation(new JSONObject().put("status", "blocked")));
    }

    private SubscriptionState.Status statusAfterActivation(JSONObject sub) throws Exception {
        JSONObject resp = new JSONObject().put("device_token", "t").put("device_id", 7)
                .put("gateways", new JSONArray("[" + GW + "]"));
        if (sub != null) resp.put("subscription", sub);
        assertEquals(sub != null, SubscriptionState.applyActivation(app, resp));
        return SubscriptionState.getStatus();
    }

    @Test
    public void refreshErrorsEndOrKeepAccess() throws Exception {
        activateFor(3600);
        assertNull(SubscriptionState.handleRefreshError(app, new ApiClient.ApiException(ApiClient.ERR_NETWORK, "x")));
        assertTrue(SubscriptionState.isActive());

        assertEquals("Доступ заблокирован. Обратитесь к администратору.",
                SubscriptionState.handleRefreshError(app, new ApiClient.ApiException("SUB_BLOCKED", "x")));
        assertEquals(SubscriptionState.Status.BLOCKED, SubscriptionState.getStatus());
        assertTrue(SubscriptionState.hasToken(app));

        activateFor(3600);
        SubscriptionState.handleRefreshError(app, new ApiClient.ApiException("SUB_EXPIRED", "x"));
        assertEquals(SubscriptionState.Status.EXPIRED, SubscriptionState.getStatus());

        String msg = SubscriptionState.handleRefreshError(app, new ApiClient.ApiException("UNAUTHORIZED", "x"));
        assertEquals(SubscriptionState.Status.NONE, SubscriptionState.getStatus());
        assertEquals(msg, SubscriptionState.statusMessage());
        assertFalse(SubscriptionState.hasToken(app));
        assertTrue(SubscriptionState.getGateways().isEmpty());
    }

    @Test
    public void refreshWithoutGatewaysKeepsCachedList() throws Exception {
        activateFor(3600);
        assertTrue(SubscriptionState.applyRefresh(app, new JSONObject().put("subscription",
                new JSONObject().put("status", "active").put("owner", true))));
        assertEquals(1, SubscriptionState.getGateways().size());
        assertTrue(SubscriptionState.isOwner());
        assertFalse(SubscriptionState.applyRefresh(app, new JSONObject()));
    }

    private void activateFor(long seconds) throws Exception {
        statusAfterActivation(new JSONObject().put("status", "active").put("expires_at", Instant.now().plusSeconds(seconds)));
    }

    // ─── GatewayConfig ───────────────────────────────────────────────────────

    @Test
    public void gatewaysParseDropInvalidAndNameBlankLabels() throws Exception {
        JSONObject noPort = new JSONObject(GW).put("label", "—");
        noPort.remove("port");
        JSONObject blankNl = new JSONObject(NL).put("label", " ** ");
        String raw = new JSONArray().put(noPort).put(blankNl)
                .put(new JSONObject(GW).put("port", 70000))
                .put(new JSONObject(GW).put("uuid", " "))
                .put("not an object").toString();
        List<GatewayConfig> list = GatewayConfig.listFromJson(raw);
        assertEquals(2, list.size());
        assertEquals(443, list.get(0).port);
        assertEquals("Шлюз", list.get(0).label);
        assertEquals("Резерв", list.get(1).label);
        assertEquals("p", list.get(1).pubKey);
        assertTrue(GatewayConfig.listFromJson("{broken").isEmpty());
        assertEquals(list.get(1).uuid, GatewayConfig.listFromJson(GatewayConfig.listToJson(list)).get(1).uuid);
    }

    // ─── Core config per mode ────────────────────────────────────────────────

    @Test
    public void coreConfigPerMode() throws Exception {
        List<GatewayConfig> two = GatewayConfig.listFromJson("[" + GW + "," + NL + "]");
        List<GatewayConfig> one = GatewayConfig.listFromJson("[" + GW + "]");

        JSONObject auto = config(TgVpnService.MODE_AUTO, two);
        assertEquals("[\"proxy-gw\",\"proxy-fallback\"]", tags(auto));
        assertEquals("auto-balancer", auto.getJSONObject("routing").getJSONArray("balancers").getJSONObject(0).getString("tag"));
        assertEquals(10808, auto.getJSONArray("inbounds").getJSONObject(0).getInt("port"));

        JSONObject gw = config(TgVpnService.MODE_GW, two);
        assertEquals("[\"proxy-gw\"]", tags(gw));
        assertFalse(gw.has("routing"));
        JSONObject nl = config(TgVpnService.MODE_NL, two);
        assertEquals("[\"proxy-fallback\"]", tags(nl));
        assertTrue(nl.getJSONArray("outbounds").toString().contains("nl.example"));
        assertEquals("[\"proxy-gw\"]", tags(config(TgVpnService.MODE_NL, one)));
        assertEquals("[\"proxy-gw\"]", tags(config(TgVpnService.MODE_AUTO, one)));
    }

    private static JSONObject config(String mode, List<GatewayConfig> gateways) throws Exception {
        Method build = TgVpnService.class.getDeclaredMethod("buildXrayConfig", String.class, List.class);
        build.setAccessible(true);
        return (JSONObject) build.invoke(Robolectric.buildService(TgVpnService.class).get(), mode, gateways);
    }

    private static String tags(JSONObject config) throws Exception {
        JSONArray tags = new JSONArray();
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) tags.put(outbounds.getJSONObject(i).getString("tag"));
        return tags.toString();
    }
}
