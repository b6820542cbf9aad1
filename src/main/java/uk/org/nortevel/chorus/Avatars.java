package uk.org.nortevel.chorus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Circular avatars for notifications.
 */
final class Avatars {

    private Avatars() {}

    /**
     * Both fetched and letter avatars are 128 by 128 pixels.
     */
    private static final int SIZE = 128;

    private static final int[] COLOURS = {
        0xFF6B5CFF, 0xFF3BA55D, 0xFFED4245, 0xFFFAA61A,
        0xFFEB459E, 0xFF1ABC9C, 0xFF5865F2, 0xFFE67E22
    };

    // Rounded avatars cached by URL so repeated notifications don't refetch them.
    private static final LruCache<String, Bitmap> cache = new LruCache<>(48);

    /**
     * Runs network I/O on the calling thread. Only fetched avatars are cached, so a failed fetch
     * is tried again on the next call.
     */
    static Bitmap round(String url, String name, long seed) {
        String resolved = resolve(url);
        if (resolved != null) {
            Bitmap cached = cache.get(resolved);
            if (cached != null) return cached;

            Bitmap fetched = fetch(resolved);
            if (fetched != null) {
                Bitmap circle = circle(fetched);
                cache.put(resolved, circle);
                return circle;
            }
        }
        return letter(name, seed);
    }

    /** Only paths on the app's own server are fetched; anything else yields null. */
    static String resolve(String url) {
        // The literal text "null" counts as no picture.
        if (url == null || url.isEmpty() || "null".equals(url)) return null;
        // A path starting "//" is excluded, because it would name another host.
        if (url.startsWith("/") && !url.startsWith("//")) return BuildConfig.SERVER + url;
        // The trailing slash stops a host that only begins with the server's name from matching.
        if (url.startsWith(BuildConfig.SERVER + "/")) return url;
        return null;
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", "ChorusAndroid/" + BuildConfig.VERSION_NAME);
            // Only a 200 is decoded; an undecodable body gives null and falls back to the letter
            // avatar.
            if (connection.getResponseCode() != 200) return null;
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Centre-crops to a square, then clips to a circle. */
    private static Bitmap circle(Bitmap source) {
        Bitmap out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Scaling the shorter edge to fit and letting the longer one run past the
        // circle crops from the centre rather than squashing to fit.
        float scale = SIZE / (float) Math.min(source.getWidth(), source.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((SIZE - source.getWidth() * scale) / 2f, (SIZE - source.getHeight() * scale) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint);
        return out;
    }

    /** A coloured circle with an initial, for anyone without a picture. */
    static Bitmap letter(String name, long seed) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The same seed always gets the same colour, e.g. seed 10 picks index 2.
        circle.setColor(COLOURS[(int) (Math.abs(seed) % COLOURS.length)]);
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, circle);

        String letter = name == null || name.trim().isEmpty()
            ? "?"
            : name.trim().substring(0, name.trim().offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault());

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(0xFFFFFFFF);
        // The text size comes to about 59 pixels.
        text.setTextSize(SIZE * 0.46f);
        text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        text.setTextAlign(Paint.Align.CENTER);

        Rect bounds = new Rect();
        text.getTextBounds(letter, 0, letter.length(), bounds);
        // Centre on the glyph rather than the line, so it does not sit high.
        canvas.drawText(letter, SIZE / 2f, SIZE / 2f + bounds.height() / 2f, text);
        return bitmap;
    }
}
