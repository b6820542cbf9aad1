/*
 * Tests the update flow started by a CHECK_UPDATE intent. check stubs the release JSON and the APK
 * download, lets the app request installs and launches MainActivity with that intent. accept waits
 * for the offer dialog and presses its positive button. The tests then expect an installer intent
 * when the download's SHA-256 matches, a damaged-download toast when it does not, and an
 * up-to-date toast for an older or hash-less release.
 */
package uk.org.nortevel.chorus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdaterTest extends ChorusTest {

    /**
     * The bytes the stub serves as the APK; the test computes their SHA-256 to build a matching
     * release.
     */
    static final byte[] APK = "a release".getBytes();

    /** The update notification's intent: MainActivity runs a foreground check. */
    MainActivity check(String release) {
        reply("GET /api/app/android", 200, release);
        reply("GET /app/android/chorus.apk", 200, APK);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        return Robolectric.buildActivity(MainActivity.class, new Intent(MainActivity.CHECK_UPDATE)).setup().get();
    }

    static String release(String sha256) {
        return "{\"version\":\"2.3.0\",\"versionCode\":6,\"url\":\"/app/android/chorus.apk\",\"sha256\":\"" + sha256 + "\"}";
    }

    void accept() throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Chorus to 2.3.0?", shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void checkedDownloadGoesToTheInstaller() throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex of the digest, two characters per byte.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(APK)) hex.append(String.format("%02x", b));
        MainActivity activity = check(release(hex.toString()));
        accept();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The verified APK is saved as chorus-<versionCode>.apk under updates and handed to the
        // installer through the app's FileProvider.
        assertEquals("content://uk.org.nortevel.chorus.files/updates/chorus-6.apk", install.getData().toString());
    }

    @Test
    public void damagedDownloadIsRefused() throws Exception {
        // "00" never matches the digest, so the download is refused.
        check(release("00"));
        accept();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("the download was damaged"));
    }

    @Test
    public void olderOrUncheckableReleaseReadsAsUpToDate() throws Exception {
        // replace("6", "5") lowers versionCode to 5, since no other 6 is in the string; the second
        // release has an empty sha256. Both read as up to date.
        for (String release : new String[]{release("ab").replace("6", "5"), release("")}) {
            // Toasts are counted before each check, so the wait needs a new one.
            int shown = ShadowToast.shownToastCount();
            check(release);
            await(() -> ShadowToast.shownToastCount() > shown);
            assertEquals("Chorus is up to date (2.2.0)", ShadowToast.getTextOfLatestToast());
        }
    }
}
