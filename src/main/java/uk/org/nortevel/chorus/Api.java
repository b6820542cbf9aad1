/*
 * Sends authenticated JSON POSTs to the configured server. post reads the stored session token and
 * writes the body as UTF-8. Any status of 300 or above, or any IO error, becomes a Failure with a
 * status and a message fit to show the user. A 401 also clears the stored session, so later calls
 * fail at once without a request.
 */
package uk.org.nortevel.chorus;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The bearer-authenticated REST calls the app makes directly.
 */
final class Api {

    private Api() {}

    /**
     * status is the HTTP code, 401 when no session is stored, or 0 when the server could not be
     * reached.
     */
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static void post(Context context, String path, JSONObject body) throws Failure {
        String token = Store.session(context);
        // No request is made without a token; the 401 matches what the server would send.
        if (token == null) throw new Failure(401, "Open Chorus and sign in again.");

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(BuildConfig.SERVER + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "ChorusAndroid/" + BuildConfig.VERSION_NAME);

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }

            int code = connection.getResponseCode();
            // Redirect codes from 300 upward count as failures too.
            if (code >= 300) {
                String detail = "Chorus said no (HTTP " + code + ")";
                InputStream err = connection.getErrorStream();
                if (err != null) {
                    try {
                        // The server's JSON "error" text replaces the generic detail when present
                        // and non-empty; an unreadable error body keeps the generic one.
                        String message = new JSONObject(Mailbox.read(err)).optString("error", "");
                        if (!message.isEmpty()) detail = message;
                    } catch (Exception ignored) {
                        // keep the generic detail
                    }
                }
                // The session is no longer accepted, so drop it.
                if (code == 401) Store.clearSession(context);
                // Failure is not an IOException, so the catch below lets it through unchanged.
                throw new Failure(code, detail);
            }
        } catch (IOException e) {
            // Timeouts and other IO errors all become status 0 with one fixed message.
            throw new Failure(0, "Couldn't reach Chorus. Check your connection.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
