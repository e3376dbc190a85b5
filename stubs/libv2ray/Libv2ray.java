/*
 * Stand-in for the Xray core library (libv2ray, gomobile bindings), which no registry here serves.
 * Xray itself is not rebuilt: the controller checks the config it is given and reports what it
 * would run. Members as TgVpnService calls them.
 */
package libv2ray;

public final class Libv2ray {
    private static volatile String envPath;

    private Libv2ray() {}

    /** Remembers where the core would look for its assets (geoip/geosite). */
    public static void initCoreEnv(String assetPath, String xudpBaseKey) {
        envPath = assetPath;
    }

    public static String checkVersionX() {
        return "stand-in core (no Xray), assets: " + envPath;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
