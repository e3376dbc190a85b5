/*
 * Stand-in for the Xray core library (libv2ray, gomobile bindings), which no registry here serves:
 * the callback interface that the core reports to. Members as TgVpnService calls them.
 */
package libv2ray;

public interface CoreCallbackHandler {
    long startup();
    long shutdown();
    long onEmitStatus(long code, String status);
}
