/*
 * Holds the device's access state in static fields: the subscription JSON, the gateway list and a
 * fallback message, all mirrored in SecureStore. load restores them at startup, applyActivation
 * and applyRefresh replace them from server responses, and handleRefreshError and clearAccess
 * downgrade or wipe them. Readers use the volatile fields without locking, while every method that
 * writes them is synchronized or is called from one. Each change ends in notifyAllListeners, which
 * posts the callbacks to the main thread, and status is recomputed on every read from the
 * subscription's status and expires_at fields.
 */
package io.cynomex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide subscription/token state. Listeners are notified on the main
 * thread when state changes.
 */
public final class SubscriptionState {

    private static final String TAG = "TgSubscription";
    private static final String DEFAULT_NONE_MESSAGE = "Доступ не активирован. Введите код активации.";

    /** Subscription states surfaced to the UI. */
    public enum Status { NONE, ACTIVE, EXPIRED, BLOCKED }

    public interface Listener {
        void onSubscriptionChanged();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<Listener> LISTENERS = new CopyOnWriteArraySet<>();

    private static volatile JSONObject subscription;
    private static volatile List<GatewayConfig> gateways = Collections.emptyList();
    private static volatile String message = DEFAULT_NONE_MESSAGE;

    private SubscriptionState() {}

    public static boolean hasToken(Context ctx) {
        // Reading the token decrypts it, and SecureStore.get deletes an undecryptable token as a
        // side effect.
        String token = SecureStore.get(ctx, SecureStore.KEY_DEVICE_TOKEN);
        return token != null && !token.isEmpty();
    }

