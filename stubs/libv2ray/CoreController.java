/*
 * Stand-in for the Xray core library (libv2ray, gomobile bindings), which no registry here serves.
 * startLoop parses the JSON config, refuses one without a SOCKS inbound or without outbounds, and
 * reports through onEmitStatus the inbound, each outbound and the balancer it would run. No
 * traffic is carried.
 */
package libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String configContent, int tunFd) throws Exception {
        if (running) throw new IllegalStateException("core already running");
        JSONObject config = new JSONObject(configContent);
        JSONObject socks = null;
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.getJSONObject(i);
            if ("socks".equals(in.optString("protocol"))) socks = in;
        }
        // Xray itself runs a config with no SOCKS inbound; this stub rejects such a config.
        if (socks == null) throw new IllegalArgumentException("config: no socks inbound");
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) throw new IllegalArgumentException("config: no outbounds");

        handler.startup();
        running = true;
        handler.onEmitStatus(0, "inbound " + socks.optString("tag") + " socks "
                + socks.getString("listen") + ":" + socks.getInt("port"));
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject out = outbounds.getJSONObject(i);
            // Every outbound must carry settings.vnext here, so a freedom or blackhole outbound,
            // which has no vnext, throws in this stub, while Xray accepts it.
            JSONObject server = out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
            handler.onEmitStatus(0, "outbound " + out.getString("tag") + " -> " + out.optString("protocol")
                    + " " + server.getString("address") + ":" + server.getInt("port"));
        }
        JSONObject routing = config.optJSONObject("routing");
        JSONArray balancers = routing == null ? null : routing.optJSONArray("balancers");
        for (int i = 0; balancers != null && i < balancers.length(); i++) {
            JSONObject b = balancers.getJSONObject(i);
            handler.onEmitStatus(0, "balancer " + b.getString("tag") + " "
                    + b.getJSONObject("strategy").optString("type") + " " + b.getJSONArray("selector")
                    + ", fallback " + b.optString("fallbackTag"));
        }
    }

    public void stopLoop() {
        if (!running) return;
        running = false;
        handler.shutdown();
        handler.onEmitStatus(0, "core stopped");
    }
}
