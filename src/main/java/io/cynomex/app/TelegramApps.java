/*
 * Reports which packages from a fixed table of messenger clients are installed, and formats them
 * as readable text. The static table maps package names to display labels. findInstalledPackages
 * checks each key with the package manager. describeInstalled turns that list into bulleted lines,
 * or into a fallback message when the list is empty.
 */
package io.cynomex.app;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TelegramApps {

    /**
     * Insertion-ordered, so results follow the order in which entries are added below.
     */
    private static final Map<String, String> KNOWN = new LinkedHashMap<>();

    static {
        KNOWN.put("org.telegram.messenger", "Telegram (Google Play)");
        KNOWN.put("org.telegram.messenger.web", "Telegram (telegram.org)");
        KNOWN.put("org.telegram.messenger.beta", "Telegram Beta");
        KNOWN.put("org.thunderdog.challegram", "Telegram X");
        KNOWN.put("org.telegram.plus", "Plus Messenger");
        KNOWN.put("tw.nekomimi.nekogram", "Nekogram");
        KNOWN.put("uz.unnarsx.cherrygram", "Cherrygram");
        KNOWN.put("com.radolyn.ayugram", "AyuGram");
    }

    private TelegramApps() {
    }

    public static List<String> findInstalledPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        List<String> found = new ArrayList<>();
        for (String pkg : KNOWN.keySet()) {
            try {
                // Throws NameNotFoundException when the package is not installed
                pm.getPackageInfo(pkg, 0);
                // Reached only when the lookup succeeds; missing packages are skipped silently, so
                // the list may be empty.
                found.add(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return found;
    }

    public static String describeInstalled(Context context) {
        List<String> installed = findInstalledPackages(context);
        if (installed.isEmpty()) {
            return "Telegram не найден на устройстве";
        }
        StringBuilder sb = new StringBuilder();
        for (String pkg : installed) {
            // Newline goes before every entry except the first, leaving no trailing line break.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append("• ").append(KNOWN.getOrDefault(pkg, pkg)).append(" (").append(pkg).append(")");
        }
        return sb.toString();
    }
}