    /**
     * Load persisted token, subscription and gateways into memory and notify
     * listeners.
     */
    public static synchronized void load(Context ctx) {
        String token = SecureStore.get(ctx, SecureStore.KEY_DEVICE_TOKEN);
        // Without a token, any cached subscription or gateways are ignored and memory is reset to
        // the not-activated state.
        if (token == null || token.isEmpty()) {
            subscription = null;
            gateways = Collections.emptyList();
            message = DEFAULT_NONE_MESSAGE;
            notifyAllListeners();
            return;
        }
        JSONObject localSub = null;
        try {
            String subRaw = SecureStore.get(ctx, SecureStore.KEY_SUBSCRIPTION);
            if (subRaw != null && !subRaw.isEmpty()) {
                localSub = new JSONObject(subRaw);
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad cached subscription: " + e.getClass().getSimpleName());
        }
        List<GatewayConfig> localGw = GatewayConfig.listFromJson(
                SecureStore.get(ctx, SecureStore.KEY_GATEWAYS));
        subscription = localSub;
        gateways = localGw;
        // A cached subscription clears the message, since statusMessage uses it only when there is
        // no subscription.
        message = (localSub == null) ? "Обновление данных доступа..." : "";
        notifyAllListeners();
    }

    public static Status getStatus() {
        // Reading the volatile once keeps a concurrent clearAccess from nulling it between the
        // check and computeStatus.
        JSONObject s = subscription;
        if (s == null) return Status.NONE;
        return computeStatus(s);
    }

    public static boolean isActive() {
        return getStatus() == Status.ACTIVE;
    }

    public static JSONObject getSubscription() {
        return subscription;
    }

    public static boolean isOwner() {
        JSONObject s = subscription;
        return s != null && s.optBoolean("owner", false);
    }

    public static List<GatewayConfig> getGateways() {
        return gateways;
    }

    public static Instant getExpiresAt() {
        return parseExpires(subscription);
    }

    /** Localized user-facing status message for the UI banner. */
    public static String statusMessage() {
        switch (getStatus()) {
            case ACTIVE:  return "Доступ активен";
            case EXPIRED: return "Срок действия доступа истёк или лимит исчерпан. Продлите доступ в боте.";
            case BLOCKED: return "Доступ заблокирован. Обратитесь к администратору.";
            default:
                String m = message;
                return (m == null || m.isEmpty())
                        ? DEFAULT_NONE_MESSAGE : m;
        }
    }

    /**
     * Apply a successful activation response. Persists token, device id,
     * subscription, and gateways; clears the whole store when any of the
     * writes fails.
     *
     * @return true when state was persisted.
     */
    public static synchronized boolean applyActivation(Context ctx, JSONObject resp) {
        try {
            String token = resp.optString("device_token", "");
            JSONObject sub = resp.optJSONObject("subscription");
            if (token.isEmpty() || sub == null) return false;
            long deviceId = resp.optLong("device_id", -1L);
            List<GatewayConfig> gw = GatewayConfig.listFromJson(resp.optJSONArray("gateways"));

            // &= does not short-circuit, so every write is attempted even after one fails, and ok
            // ends up false if any of them failed.
            boolean ok = true;
            ok &= SecureStore.put(ctx, SecureStore.KEY_DEVICE_TOKEN, token);
            ok &= SecureStore.put(ctx, SecureStore.KEY_DEVICE_ID,
                    deviceId >= 0 ? String.valueOf(deviceId) : "");
            ok &= SecureStore.put(ctx, SecureStore.KEY_SUBSCRIPTION, sub.toString());
            ok &= SecureStore.put(ctx, SecureStore.KEY_GATEWAYS, GatewayConfig.listToJson(gw).toString());
            // clear wipes the whole prefs file, not just these four keys, and the in-memory state
            // stays as it was before the call.
            if (!ok) {
                // Partial write: wipe the whole store.
                SecureStore.clear(ctx);
                return false;
            }
            subscription = sub;
            gateways = gw;
            message = "";
            notifyAllListeners();
            return true;
        } catch (Exception e) {
            // A null resp throws here, and the method returns false without touching memory or
            // listeners.
            Log.w(TAG, "applyActivation failed: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /** Apply a successful refresh response. Returns true on a complete persist. */
    public static synchronized boolean applyRefresh(Context ctx, JSONObject resp) {
        try {
            JSONObject sub = resp.optJSONObject("subscription");
            if (sub == null) return false;
            JSONArray gwArr = resp.optJSONArray("gateways");
            // Without a gateways array in the response the cached list is kept.
            List<GatewayConfig> gw = gateways;
            if (gwArr != null) {
                gw = GatewayConfig.listFromJson(gwArr);
            }
            boolean ok = true;
            ok &= SecureStore.put(ctx, SecureStore.KEY_SUBSCRIPTION, sub.toString());
            if (gwArr != null) {
                ok &= SecureStore.put(ctx, SecureStore.KEY_GATEWAYS, GatewayConfig.listToJson(gw).toString());
            }
            // Memory and listeners are updated even when a write failed, so false means only that
            // the persisted copy may be stale.
            subscription = sub;
            if (gwArr != null) gateways = gw;
            message = "";
            notifyAllListeners();
            return ok;
        } catch (Exception e) {
            Log.w(TAG, "applyRefresh failed: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Apply an ApiException returned by a refresh. Clears access on auth/revoke
     * errors. Returns the localized message to show the user, or null for
     * unknown error codes.
     */
    public static synchronized String handleRefreshError(Context ctx, ApiClient.ApiException e) {
        // A null code is mapped to an empty string, so the switch falls to default instead of
        // throwing.
        switch (e.getCode() == null ? "" : e.getCode()) {
            case "SUB_EXPIRED":
                // Only the cached status field is rewritten and expires_at stays as it was, so
                // computeStatus then reports EXPIRED or BLOCKED; with no cached subscription
                // nothing changes.
                setServerStatus(ctx, "expired");
                return "Срок действия доступа истёк или лимит исчерпан. Продлите доступ в боте.";
            case "SUB_BLOCKED":
                setServerStatus(ctx, "blocked");
                return "Доступ заблокирован. Обратитесь к администратору.";
            case "DEVICE_REVOKED":
                clearAccess(ctx, "Устройство отвязано. Введите код активации заново.");
                return "Устройство отвязано. Введите код активации заново.";
            case "UNAUTHORIZED":
                clearAccess(ctx, "Сессия недействительна. Активируйте устройство заново кодом.");
                return "Сессия недействительна. Активируйте устройство заново кодом.";
            default:
                return null;
        }
    }

    /**
     * Wipe all access state and show the given message (or the default one).
     */
    public static synchronized void clearAccess(Context ctx, String userMessage) {
        // Only the four access keys are removed, one commit each, unlike the full clear that
        // follows a failed activation.
        SecureStore.remove(ctx, SecureStore.KEY_DEVICE_TOKEN);
        SecureStore.remove(ctx, SecureStore.KEY_DEVICE_ID);
        SecureStore.remove(ctx, SecureStore.KEY_SUBSCRIPTION);
        SecureStore.remove(ctx, SecureStore.KEY_GATEWAYS);
        subscription = null;
        gateways = Collections.emptyList();
        message = (userMessage == null || userMessage.isEmpty())
                ? DEFAULT_NONE_MESSAGE : userMessage;
        notifyAllListeners();
    }

    private static void setServerStatus(Context ctx, String status) {
        JSONObject s = subscription;
        if (s == null) return;
        try {
            // Copying through toString gives a new object, so a JSONObject already handed out by
            // getSubscription is not mutated.
            JSONObject updated = new JSONObject(s.toString());
            updated.put("status", status);
            subscription = updated;
            // The persist result is ignored, so memory reflects the new status even if the write
            // failed.
            SecureStore.put(ctx, SecureStore.KEY_SUBSCRIPTION, updated.toString());
        } catch (JSONException e) {
            Log.w(TAG, "setServerStatus failed: " + e.getClass().getSimpleName());
        }
        notifyAllListeners();
    }

    private static Status computeStatus(JSONObject s) {
        // A missing status counts as expired, and so does any value other than the three
        // recognized ones.
        String status = s.optString("status", "expired");
        if ("blocked".equals(status)) return Status.BLOCKED;
        if ("expired".equals(status)) return Status.EXPIRED;
        if ("active".equals(status)) {
            Instant expires = parseExpires(s);
            // An expiry equal to now already counts as expired, while a null expiry leaves an
            // active status ACTIVE with no time limit.
            if (expires != null && !expires.isAfter(Instant.now())) return Status.EXPIRED;
            return Status.ACTIVE;
        }
        return Status.EXPIRED;
    }

    private static Instant parseExpires(JSONObject s) {
        if (s == null) return null;
        String raw = s.optString("expires_at", "");
        // An empty value, or the literal text null, means no expiry at all.
        if (raw.isEmpty() || "null".equalsIgnoreCase(raw)) return null;
        try {
            // For example, a malformed value gives EPOCH, which is not after now, so computeStatus
            // reports an active subscription as EXPIRED.
            return Instant.parse(raw);
        } catch (Exception e) {
            // An unparsable value is treated as already expired.
            return Instant.EPOCH;
        }
    }

    public static void addListener(Listener l) {
        LISTENERS.add(l);
        // Each new listener gets one posted callback, so it can render the current state without
        // waiting for the next change; adding a listener that is already present still posts
        // another.
        MAIN.post(l::onSubscriptionChanged);
    }

    public static void removeListener(Listener l) {
        LISTENERS.remove(l);
    }

    private static void notifyAllListeners() {
        // One Runnable walks the set when it runs on the main thread, so it calls the listeners
        // registered at that moment. CopyOnWriteArraySet lets a listener remove itself during the
        // loop.
        MAIN.post(() -> {
            for (Listener l : LISTENERS) l.onSubscriptionChanged();
        });
    }
}
