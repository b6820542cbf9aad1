package uk.org.nortevel.chorus;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads this phone's mailbox on the server and posts what it finds as
 * notifications.
 */
final class Mailbox {

    private Mailbox() {}

    /**
     * Collects whatever is there and posts it.
     *
     * @param waitSeconds zero to take what is waiting without holding the
     *                    connection open, anything positive to long-poll.
     * @return false when there is no mailbox to ask, so the caller knows to
     *         stop asking after it.
     */
    static boolean collect(Context context, int waitSeconds) throws IOException {
        String id = Store.mailbox(context);
        if (id == null) return false;

        HttpURLConnection connection = (HttpURLConnection)
            new URL(BuildConfig.SERVER + "/api/push/mailbox/" + id + "?wait=" + waitSeconds).openConnection();
        try {
            connection.setConnectTimeout(15000);
            // Read for longer than the server holds it, or the socket gives up
            // before anything has a chance to arrive.
            connection.setReadTimeout((waitSeconds + 20) * 1000);
            connection.setRequestProperty("User-Agent", "ChorusAndroid/" + BuildConfig.VERSION_NAME);

            int code = connection.getResponseCode();
            // A 404 also stops later callers, since collect then returns false at once.
            if (code == 404) {
                // The server no longer knows this mailbox.
                Store.clearMailbox(context);
                return false;
            }
            // Any other status is an I/O error, so the long-poll loop backs off.
            if (code != 200) throw new IOException("HTTP " + code);

            JSONObject body = new JSONObject(read(connection.getInputStream()));
            JSONArray batch = body.optJSONArray("notifications");
            // A reply without a notifications array still counts as success.
            if (batch == null) return true;

            for (int i = 0; i < batch.length(); i++) {
                // A non-object entry throws here, ending the batch after the items already shown.
                JSONObject item = batch.getJSONObject(i);
                try {
                    Notifications.show(context, item);
                } catch (RuntimeException e) {
                    // One bad payload must not cost the rest of the batch.
                }
            }
            return true;
        } catch (JSONException e) {
            throw new IOException("Unexpected reply from Chorus", e);
        } finally {
            connection.disconnect();
        }
    }

    /** Reads the stream as UTF-8 text and closes it. */
    static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = stream.read(chunk)) > 0) buffer.write(chunk, 0, n);
            // The bytes are decoded as UTF-8.
            return buffer.toString("UTF-8");
        }
    }
}
