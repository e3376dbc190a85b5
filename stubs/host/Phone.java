/*
 * Stand-in for the phone's system side under Robolectric, shared by the start and the tests: it
 * installs the AndroidKeyStore stand-in and the user's Telegram apps, grants notifications and
 * allows the VPN consent dialog as the user would, and hands each intent the app starts to
 * TgVpnService as Android does (a service that stopped itself is destroyed first, and the next
 * start creates a new one). It presses none of the app's buttons.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import io.cynomex.app.MainActivity;
import io.cynomex.app.TgVpnService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public final class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TgVpnService> vpn;
    private int startId;

    public Phone(String... telegramPackages) {
        AndroidKeyStoreProvider.install();
        for (String pkg : telegramPackages) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    public ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Answers the system's VPN consent dialog, if the screen opened one, as the user allowing it.
     * Robolectric also lists plain startActivity calls (a link) here, with request code -1: skipped.
     */
    public boolean allowVpnConsent(Activity screen) {
        ShadowActivity.IntentForResult consent;
        do consent = shadowOf(screen).getNextStartedActivityForResult();
        while (consent != null && consent.requestCode < 0);
        if (consent == null) return false;
        shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, null);
        return true;
    }

    /** The running TgVpnService, or null. */
    public TgVpnService vpn() {
        return vpn == null ? null : vpn.get();
    }

    public void deliverServiceIntents() {
        if (vpn != null && shadowOf(vpn.get()).isStoppedBySelf()) {
            vpn.destroy();
            vpn = null;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (vpn == null) vpn = Robolectric.buildService(TgVpnService.class, intent).create();
            vpn.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper and delivers service intents until the condition holds; false on timeout. */
    public boolean settle(BooleanSupplier until, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            deliverServiceIntents();
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }
}
