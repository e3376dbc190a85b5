/*
 * Stand-in for hev-socks5-tunnel's JNI entry points (hev.htproxy.TProxyService), a native library
 * that no registry here serves. The tunnel itself is not rebuilt: the start reads the yml that
 * TgVpnService wrote, refuses a missing or unreadable file, a config without socks5 address or
 * port, or a negative fd, and keeps the running state.
 */
package hev.htproxy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public final class TProxyService {
    private static volatile boolean running;

    private TProxyService() {}

    public static boolean TProxyStartService(String configPath, int fd) {
        if (fd < 0) return false;
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(configPath), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return false;
        }
        String section = "", address = null, port = null;
        for (String line : lines) {
            if (!line.startsWith(" ")) { section = line.trim(); continue; }
            String[] kv = line.trim().split(":", 2);
            if (!"socks5:".equals(section) || kv.length < 2) continue;
            if ("address".equals(kv[0])) address = kv[1].trim();
            if ("port".equals(kv[0])) port = kv[1].trim();
        }
        if (address == null || address.isEmpty() || port == null || !port.matches("\\d+")) return false;
        running = true;
        return true;
    }

    public static void TProxyStopService() {
        running = false;
    }

    public static boolean TProxyIsRunning() {
        return running;
    }
}
