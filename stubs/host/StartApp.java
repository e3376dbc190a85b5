/*
 * The start. On a phone Android hosts the app; here Robolectric does. Starts the API stand-in,
 * launches the real MainActivity with the app's own manifest and resources, and presses its
 * buttons in the order given as arguments, printing after each step what the screen shows and the
 * new VPN log lines. Commands:
 *   activate <code> | mode auto|gw|nl | toggle | stats | extend | resume
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiServer;
import io.cynomex.app.MainActivity;
import io.cynomex.app.R;
import io.cynomex.app.VpnState;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public final class StartApp {
    public static void main(String[] args) throws Exception {
        String commands = String.join(" ", args).trim();
        // The session runs in Robolectric's sandbox, with its own copy of this class.
        System.setProperty("start.commands", commands);
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private Phone phone;
        private MainActivity screen;
        private String lastLog = "";
        private Toast lastToast;

        @Test
        public void run() throws Exception {
            ApiServer api = ApiServer.start();
            try {
                phone = new Phone("org.telegram.messenger", "org.thunderdog.challegram");
                ActivityController<MainActivity> controller = phone.launch();
                screen = controller.get();
                show("запуск");
                Deque<String> words = new ArrayDeque<>(Arrays.asList(
                        System.getProperty("start.commands").trim().split("\\s+")));
                while (!words.isEmpty() && !words.peek().isEmpty()) {
                    String command = words.poll();
                    String arg = "";
                    switch (command) {
                        case "activate":
                            arg = words.poll();
                            ((TextView) screen.findViewById(R.id.etActivationCode)).setText(arg);
                            click(R.id.btnActivate);
                            break;
                        case "mode":
                            arg = words.poll();
                            click("gw".equals(arg) ? R.id.btnModeRo : "nl".equals(arg) ? R.id.btnModeNl : R.id.btnModeAuto);
                            break;
                        case "toggle":
                            click(R.id.btnToggle);
                            // The system's VPN consent dialog, answered as the user would.
                            if (phone.allowVpnConsent(screen)) System.out.println("запрос разрешения VPN: разрешено");
                            break;
                        case "stats": click(R.id.btnStats); break;
                        case "extend": click(R.id.btnExtend); break;
                        case "resume": controller.pause().resume(); break;
                        default: System.out.println("неизвестная команда: " + command); continue;
                    }
                    show(command + " " + arg);
                }
            } finally {
                api.stop();
            }
        }

        private void click(int id) {
            screen.findViewById(id).performClick();
        }

        /** Waits until the screen stops changing and no connection is in progress, then prints it. */
        private void show(String step) throws InterruptedException {
            String[] last = {""};
            int[] stable = {0};
            phone.settle(() -> {
                String now = screenText();
                stable[0] = now.equals(last[0]) && VpnState.getStatus() != VpnState.Status.CONNECTING ? stable[0] + 1 : 0;
                last[0] = now;
                return stable[0] >= 25;
            }, 30_000);
            System.out.println("=== " + step);
            System.out.print(last[0]);
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null && toast != lastToast) System.out.println("сообщение: " + ShadowToast.getTextOfLatestToast());
            lastToast = toast;
            Intent opened = shadowOf(screen).getNextStartedActivity();
            if (opened != null) System.out.println("открыто: " + opened.getAction() + " " + opened.getData());
            String[] lines = VpnState.getLogs().split("\n");
            int from = Arrays.asList(lines).lastIndexOf(lastLog) + 1;
            for (int i = from; i < lines.length; i++) System.out.println("  журнал: " + lines[i]);
            lastLog = lines[lines.length - 1];
        }

        private String screenText() {
            StringBuilder sb = new StringBuilder();
            text(sb, "tvStatus", R.id.tvStatus);
            text(sb, "tvSubtitle", R.id.tvSubtitle);
            text(sb, "tvApps", R.id.tvApps);
            text(sb, "tvSubscriptionStatus", R.id.tvSubscriptionStatus);
            text(sb, "tvStats", R.id.tvStats);
            sb.append("кнопки:");
            for (int id : new int[] {R.id.btnToggle, R.id.btnModeAuto, R.id.btnModeRo, R.id.btnModeNl,
                    R.id.btnActivate, R.id.btnExtend, R.id.btnStats}) {
                Button b = screen.findViewById(id);
                if (!b.isShown()) continue;
                boolean selected = shadowOf(b.getBackground()).getCreatedFromResId() == R.drawable.bg_mode_selected;
                sb.append(" [").append(b.getText()).append(selected ? " ✓" : "").append(']');
            }
            return sb.append('\n').toString();
        }

        private void text(StringBuilder sb, String name, int id) {
            TextView view = screen.findViewById(id);
            if (view.isShown()) sb.append(name).append(": ").append(view.getText().toString().replace("\n", "\n    ")).append('\n');
        }
    }
}
