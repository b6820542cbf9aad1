/*
 * Copies what a share intent carries (up to ten stream URIs, plus text and subject) into a
 * random-token directory under the app cache, with a JSON "meta" file describing them. It then
 * serves those files to the WebView through URLs under PATH. save must run first and its token
 * reaches the web side; respond then maps each request to cache/share/<token>/<name>. Both sides
 * rely on the token being 24 lowercase hex characters and on numeric file names that index the
 * meta "files" array.
 */
package uk.org.nortevel.chorus;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Share-sheet hand-off. When Chorus receives a SEND/SEND_MULTIPLE intent, the
 * shared files and text are copied into app cache/share/<token>/ and served to
 * the web app over a same-origin URL under /__android-share/.
 */
final class ShareStore {
    static final String PATH = "/__android-share/";
    /**
     * Cap on the combined size of every stream copied in one batch; going over it makes save
     * return null.
     */
    private static final long MAX_BYTES = 512L * 1024 * 1024;

    private ShareStore() {
    }

    private static File root(Context c) {
        return new File(c.getCacheDir(), "share");
    }

    /** Copies an ACTION_SEND(_MULTIPLE) intent's payload into a fresh token
     * directory. Returns the token, or null if nothing usable was shared or
     * the copy failed. */
    static String save(Context ctx, Intent intent) {
        try {
            List<Uri> uris = new ArrayList<>();
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (list != null) {
                    for (Parcelable p : list) {
                        if (p instanceof Uri) uris.add((Uri) p);
                    }
                }
            } else {
                Parcelable p = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (p instanceof Uri) uris.add((Uri) p);
            }
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (uris.isEmpty() && (text == null || text.length() == 0)) return null;

            // Wiping the whole share root means the URLs of an earlier batch return 404 once a new
            // share is saved.
            deleteAll(root(ctx)); // keep at most one shared batch at a time
            byte[] tokenBytes = new byte[12];
            new SecureRandom().nextBytes(tokenBytes);
            StringBuilder sb = new StringBuilder();
            // Twelve random bytes become 24 hex digits. %02x prints a negative byte as its
            // unsigned value (-1 gives "ff"), so each byte adds exactly two characters, matching
            // the check in respond.
            for (byte b : tokenBytes) sb.append(String.format("%02x", b));
            String token = sb.toString();
            File dir = new File(root(ctx), token);
            if (!dir.mkdirs()) return null;

            ContentResolver cr = ctx.getContentResolver();
            JSONArray files = new JSONArray();
            long total = 0;
            // At most ten URIs are copied, as files "0" to "9", which are exactly the single-digit
            // names respond accepts; later URIs are ignored.
            for (int i = 0; i < uris.size() && i < 10; i++) {
                Uri uri = uris.get(i);
                String name = displayName(cr, uri);
                String type = cr.getType(uri);
                File out = new File(dir, String.valueOf(i));
                long size = 0;
                try (InputStream in = cr.openInputStream(uri);
                     OutputStream os = new FileOutputStream(out)) {
                    if (in == null) continue;
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        size += n;
                        total += n;
                        // total runs across the whole batch, so two 300 MiB files fail partway
                        // through the second; the IOException reaches the outer catch, and the
                        // partial directory stays until the next save wipes it.
                        if (total > MAX_BYTES) throw new IOException("too big");
                        os.write(buf, 0, n);
                    }
                }
                files.put(new JSONObject()
                        .put("name", name != null ? name : "file")
                        .put("type", type != null ? type : "application/octet-stream")
                        .put("size", size));
            }
            // The subject is stored as "title", and each file entry falls back to "file" and
            // application/octet-stream when its name or type is unknown.
            JSONObject meta = new JSONObject()
                    .put("title", subject != null ? subject : "")
                    .put("text", text != null ? text.toString() : "")
                    .put("files", files);
            try (OutputStream os = new FileOutputStream(new File(dir, "meta"))) {
                os.write(meta.toString().getBytes("UTF-8"));
            }
            return token;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the provider's DISPLAY_NAME when the query returns a row; otherwise, or if the query
     * throws, it uses the URI's last path segment, which may itself be null.
     */
    private static String displayName(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (RuntimeException ignored) {
        }
        return uri.getLastPathSegment();
    }

    /** Serves /__android-share/<token>/<file-or-meta>, or null for any other
     * URL. Token is validated as strict hex so the path cannot escape the
     * share directory. */
    static WebResourceResponse respond(Context ctx, Uri uri) {
        String path = uri.getPath();
        if (path == null || !path.startsWith(PATH)) return null;
        String[] parts = path.substring(PATH.length()).split("/");
        // Only "<24 hex>/meta" or "<24 hex>/<digit>" pass, so neither segment can hold dots or
        // slashes and the file resolves directly inside a token directory.
        if (parts.length != 2 || !parts[0].matches("[0-9a-f]{24}")
                || !parts[1].matches("meta|[0-9]")) {
            return notFound();
        }
        File f = new File(new File(root(ctx), parts[0]), parts[1]);
        if (!f.isFile()) return notFound();
        String mime = "application/json";
        if (!parts[1].equals("meta")) {
            mime = "application/octet-stream";
            try (FileInputStream in = new FileInputStream(new File(new File(root(ctx), parts[0]), "meta"))) {
                // A data file's MIME type is the "type" stored in meta at the same index;
                // unreadable meta or an out-of-range index leaves application/octet-stream.
                mime = new JSONObject(Mailbox.read(in)).getJSONArray("files")
                        .getJSONObject(Integer.parseInt(parts[1])).optString("type", "application/octet-stream");
            } catch (Exception ignored) {
            }
        }
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            return new WebResourceResponse(mime, null, 200, "OK", headers, new FileInputStream(f));
        } catch (IOException e) {
            return notFound();
        }
    }

    private static WebResourceResponse notFound() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Children are deleted before their parent because File.delete does nothing to a non-empty
     * directory; listFiles gives null for a plain file, ending the recursion.
     */
    private static void deleteAll(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) deleteAll(k);
        }
        f.delete();
    }
}
