/*
 * Checks ShareStore's save and respond pair. Two files shared together are served back under PATH
 * plus the token, as a meta JSON and by index with their MIME types. Indexes out of range, dot
 * segments and unknown tokens get 404, and paths outside PATH get null.
 */
package uk.org.nortevel.chorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class ShareStoreTest extends ChorusTest {

    WebResourceResponse respond(String path) {
        return ShareStore.respond(app, Uri.parse(BuildConfig.SERVER + ShareStore.PATH + path));
    }

    Uri file(String name, String text) throws Exception {
        // Files go in the cache's updates folder, which the FileProvider authority below can hand
        // out.
        File f = new File(app.getCacheDir(), "updates/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return FileProvider.getUriForFile(app, "uk.org.nortevel.chorus.files", f);
    }

    @Test
    public void respondServesMetaAndEachFileWithItsTypeAndNothingElse() throws Exception {
        String token = ShareStore.save(app, new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(file("a.png", "png"), file("b.txt", "words")))));
        JSONObject meta = new JSONObject(Mailbox.read(respond(token + "/meta").getData()));
        assertEquals("a.png", meta.getJSONArray("files").getJSONObject(0).getString("name"));
        WebResourceResponse text = respond(token + "/1");
        assertEquals("text/plain", text.getMimeType());
        assertEquals("words", Mailbox.read(text.getData()));
        assertEquals("image/png", respond(token + "/0").getMimeType());

        assertEquals(404, respond(token + "/2").getStatusCode());
        // A path stepping out of the token's folder is refused.
        assertEquals(404, respond(token + "/../meta").getStatusCode());
        // A token that was never saved gets 404.
        assertEquals(404, respond("0123456789abcdef01234567/meta").getStatusCode());
        assertNull(ShareStore.respond(app, Uri.parse(BuildConfig.SERVER + "/app.js")));
    }
}
