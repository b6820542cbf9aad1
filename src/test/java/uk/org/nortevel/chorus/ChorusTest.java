/*
 * Base class for every test. A static block starts one loopback HTTP server per JVM and publishes
 * its port as the chorus.server property. The server logs each request in requests and answers it
 * from a per-key queue in replies. reset clears both before each test, along with FileProvider's
 * cached roots, and grants notification permission. reply fills the queues, await pumps the main
 * looper while app threads finish, and sent and posted read back what the app did.
 */
package uk.org.nortevel.chorus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test in the app under Robolectric, against a loopback server that
 * answers by method and path and logs what it is sent. BuildConfig.SERVER is read
 * once per sandbox, so one server serves the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChorusTest {

    /**
     * Keyed by "METHOD /path" without the query. The maps are concurrent because the server
     * answers on its own pool threads while the test thread writes.
     */
    static final Map<String, Deque<Object[]>> replies = new ConcurrentHashMap<>();
    /**
     * Each entry is "METHOD /path body", so sent can match a request together with the start of
     * its body.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    static {
        try {
            // Port 0 lets the system choose a free port, which is read back below.
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                // The query string is not part of the key, so a reply matches any query on the
                // same path.
                String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
                requests.add(key + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Deque<Object[]> queue = replies.get(key);
                // An unknown key gets 404 with an empty body. A queue with more than one reply is
                // consumed in order, but its last reply is only peeked, so it repeats forever:
                // replies 200 then 404 give 200, 404, 404, and so on.
                Object[] reply = queue == null ? new Object[]{404, ""}
                        : queue.size() > 1 ? queue.poll() : queue.peek();
                // A body may be raw bytes, as for the APK download, or any object, which is sent
                // as its UTF-8 string.
                byte[] body = reply[1] instanceof byte[] ? (byte[]) reply[1]
                        : reply[1].toString().getBytes(StandardCharsets.UTF_8);
                // For HttpServer, -1 means no body and 0 means a chunked body of unknown length,
                // so empty replies must use -1.
                exchange.sendResponseHeaders((int) reply[0], body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            http.start();
            // Publishes the server's address, with its chosen port, as the chorus.server property.
            System.setProperty("chorus.server", "http://127.0.0.1:" + http.getAddress().getPort());
        } catch (Exception e) {
            // If the server fails to start, the class fails to load, and with it every test.
            throw new ExceptionInInitializerError(e);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void reset() throws Exception {
        // FileProvider keeps its roots by authority, and each test has its own cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection is needed to reach it. Clearing it makes
        // FileProvider rebuild its roots against the current test's folder.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        replies.clear();
        requests.clear();
        // Every test starts with notifications allowed; a test that needs a denial revokes it
        // itself.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The server answers method and path with these replies in turn, the last one for good. */
    static void reply(String methodAndPath, Object... statusAndBody) {
        // Arguments come as status and body pairs, so their count must be even. A new queue
        // replaces any earlier one for the same key.
        Deque<Object[]> queue = new ArrayDeque<>();
        for (int i = 0; i < statusAndBody.length; i += 2) queue.add(new Object[]{statusAndBody[i], statusAndBody[i + 1]});
        replies.put(methodAndPath, queue);
    }

    /** Runs the main looper until the condition holds, for work that the app does on its own threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds of wall-clock time and fails with "timed out".
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs work posted to the main looper, such as notification updates, and the
            // sleep lets the app's background threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs work posted just as the condition turned true. await(() -> true)
        // relies on this alone to flush the looper once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean sent(String prefix) {
        return requests.stream().anyMatch(r -> r.startsWith(prefix));
    }

    Notification posted(String tag, int id) {
        // Null when nothing with that tag and id is showing, which tests use to check a cancel.
        return shadowOf(nm).getNotification(tag, id);
    }
}
