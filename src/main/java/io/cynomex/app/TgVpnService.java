package io.cynomex.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import hev.htproxy.TProxyService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TG Tunnel VPN.
 *
 * Архитектура:
 *   xray-core  → SOCKS5 127.0.0.1:10808
 *   hev-socks5-tunnel → связывает TUN-интерфейс с SOCKS5
 *
 * Режимы (mode в SharedPreferences):
 *   "auto" → оба шлюза с балансировкой (по умолчанию)
 *   "gw"   → только первый шлюз
 *   "nl"   → только второй шлюз
 */
public class TgVpnService extends VpnService {
    /**
     * onStartCommand treats any action other than STOP and RESTART as a start, including a null
     * intent.
     */
    public static final String ACTION_START = "io.cynomex.app.START";
    public static final String ACTION_STOP  = "io.cynomex.app.STOP";
    public static final String ACTION_RESTART = "io.cynomex.app.RESTART";
    /**
     * When this extra is present, the stop ends in ERROR status with its text instead of
     * DISCONNECTED.
     */
    public static final String EXTRA_STOP_NOTICE = "io.cynomex.app.STOP_NOTICE";

    public static final String PREFS_NAME = "tg_tunnel_prefs";
    /**
     * getSavedMode reads any stored value other than gw or nl back as auto.
     */
    public static final String KEY_MODE = "server_mode_v2";

    public static final String MODE_AUTO = "auto";
    public static final String MODE_GW   = "gw";    // только первый шлюз
    public static final String MODE_NL   = "nl";    // только второй шлюз

    private static final String CHANNEL_ID     = "tg_tunnel_vpn";
    /**
     * The ongoing foreground notification uses this id, and notifyUser posts under NOTIFICATION_ID
     * + 1 so that a warning does not replace it.
     */
    private static final int    NOTIFICATION_ID = 1001;

    /**
     * Both buildXrayConfig (SOCKS inbound) and writeTProxyConfig (SOCKS target) use this constant,
     * which is what links the two halves of the chain.
     */
    private static final int SOCKS_PORT = 10808;

    /**
     * Checked only on 60-second watchdog ticks, so a refresh runs on the first tick at least an
     * hour after the last attempt.
     */
    private static final long REFRESH_INTERVAL_MS = 60 * 60 * 1000L;
    private static final long WATCHDOG_PERIOD_SEC = 60;

    /**
     * The single thread serializes every lifecycle task, so a RESTART queued behind a STOP runs
     * only after the stop has fully finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private volatile CoreController coreController;
    private volatile ParcelFileDescriptor tunInterface;
    /**
     * Set true only after the whole start succeeds. While it is true, startVpn just restores the
     * active notification and reports CONNECTED, so a repeated START does not rebuild the tunnel.
     */
    private volatile boolean running = false;
    /**
     * Updated at start and before each watchdog refresh attempt, even one that fails, so a failing
     * server is retried hourly and not on every tick.
     */
    private volatile long lastRefreshAttemptMs = 0L;
    /**
     * Replaced on each start. stopWatchdog nulls it before shutting it down.
     */
    private volatile ScheduledExecutorService watchdog;

    // ─── Helpers ─────────────────────────────────────────────────────────────

    public static String getSavedMode(Context context) {
        // Normalizes the stored value: for example, a stored "xx" or a missing key both return
        // MODE_AUTO.
        String m = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(KEY_MODE, MODE_AUTO);
        if (!MODE_GW.equals(m) && !MODE_NL.equals(m)) m = MODE_AUTO;
        return m;
    }

    /**
     * Stores the value without validation, because getSavedMode normalizes it on read. apply()
     * writes asynchronously.
     */
    public static void saveMode(Context context, String mode) {
        context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit().putString(KEY_MODE, mode).apply();
    }

