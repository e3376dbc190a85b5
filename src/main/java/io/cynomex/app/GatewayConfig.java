/*
 * Parses, validates and serializes the gateway endpoint entries exchanged with the backend as
 * JSON. Single objects go through fromJson, which trims every string, substitutes a default label
 * and rejects incomplete entries. Arrays go through listFromJson, which drops rejected entries and
 * never returns null. toJson and listToJson write the same field names back, so a list saved with
 * listToJson reads back through listFromJson(String).
 */
package io.cynomex.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gateway config as returned by the backend.
 * Immutable value object; {@link #fromJson} validates required fields and returns
 * null for anything malformed, so a single bad entry never breaks the list.
 */
public final class GatewayConfig {
    public final String key;
    public final String label;
    public final String host;
    public final int port;
    public final String sni;
    public final String pubKey;
    public final String shortId;
    public final String uuid;

    private GatewayConfig(String key, String label, String host, int port,
                          String sni, String pubKey, String shortId, String uuid) {
        this.key = key;
        this.label = label;
        this.host = host;
        this.port = port;
        this.sni = sni;
        this.pubKey = pubKey;
        this.shortId = shortId;
        this.uuid = uuid;
    }

    /** @return null when any required field is missing or invalid. */
    public static GatewayConfig fromJson(JSONObject o) {
        if (o == null) return null;
        // Labels without any letter or digit are replaced by a default name per gateway key.
        String key = o.optString("key", "").trim();
        String label = sanitizeLabel(key, o.optString("label", "").trim());
        String host = o.optString("host", "").trim();
        // A missing port defaults to 443, and the range check below still rejects zero, negative
        // values and anything above 65535.
        int port = o.optInt("port", 443);
        String sni = o.optString("sni", "").trim();
        String pubKey = o.optString("pub_key", "").trim();
        String shortId = o.optString("short_id", "").trim();
        String uuid = o.optString("uuid", "").trim();
        // One empty required string or an out-of-range port rejects the whole entry. label cannot
        // be empty here, because sanitizeLabel falls back to a non-empty name.
        if (key.isEmpty() || label.isEmpty() || host.isEmpty() || sni.isEmpty()
                || pubKey.isEmpty() || shortId.isEmpty() || uuid.isEmpty()
                || port <= 0 || port > 65535) return null;
        return new GatewayConfig(key, label, host, port, sni, pubKey, shortId, uuid);
    }

    /**
     * Returns the trimmed label when it contains a letter or digit; otherwise a
     * default Russian name for the gateway key.
     */
    private static String sanitizeLabel(String key, String label) {
        String base = label == null ? "" : label.trim();
        boolean alnum = false;
        for (int i = 0; i < base.length(); i++) {
            // A single letter or digit anywhere is enough, so a label made only of spaces and
            // punctuation falls through to the default, while "-1-" is kept as is.
            if (Character.isLetterOrDigit(base.charAt(i))) { alnum = true; break; }
        }
        if (alnum) return base;
        // The default depends only on whether the key equals nl; every other key gets the second
        // name.
        return "nl".equals(key) ? "Резерв" : "Шлюз";
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("key", key)
                .put("label", label)
                .put("host", host)
                .put("port", port)
                .put("sni", sni)
                .put("pub_key", pubKey)
                .put("short_id", shortId)
                .put("uuid", uuid);
    }

    public static List<GatewayConfig> listFromJson(JSONArray a) {
        if (a == null) return Collections.emptyList();
        List<GatewayConfig> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            // optJSONObject yields null for elements that are not objects, and fromJson then
            // rejects them, so the output can be shorter than the array.
            GatewayConfig g = fromJson(a.optJSONObject(i));
            if (g != null) out.add(g);
        }
        return Collections.unmodifiableList(out);
    }

    public static List<GatewayConfig> listFromJson(String raw) {
        if (raw == null || raw.isEmpty()) return Collections.emptyList();
        try {
            return listFromJson(new JSONArray(raw));
        } catch (JSONException e) {
            return Collections.emptyList();
        }
    }

    public static JSONArray listToJson(List<GatewayConfig> list) {
        JSONArray a = new JSONArray();
        if (list != null) {
            for (GatewayConfig g : list) {
                // An entry whose serialization throws is skipped, so the array may hold fewer
                // entries than the list.
                try { a.put(g.toJson()); } catch (JSONException ignored) { }
            }
        }
        return a;
    }
}
