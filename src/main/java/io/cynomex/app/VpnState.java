/*
 * Keeps a process-wide VPN status, status message and bounded timestamped log, and delivers
 * snapshots of all three to listeners on the Android main thread. setStatus records the new state
 * and then calls log, which appends a line and notifies every listener. addListener sends the
 * current snapshot to the new listener only. Callbacks get values captured when the post was made,
 * not any later changes.
 */
package io.cynomex.app;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

public final class VpnState {
    public enum Status { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

    public interface Listener {
        void onStateChanged(Status status, String message, String logs);
    }

    /**
     * Once the deque passes 80 lines the oldest is dropped, so the 81st call to log evicts the
     * first line.
     */
    private static final int MAX_LOG_LINES = 80;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final CopyOnWriteArraySet<Listener> LISTENERS = new CopyOnWriteArraySet<>();
    private static final ArrayDeque<String> LOG_LINES = new ArrayDeque<>();

    private static volatile Status currentStatus = Status.DISCONNECTED;
    private static volatile String currentMessage = "Отключено";

    private VpnState() {}

    public static Status getStatus() { return currentStatus; }
    public static String getMessage() { return currentMessage; }
    public static synchronized String getLogs() {
        StringBuilder sb = new StringBuilder();
        for (String line : LOG_LINES) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(line);
        }
        // With no lines logged yet, a fixed placeholder text is returned instead of an empty
        // string.
        return sb.length() == 0 ? "Готов к запуску." : sb.toString();
    }

    public static void addListener(Listener listener) {
        LISTENERS.add(listener);
        notifyOne(listener);
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    public static void setStatus(Status status, String message) {
        currentStatus = status;
        currentMessage = message;
        log("[" + status.name() + "] " + message);
    }

    public static void log(String message) {
        // SimpleDateFormat is not thread-safe, so each call builds its own instance.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        synchronized (VpnState.class) {
            LOG_LINES.addLast(time + " " + message);
            while (LOG_LINES.size() > MAX_LOG_LINES) LOG_LINES.removeFirst();
        }
        // Notification runs outside the lock; getLogs takes the lock again for its own snapshot.
        notifyAllListeners();
    }

    private static void notifyOne(Listener listener) {
        Status status = currentStatus;
        String message = currentMessage;
        String logs = getLogs();
        MAIN.post(() -> listener.onStateChanged(status, message, logs));
    }

    private static void notifyAllListeners() {
        Status status = currentStatus;
        String message = currentMessage;
        String logs = getLogs();
        MAIN.post(() -> {
            for (Listener listener : LISTENERS) {
                listener.onStateChanged(status, message, logs);
            }
        });
    }
}