    /**
     * Builds the label from the current gateway list. With one gateway, its label is returned
     * whatever the mode. With two or more, gw maps to index 0, nl to index 1, and anything else
     * gives "Авто (first + second)".
     */
    public static String modeLabel(Context context, String mode) {
        List<GatewayConfig> gws = SubscriptionState.getGateways();
        if (gws.isEmpty()) return "Авто";
        if (gws.size() == 1) return gws.get(0).label;
        if (MODE_GW.equals(mode)) return gws.get(0).label;
        if (MODE_NL.equals(mode)) return gws.get(1).label;
        return "Авто (" + gws.get(0).label + " + " + gws.get(1).label + ")";
    }

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // A failure here is only logged. The start continues, and any later core error is caught
        // in startVpn.
        try { Libv2ray.initCoreEnv(getFilesDir().getAbsolutePath(), ""); }
        catch (Throwable t) { VpnState.log("initCoreEnv: " + t.getMessage()); }
        // Loads the saved subscription so that getGateways and modeLabel have data before the
        // first start.
        SubscriptionState.load(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts this sticky service, is handled as a start.
        String action = (intent != null) ? intent.getAction() : ACTION_START;
        if (ACTION_STOP.equals(action)) {
            final String stopNotice = (intent != null) ? intent.getStringExtra(EXTRA_STOP_NOTICE) : null;
            // The notice is read on the calling thread and captured, because the intent is not
            // used once the task runs on the executor.
            executor.execute(() -> stopVpn(stopNotice));
            return START_NOT_STICKY;
        }
        if (ACTION_RESTART.equals(action)) {
            // The foreground notification is posted right away on the calling thread. Clearing
            // resources and running before startVpn forces a full rebuild; without it startVpn
            // would see running and only report status.
            startForegroundSafe("Переключение сервера...");
            executor.execute(() -> { cleanupResources(); running = false; startVpn(); });
            return START_STICKY;
        }
        startForegroundSafe("Подключение...");
        executor.execute(this::startVpn);
        return START_STICKY;
    }

    /**
     * Revocation by the system is queued as a plain stop, ending in DISCONNECTED.
     */
    @Override public void onRevoke() { executor.execute(() -> stopVpn(null)); super.onRevoke(); }
    /**
     * running is cleared first so that a queued watchdog stop finds it false and does nothing.
     * shutdown() still runs tasks already queued, including this cleanup, but rejects new ones.
     */
    @Override public void onDestroy() { running = false; executor.execute(this::cleanupResources); executor.shutdown(); super.onDestroy(); }

    // ─── Start ───────────────────────────────────────────────────────────────

