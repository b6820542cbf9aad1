/*
 * Starts the Python server on PORT, retries a socket connection every 100 ms until it answers
 * (failing after about a hundred tries or if the process exits), and always destroys the server
 * when done. Until the time limit, it drives the app under Robolectric: it opens MainActivity,
 * grants the permissions, and passes the first person's session and mailbox through the page
 * bridge. Then, every 100 ms, it idles the main looper, runs the services the app starts and
 * destroys those it stops. It prints each notification whose object differs from the one last seen
 * under the same tag and id.
 */
package uk.org.nortevel.chorus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: a stand-in for the phone. It runs the app in Robolectric, its Android host here,
 * against the stand-in Chorus server (stubs/chorus_server.py), and prints each notification that
 * the app posts. Run it with the README's start command:
 *
 *     mvn test -Dtest=ChorusStart [-Dchorus.port=8080] [-Dchorus.seconds=600]
 */
@RunWith(RobolectricTestRunner.class)
public class ChorusStart {

    static final int PORT = Integer.getInteger("chorus.port", 8080);

    static {
        // BuildConfig.SERVER reads this once, when the app first asks for it.
        System.setProperty("chorus.server", "http://127.0.0.1:" + PORT);
    }

    @Test
    public void run() throws Exception {
        Process server = new ProcessBuilder("python3", "stubs/chorus_server.py", String.valueOf(PORT))
                .redirectErrorStream(true).start();
        new Thread(() -> {
            try {
                server.getInputStream().transferTo(System.out);
            } catch (java.io.IOException ignored) {
                // the server has gone
            }
        }).start();
        try {
            for (int i = 0; ; i++) {
                try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                    break;
                } catch (java.io.IOException e) {
                    if (i > 100 || !server.isAlive()) throw e;
                    Thread.sleep(100);
                }
            }
            phone(System.currentTimeMillis() + 1000L * Integer.getInteger("chorus.seconds", 600));
        } finally {
            server.destroy();
        }
    }

    private void phone(long until) throws Exception {
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        // The launcher: App has started; MainActivity opens the web app.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        WebView web = (WebView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MainActivity opened " + shadowOf(web).getLastLoadedUrl());
        // The person allows what the app asks for.
        host.grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);

        // The page's part: it hands the signed-in session and mailbox to the app.
        JSONObject ann = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/chorus-data.json"))))
                .getJSONArray("people").getJSONObject(0);
        MainActivity.Bridge page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("ChorusAndroid");
        page.setSession(ann.getString("session"), ann.getLong("id"));
        page.setMailbox(ann.getString("mailbox"), ann.getLong("id"));
        System.out.println("Signed in as " + ann.getString("name") + "; notifications follow");

        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        Map<String, Notification> shown = new HashMap<>();
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            // The services that the app starts run here; those it stops are destroyed.
            for (Intent start; (start = host.getNextStartedService()) != null; ) {
                String name = start.getComponent().getClassName();
                if (!running.containsKey(name)) {
                    running.put(name, Robolectric.buildService(
                            Class.forName(name).asSubclass(Service.class), start).create());
                }
                running.get(name).withIntent(start).startCommand(0, 1);
            }
            for (Intent stop; (stop = host.getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> gone = running.remove(stop.getComponent().getClassName());
                if (gone != null) gone.destroy();
            }
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                if (shown.put(s.getTag() + "/" + s.getId(), s.getNotification()) != s.getNotification()) {
                    System.out.println(describe(s.getNotification()));
                }
            }
            Thread.sleep(100);
        }
    }

    static String describe(Notification n) {
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
        if (style != null && !style.getMessages().isEmpty()) {
            NotificationCompat.MessagingStyle.Message last = style.getMessages().get(style.getMessages().size() - 1);
            title = style.getConversationTitle() != null ? style.getConversationTitle() : last.getPerson().getName();
            text = last.getPerson().getName() + ": " + last.getText();
        }
        List<String> actions = new ArrayList<>();
        if (n.actions != null) for (Notification.Action a : n.actions) actions.add(a.title.toString());
        return "[" + n.getChannelId() + "] " + title + " | " + text + " | actions " + actions;
    }
}
