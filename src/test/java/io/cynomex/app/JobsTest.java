/*
 * One test a job of the app, through the real screen and service as the app joins them, against
 * the API stand-in. The screen is pressed like a user would; the phone's side is host.Phone.
 */
package io.cynomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import api.ApiServer;
import hev.htproxy.TProxyService;
import host.Phone;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer api;
    private Phone phone;
    private ActivityController<MainActivity> controller;
    private MainActivity screen;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start();
        phone = new Phone("org.telegram.messenger", "org.thunderdog.challegram");
        SubscriptionState.load(app);
        VpnState.setStatus(VpnState.Status.DISCONNECTED, "Отключено");
    }

    @After
    public void tearDown() throws Exception {
        if (phone.vpn() != null && VpnState.getStatus() == VpnState.Status.CONNECTED) {
            phone.vpn().onRevoke();
            settle(() -> VpnState.getStatus() == VpnState.Status.DISCONNECTED);
        }
        if (controller != null) controller.pause().stop().destroy();
        api.stop();
    }

    // ─── Jobs ────────────────────────────────────────────────────────────────

    @Test
    public void mainScreenShowsStatusModeAppsAndAccess() throws Exception {
        launch();
        assertEquals("Отключено", text(R.id.tvStatus));
        assertEquals("Подключить", text(R.id.btnToggle));
        assertEquals("Авто", text(R.id.tvSubtitle));
        assertEquals("• Telegram (Google Play) (org.telegram.messenger)\n• Telegram X (org.thunderdog.challegram)",
                text(R.id.tvApps));
        assertEquals(SubscriptionState.statusMessage(), text(R.id.tvSubscriptionStatus));
        assertTrue(visible(R.id.activationRow));
        assertFalse(visible(R.id.cardModes));
        assertFalse(visible(R.id.cardStats));
    }

    @Test
    public void activationWithCode() throws Exception {
        activate("CYNO-MONTH-2024");
        assertEquals("Устройство активировано", ShadowToast.getTextOfLatestToast());
        assertTrue(SubscriptionState.isActive());
        assertTrue(text(R.id.tvSubscriptionStatus).startsWith("Доступ активен\nДо "));
        assertFalse(visible(R.id.activationRow));
        assertTrue(visible(R.id.cardModes));
        assertFalse(visible(R.id.cardStats));
        assertEquals("Авто (Румыния + Нидерланды)", text(R.id.tvSubtitle));
    }

    @Test
    public void emptyCodeAndServerErrorEndInMessages() throws Exception {
        launch();
        click(R.id.btnActivate);
        assertEquals("Введите код активации", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.btnActivate).isEnabled());

        activate("CYNO-NOPE-0000");
        assertEquals("Код не найден. Проверьте правильность ввода.", ShadowToast.getTextOfLatestToast());
        assertFalse(SubscriptionState.hasToken(app));
        assertTrue(visible(R.id.activationRow));
    }

    @Test
    public void extendOpensBot() throws Exception {
        launch();
        click(R.id.btnExtend);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(BuildConfig.BOT_URL, opened.getDataString());
    }

    @Test
    public void connectAndDisconnectWithToggle() throws Exception {
        activate("CYNO-MONTH-2024");
        connect();
        assertEquals("Отключить", text(R.id.btnToggle));
        assertEquals("Подключено · Авто (Румыния + Нидерланды)", text(R.id.tvStatus));
        assertTrue(TProxyService.TProxyIsRunning());
        assertTrue(VpnState.getLogs().contains("xray: balancer auto-balancer"));
        assertEquals(1001, shadowOf(phone.vpn()).getLastForegroundNotificationId());

        click(R.id.btnToggle);
        assertTrue(settle(() -> VpnState.getStatus() == VpnState.Status.DISCONNECTED));
        assertEquals("Подключить", text(R.id.btnToggle));
        assertFalse(TProxyService.TProxyIsRunning());
        assertTrue(VpnState.getLogs().contains("xray: core stopped"));
    }

    @Test
    public void connectWithoutAccessFailsWithMessage() throws Exception {
        launch();
        click(R.id.btnToggle);
        phone.allowVpnConsent(screen);
        assertTrue(settle(() -> VpnState.getStatus() == VpnState.Status.ERROR));
        assertEquals("Нет активной подписки. Активируйте устройство кодом.", text(R.id.tvStatus));
        assertEquals("Подключить", text(R.id.btnToggle));
        assertFalse(TProxyService.TProxyIsRunning());
    }

    @Test
    public void notificationActionAndRevokeDisconnect() throws Exception {
        activate("CYNO-MONTH-2024");
        connect();
        Notification n = shadowOf(phone.vpn()).getLastForegroundNotification();
        assertEquals("Отключить", n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        assertTrue(settle(() -> VpnState.getStatus() == VpnState.Status.DISCONNECTED));
        assertFalse(TProxyService.TProxyIsRunning());

        connect();
        phone.vpn().onRevoke();
        assertTrue(settle(() -> VpnState.getStatus() == VpnState.Status.DISCONNECTED));
        assertFalse(TProxyService.TProxyIsRunning());
    }

    @Test
    public void modeChoiceIsSavedShownAndRestartsTunnel() throws Exception {
        activate("CYNO-MONTH-2024");
        click(R.id.btnModeRo);
        assertEquals(TgVpnService.MODE_GW, TgVpnService.getSavedMode(app));
        assertEquals("Румыния", text(R.id.tvSubtitle));
        assertEquals(R.drawable.bg_mode_selected, background(R.id.btnModeRo));
        assertEquals(R.drawable.bg_mode_unselected, background(R.id.btnModeAuto));

        connect();
        assertTrue(VpnState.getLogs().contains("xray: outbound proxy-gw -> vless"));
        click(R.id.btnModeNl);
        assertTrue(settle(() -> "Подключено · Нидерланды".equals(text(R.id.tvStatus))));
        assertTrue(VpnState.getLogs().contains("xray: outbound proxy-fallback -> vless"));
        assertEquals(R.drawable.bg_mode_selected, background(R.id.btnModeNl));
        assertTrue(TProxyService.TProxyIsRunning());
    }

    @Test
    public void ownerStatistics() throws Exception {
        activate("CYNO-OWNER-0001");
        assertTrue(visible(R.id.cardStats));
        click(R.id.btnStats);
        assertTrue(settle(() -> text(R.id.tvStats).contains("devices: 1")));
        assertTrue(text(R.id.tvStats).contains("active_subscriptions: 1"));
    }

    @Test
    public void resumeChecksAccessAndShowsRevocation() throws Exception {
        activate("CYNO-MONTH-2024");
        revokeThisDeviceOnServer("CYNO-MONTH-2024");
        controller.pause().resume();
        String revoked = "Устройство отвязано. Введите код активации заново.";
        assertTrue(settle(() -> revoked.equals(text(R.id.tvSubscriptionStatus))));
        assertEquals(revoked, ShadowToast.getTextOfLatestToast());
        assertTrue(visible(R.id.activationRow));
        assertFalse(SubscriptionState.hasToken(app));
    }

    @Test
    public void watchdogStopsTunnelWhenAccessEnds() throws Exception {
        activate("CYNO-MONTH-2024");
        connect();
        revokeThisDeviceOnServer("CYNO-MONTH-2024");
        hourlyWatchdogTick();

        String revoked = "Устройство отвязано. Введите код активации заново.";
        assertTrue(settle(() -> VpnState.getStatus() == VpnState.Status.ERROR));
        assertEquals(revoked, VpnState.getMessage());
        assertFalse(TProxyService.TProxyIsRunning());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(revoked, shadowOf(nm).getNotification(1002).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void watchdogKeepsTunnelWhenServerUnreachable() throws Exception {
        activate("CYNO-MONTH-2024");
        connect();
        api.stop();
        hourlyWatchdogTick();
        api = ApiServer.start();
        assertTrue(VpnState.getLogs().contains("Проверка доступа: Нет связи с сервером"));
        settle(() -> true);
        assertEquals(VpnState.Status.CONNECTED, VpnState.getStatus());
        assertTrue(SubscriptionState.isActive());
        assertTrue(TProxyService.TProxyIsRunning());
    }

    /** The watchdog's tick an hour after the last refresh, run at once. */
    private void hourlyWatchdogTick() throws Exception {
        Field last = TgVpnService.class.getDeclaredField("lastRefreshAttemptMs");
        last.setAccessible(true);
        last.setLong(phone.vpn(), System.currentTimeMillis() - 60 * 60 * 1000L);
        Method tick = TgVpnService.class.getDeclaredMethod("watchdogTick");
        tick.setAccessible(true);
        tick.invoke(phone.vpn());
    }

    @Test
    public void deviceKeyIsKeptAndSigns() throws Exception {
        DeviceKeyManager.DeviceInfo first = new DeviceKeyManager(app).getDeviceInfo();
        DeviceKeyManager.DeviceInfo again = new DeviceKeyManager(app).getDeviceInfo();
        assertEquals(64, first.deviceKey.length());
        assertEquals(first.deviceKey, again.deviceKey);
        assertTrue(first.publicKeyPem.startsWith("-----BEGIN PUBLIC KEY-----"));

        byte[] data = "nonce".getBytes(StandardCharsets.UTF_8);
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        Signature verify = Signature.getInstance("SHA256withECDSA");
        verify.initVerify(ks.getCertificate("cynomex_device_key_v1").getPublicKey());
        verify.update(data);
        assertTrue(verify.verify(new DeviceKeyManager(app).sign(data)));
    }

    @Test
    public void accessSurvivesRestartEncrypted() throws Exception {
        activate("CYNO-OWNER-0001");
        String token = SecureStore.get(app, SecureStore.KEY_DEVICE_TOKEN);
        assertNotNull(token);
        for (Object stored : app.getSharedPreferences("tg_tunnel_secure", 0).getAll().values()) {
            assertFalse(String.valueOf(stored).contains(token));
        }
        // A restart: a new process starts with empty memory, and the screen loads what was stored.
        controller.pause().stop().destroy();
        Field subscription = SubscriptionState.class.getDeclaredField("subscription");
        subscription.setAccessible(true);
        subscription.set(null, null);
        Field gateways = SubscriptionState.class.getDeclaredField("gateways");
        gateways.setAccessible(true);
        gateways.set(null, java.util.Collections.emptyList());
        assertFalse(SubscriptionState.isActive());
        launch();
        assertTrue(SubscriptionState.isActive());
        assertTrue(SubscriptionState.isOwner());
        assertEquals(2, SubscriptionState.getGateways().size());
        assertEquals(token, SecureStore.get(app, SecureStore.KEY_DEVICE_TOKEN));
        assertFalse(visible(R.id.activationRow));
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private void launch() throws Exception {
        controller = phone.launch();
        screen = controller.get();
        settle(() -> true);
    }

    private void activate(String code) throws Exception {
        if (screen == null) launch();
        ((TextView) screen.findViewById(R.id.etActivationCode)).setText(code);
        click(R.id.btnActivate);
        assertTrue(settle(() -> screen.findViewById(R.id.btnActivate).isEnabled()
                && ShadowToast.getLatestToast() != null));
    }

    /** Presses the toggle, allows the system's VPN dialog and waits for CONNECTED. */
    private void connect() throws Exception {
        click(R.id.btnToggle);
        phone.allowVpnConsent(screen);
        assertTrue(settle(() -> VpnState.getStatus() == VpnState.Status.CONNECTED
                && "Отключить".equals(text(R.id.btnToggle))));
    }

    /** Another activation of the same device key on the server revokes the token the app holds. */
    private void revokeThisDeviceOnServer(String code) throws Exception {
        String held = SecureStore.get(app, SecureStore.KEY_DEVICE_TOKEN);
        JSONObject resp = new ApiClient().activate(code, new DeviceKeyManager(app).getDeviceInfo());
        assertNotEquals(held, resp.getString("device_token"));
    }

    private boolean settle(BooleanSupplier until) throws InterruptedException {
        return phone.settle(until, 15_000);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int background(int id) {
        return shadowOf(((Button) screen.findViewById(id)).getBackground()).getCreatedFromResId();
    }
}