    private void startVpn() {
        String savedMode = getSavedMode(this);
        if (running) {
            startForegroundSafe("Активно · " + modeLabel(this, savedMode));
            VpnState.setStatus(VpnState.Status.CONNECTED, "Подключено · " + modeLabel(this, savedMode));
            return;
        }
        VpnState.setStatus(VpnState.Status.CONNECTING, "Проверка доступа...");

        // The token is read from SecureStore. Without one, the start fails before any network
        // call.
        String token = SecureStore.get(this, SecureStore.KEY_DEVICE_TOKEN);
        if (token == null || token.isEmpty()) {
            failStart("Нет активной подписки. Активируйте устройство кодом.");
            return;
        }
        // Reloaded before the refresh so that the cached access can serve as the fallback if the
        // server cannot be reached.
        SubscriptionState.load(this);

        try {
            // A false result from applyRefresh is only logged, and the start goes on.
            boolean synced = SubscriptionState.applyRefresh(this, new ApiClient().refresh(token));
            if (!synced) {
                VpnState.log("Не удалось сохранить обновлённый статус доступа");
            }
        } catch (ApiClient.ApiException e) {
            // A non-null message from handleRefreshError means the error requires ending access,
            // so the start fails with it. A null message means the cached access may still be used
            // if it is active.
            String clearMessage = SubscriptionState.handleRefreshError(this, e);
            if (clearMessage != null) {
                failStart(clearMessage);
                return;
            }
            if (!SubscriptionState.isActive()) {
                failStart(SubscriptionState.statusMessage());
                return;
            }
            VpnState.log("Сервер недоступен (" + e.getMessage() + "), используется сохранённый доступ");
        }

        // Re-checked after a successful refresh, because the new status may itself be inactive.
        if (!SubscriptionState.isActive()) {
            failStart(SubscriptionState.statusMessage());
            return;
        }
        List<GatewayConfig> gatewayList = SubscriptionState.getGateways();
        if (gatewayList.isEmpty()) {
            failStart("Список серверов не получен. Попробуйте позже.");
            return;
        }

        // Read again here, because modeLabel and buildXrayConfig must reflect the state after the
        // refresh.
        String mode = getSavedMode(this);
        VpnState.setStatus(VpnState.Status.CONNECTING, "Запуск · " + modeLabel(this, mode) + "...");

        try {
            List<String> packages = TelegramApps.findInstalledPackages(this);
            if (packages.isEmpty()) { failStart("Telegram не найден на устройстве"); return; }

            VpnState.log("Xray version: " + Libv2ray.checkVersionX());
            VpnState.log("Режим: " + modeLabel(this, mode));

            // Only status strings are used: each non-empty one is logged, and every callback
            // returns 0.
            CoreCallbackHandler handler = new CoreCallbackHandler() {
                @Override public long startup()  { return 0; }
                @Override public long shutdown() { return 0; }
                @Override public long onEmitStatus(long code, String status) {
                    if (status != null && !status.isEmpty()) VpnState.log("xray: " + status);
                    return 0;
                }
            };

            JSONObject config = buildXrayConfig(mode, gatewayList);
            coreController = Libv2ray.newCoreController(handler);
            // The core is started first so that the SOCKS inbound is listening before the TUN
            // traffic is handed to it.
            coreController.startLoop(config.toString(), 0);
            VpnState.log("Xray SOCKS5 запущен на 127.0.0.1:" + SOCKS_PORT);

            // VPN tunnel
            Builder builder = new Builder()
                    .setSession("TG Tunnel")
                    .setMtu(8500)
                    .addAddress("10.10.14.1", 30)
                    .addRoute("0.0.0.0", 0)
                    .addAddress("fd00:1::1", 126)
                    .addRoute("::", 0)
                    .addDnsServer("1.1.1.1")
                    .addDnsServer("8.8.8.8");

            // addAllowedApplication throws for a package that is not installed, so such packages
            // are skipped. If none is added, the start fails, because a VpnService builder with no
            // allowed apps routes every app through the VPN.
            int count = 0;
            for (String pkg : packages) {
                try { builder.addAllowedApplication(pkg); count++; VpnState.log("В туннеле: " + pkg); }
                catch (PackageManager.NameNotFoundException ignored) {}
            }
            if (count == 0) throw new IllegalStateException("Не удалось добавить Telegram в VpnService");

            // establish() can return null, for example when VPN permission has not been granted.
            // The exception routes this to failStart.
            tunInterface = builder.establish();
            if (tunInterface == null) throw new IllegalStateException("VpnService.establish() вернул null (нет разрешения VPN)");

            File tproxyFile = writeTProxyConfig();
            // Only the raw fd is passed. tunInterface stays owned here and is closed in
            // cleanupResources after the tunnel has been stopped.
            boolean tProxyStarted = TProxyService.TProxyStartService(
                    tproxyFile.getAbsolutePath(), tunInterface.getFd());
            if (!tProxyStarted) throw new IllegalStateException("TProxyStartService вернул false");

            // These steps run only after every part has started. The refresh clock starts now, so
            // the first watchdog refresh comes about an hour after connecting.
            running = true;
            lastRefreshAttemptMs = System.currentTimeMillis();
            startWatchdog();
            startForegroundSafe("Активно · " + modeLabel(this, mode));
            VpnState.setStatus(VpnState.Status.CONNECTED, "Подключено · " + modeLabel(this, mode));

        } catch (Throwable t) {
            // Any throwable, including one from a half-finished start, ends in failStart, and its
            // cleanup tears down whatever was already created.
            failStart("Ошибка: " + safeMessage(t));
        }
    }

    /**
     * Reports ERROR, releases everything, and stops the service. It is used for every failed
     * start.
     */
    private void failStart(String message) {
        VpnState.setStatus(VpnState.Status.ERROR, message);
        cleanupResources();
        running = false;
        stopForegroundCompat();
        stopSelf();
    }

    /**
     * Runs on the executor. A non-null notice means a forced stop, reported as ERROR.
     */
    private void stopVpn(String stopNotice) {
        VpnState.log(stopNotice != null ? "Остановка туннеля: " + stopNotice : "Остановка туннеля...");
        cleanupResources();
        running = false;
        if (stopNotice != null) {
            VpnState.setStatus(VpnState.Status.ERROR, stopNotice);
        } else {
            VpnState.setStatus(VpnState.Status.DISCONNECTED, "Отключено");
        }
        stopForegroundCompat();
        stopSelf();
    }

    /**
     * Order matters: the watchdog is stopped first so it cannot queue another stop, and the tunnel
     * is stopped before the fd it reads is closed. Each step has its own try so that one failure
     * does not skip the rest, and the fields are nulled so that a repeated cleanup does nothing.
     */
    private void cleanupResources() {
        stopWatchdog();
        try { if (TProxyService.TProxyIsRunning()) TProxyService.TProxyStopService(); } catch (Throwable ignored) {}
        try { if (tunInterface != null) { tunInterface.close(); tunInterface = null; } } catch (Throwable ignored) {}
        try { if (coreController != null) { coreController.stopLoop(); coreController = null; } } catch (Throwable ignored) {}
    }

    // ─── Watchdog ─────────────────────────────────────────────────────────────

    private void startWatchdog() {
        // Stopping any earlier scheduler first ensures that a restart never leaves two watchdogs
        // running.
        stopWatchdog();
        // A daemon thread, so the watchdog does not keep the process alive.
        watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "tg-sub-watchdog"); t.setDaemon(true); return t;
        });
        // The first tick comes 60 s after the start, and each later tick comes 60 s after the
        // previous one finishes.
        watchdog.scheduleWithFixedDelay(
                this::watchdogTick, WATCHDOG_PERIOD_SEC, WATCHDOG_PERIOD_SEC, TimeUnit.SECONDS);
    }

    private void stopWatchdog() {
        // The field is swapped to null before shutdownNow, which interrupts a tick that is
        // running.
        ScheduledExecutorService wd = watchdog; watchdog = null;
        if (wd != null) wd.shutdownNow();
    }

    /**
     * Chooses a stop message in three cases: access already inactive, a missing token at refresh
     * time, or a refresh that leaves access inactive or fails with an error that clears access.
     * Other errors are only logged.
     */
    private void watchdogTick() {
        if (!running) return;
        String clearMessage = null;

        if (!SubscriptionState.isActive()) {
            clearMessage = SubscriptionState.statusMessage();
        } else if (System.currentTimeMillis() - lastRefreshAttemptMs >= REFRESH_INTERVAL_MS) {
            // The timestamp is set before the attempt, so even a failed or throwing refresh waits
            // a full interval before the next try.
            lastRefreshAttemptMs = System.currentTimeMillis();
            String token = SecureStore.get(this, SecureStore.KEY_DEVICE_TOKEN);
            if (token == null || token.isEmpty()) {
                // Нет токена — доступ сбрасывается, туннель останавливается
                SubscriptionState.clearAccess(this, "Нет активной подписки. Активируйте устройство кодом.");
                clearMessage = SubscriptionState.statusMessage();
            } else {
                try {
                    SubscriptionState.applyRefresh(this, new ApiClient().refresh(token));
                    if (!SubscriptionState.isActive()) {
                        clearMessage = SubscriptionState.statusMessage();
                    }
                } catch (ApiClient.ApiException e) {
                    // A null result means the error does not require disconnecting, so the tunnel
                    // keeps running on the cached access.
                    clearMessage = SubscriptionState.handleRefreshError(this, e);
                    if (clearMessage == null) {
                        // Ошибка не требует отключения — продолжаем
                        VpnState.log("Проверка доступа: " + e.getMessage());
                    }
                } catch (Throwable t) {
                    // Any other throwable is caught so that it cannot escape the task, because an
                    // uncaught exception would cancel all later scheduled runs.
                    VpnState.log("Проверка доступа: " + safeMessage(t));
                }
            }
        }

        if (clearMessage != null) {
            final String msg = clearMessage;
            // The stop is handed to the lifecycle executor and rechecks running there, so a stop
            // or restart already completed in between is not repeated.
            executor.execute(() -> { if (!running) return; notifyUser(msg); stopVpn(msg); });
        }
    }

    private void notifyUser(String message) {
        try {
            // On Android 13 and later, the warning is skipped silently when notification
            // permission is missing. Any other failure in posting is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return;
            // Request code 2 keeps this PendingIntent distinct from codes 0 and 1 used by the
            // foreground notification.
            PendingIntent openApp = PendingIntent.getActivity(this, 2,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("TG Tunnel")
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setAutoCancel(true).setContentIntent(openApp).build();
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFICATION_ID + 1, n);
        } catch (Throwable ignored) {}
    }

    /**
     * Falls back to the class name when there is no message, for example a NullPointerException
     * with a null message yields "NullPointerException".
     */
    private static String safeMessage(Throwable t) {
        String msg = t.getMessage();
        return (msg != null && !msg.isEmpty()) ? msg : t.getClass().getSimpleName();
    }

    // ─── TProxy config ───────────────────────────────────────────────────────

    private File writeTProxyConfig() throws Exception {
        // Written to the cache directory and overwritten on each start, so it always reflects the
        // current constants.
        File file = new File(getCacheDir(), "tproxy.yml");
        String yaml =
            "tunnel:\n" +
            "  mtu: 8500\n" +
            "  ipv4: 10.10.14.1\n" +
            "  ipv6: 'fd00:1::1'\n" +
            "socks5:\n" +
            "  port: " + SOCKS_PORT + "\n" +
            "  address: 127.0.0.1\n" +
            "  udp: 'udp'\n" +
            "misc:\n" +
            "  task-stack-size: 81920\n" +
            "  tcp-buffer-size: 65536\n" +
            "  connect-timeout: 10000\n" +
            "  tcp-read-write-timeout: 300000\n" +
            "  udp-read-write-timeout: 60000\n" +
            "  log-level: warn\n";
        try (FileOutputStream os = new FileOutputStream(file)) { os.write(yaml.getBytes(StandardCharsets.UTF_8)); }
        return file;
    }

    // ─── xray config builder ─────────────────────────────────────────────────

    /**
     * Строит outbound VLESS для одного шлюза.
     */
    private JSONObject buildVlessOutbound(String tag, GatewayConfig gw) throws JSONException {
        // Maps one GatewayConfig into a VLESS outbound over TCP with REALITY security. The tag is
        // what the observatory and the balancer match on.
        JSONObject userConfig = new JSONObject()
                .put("id", gw.uuid)
                .put("encryption", "none")
                .put("flow", "xtls-rprx-vision");

        JSONObject vnextEntry = new JSONObject()
                .put("address", gw.host)
                .put("port", gw.port)
                .put("users", new JSONArray().put(userConfig));

        JSONObject settings = new JSONObject()
                .put("vnext", new JSONArray().put(vnextEntry));

        JSONObject realitySettings = new JSONObject()
                .put("serverName", gw.sni)
                .put("fingerprint", "chrome")
                .put("publicKey", gw.pubKey)
                .put("shortId", gw.shortId);

        JSONObject stream = new JSONObject()
                .put("network", "tcp")
                .put("security", "reality")
                .put("realitySettings", realitySettings);

        return new JSONObject()
                .put("tag", tag)
                .put("protocol", "vless")
                .put("settings", settings)
                .put("streamSettings", stream);
    }

    /**
     * @param mode         MODE_GW / MODE_NL / MODE_AUTO
     * @param gatewayList  список шлюзов: [0]=gw, [1]=nl
     */
    private JSONObject buildXrayConfig(String mode, List<GatewayConfig> gatewayList) throws JSONException {
        // Builds the full core config: DNS, a SOCKS inbound on SOCKS_PORT, and one or two
        // outbounds chosen by mode and by the number of gateways.
        JSONObject config = new JSONObject();
        config.put("log", new JSONObject().put("loglevel", "warning"));
        config.put("dns", new JSONObject().put("servers",
                new JSONArray().put("1.1.1.1").put("8.8.8.8")));

        // SOCKS5 inbound — hev-socks5-tunnel подключается сюда
        JSONObject inbound = new JSONObject()
                .put("tag", "socks-in")
                .put("listen", "127.0.0.1")
                .put("port", SOCKS_PORT)
                .put("protocol", "socks")
                .put("settings", new JSONObject().put("auth", "noauth").put("udp", true))
                .put("sniffing", new JSONObject()
                        .put("enabled", true)
                        .put("destOverride", new JSONArray().put("http").put("tls").put("quic")));
        config.put("inbounds", new JSONArray().put(inbound));

        // gatewayList must be non-empty; startVpn checks this before calling. Entries beyond index
        // 1 are ignored.
        GatewayConfig gw    = gatewayList.get(0);
        GatewayConfig nl    = gatewayList.size() > 1 ? gatewayList.get(1) : null;

        // Traced cases: gw with two gateways gives proxy-gw only; nl with one gateway makes
        // singleNl false and falls through to proxy-gw; auto with one gateway also falls through
        // to proxy-gw. Only auto with two gateways takes the balanced branch.
        boolean singleGw = MODE_GW.equals(mode);
        boolean singleNl = MODE_NL.equals(mode) && nl != null;
        boolean autoMode = !singleGw && !singleNl && nl != null;

        JSONArray outbounds = new JSONArray();

        if (autoMode) {
            // AUTO: оба шлюза + observatory + leastPing balancer
            outbounds.put(buildVlessOutbound("proxy-gw", gw));
            outbounds.put(buildVlessOutbound("proxy-fallback", nl));

            // The "proxy-" selector is a tag prefix, so it matches both proxy-gw and
            // proxy-fallback. Each is probed every 30 s.
            JSONObject observatory = new JSONObject()
                    .put("subjectSelector", new JSONArray().put("proxy-"))
                    .put("probeURL", "https://www.gstatic.com/generate_204")
                    .put("probeInterval", "30s")
                    .put("enableConcurrency", true);
            config.put("observatory", observatory);

            // leastPing chooses between the two outbounds using the observatory results, and
            // proxy-gw is named as the balancer's fallback.
            JSONObject balancer = new JSONObject()
                    .put("tag", "auto-balancer")
                    .put("selector", new JSONArray().put("proxy-"))
                    .put("fallbackTag", "proxy-gw")
                    .put("strategy", new JSONObject().put("type", "leastPing"));
            // Sends all traffic from socks-in through the balancer. The other modes have no
            // routing section.
            JSONObject routingRule = new JSONObject()
                    .put("type", "field")
                    .put("inboundTag", new JSONArray().put("socks-in"))
                    .put("balancerTag", "auto-balancer");
            config.put("routing", new JSONObject()
                    .put("domainStrategy", "AsIs")
                    .put("balancers", new JSONArray().put(balancer))
                    .put("rules", new JSONArray().put(routingRule)));

        } else if (singleNl) {
            outbounds.put(buildVlessOutbound("proxy-fallback", nl));
            // без observatory/balancer — все inbound → фолбэк
        } else {
            // single gw или fallback если nl отсутствует
            outbounds.put(buildVlessOutbound("proxy-gw", gw));
        }

        // In the single-outbound modes, xray sends traffic by default to the first and only
        // outbound.
        config.put("outbounds", outbounds);
        return config;
    }

    // ─── Notification ─────────────────────────────────────────────────────────

    private void createNotificationChannel() {
        // The same low-importance channel serves both the ongoing notification and the warnings
        // from notifyUser.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "TG Tunnel VPN", NotificationManager.IMPORTANCE_LOW);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    /**
     * The notification opens MainActivity. Its "Отключить" action sends ACTION_STOP with no notice
     * back to this service, which ends in DISCONNECTED.
     */
    private void startForegroundSafe(String text) {
        PendingIntent openApp = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopIntent = PendingIntent.getService(this, 1,
                new Intent(this, TgVpnService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("TG Tunnel")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_vp_phone_call)
                .setOngoing(true)
                .setContentIntent(openApp)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_menu_close_clear_cancel, "Отключить", stopIntent).build())
                .build();
        // Android 14 and later get the typed startForeground call with the special-use service
        // type; older versions use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else
            startForeground(NOTIFICATION_ID, n);
    }

    /**
     * Removes the foreground notification as well as leaving the foreground state.
     */
    private void stopForegroundCompat() { stopForeground(STOP_FOREGROUND_REMOVE); }
}
