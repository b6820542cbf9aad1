/*
 * Runs MailboxJob and CallService directly under Robolectric. runJob creates the job service,
 * starts it with null parameters and waits until it reports finished. The job test checks that
 * collecting the mailbox posts its notifications and that the update notice appears on the first
 * run only. The call test checks which audio device CallService picks and that destroying it
 * restores normal audio.
 */
package uk.org.nortevel.chorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

public class ServicesTest extends ChorusTest {

    void runJob() throws Exception {
        MailboxJob job = Robolectric.buildService(MailboxJob.class).create().get();
        // onStartJob is called directly with no JobParameters; finishing is observed through the
        // shadow.
        job.onStartJob(null);
        await(() -> shadowOf(job).getIsJobFinished());
    }

    @Test
    public void jobCollectsTheMailboxThenChecksForUpdatesOnceADay() throws Exception {
        Store.setMailbox(app, "m1", 1);
        // The mailbox answers once, then 404.
        reply("GET /api/push/mailbox/m1", 200, "{\"notifications\":[{\"title\":\"Hi\",\"tag\":\"t1\"}]}", 404, "");
        // This release, versionCode 6, produces the "Chorus 2.3.0 is ready" notification with id 4
        // on the first run.
        reply("GET /api/app/android", 200, "{\"version\":\"2.3.0\",\"versionCode\":6,\"sha256\":\"ab\"}");
        runJob();
        assertEquals("Hi", posted("t1", Notifications.MESSAGE_ID).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chorus 2.3.0 is ready", posted(null, 4).extras.getString(Notification.EXTRA_TITLE));

        // On the second run the 404 leaves no mailbox in Store, and no update notice is posted
        // again.
        nm.cancelAll();
        runJob();
        assertNull(Store.mailbox(app));
        assertNull(posted(null, 4));
    }

    @Test
    public void callServiceRoutesToAHeadsetBeforeTheSpeakerAndRestoresOnStop() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // The speaker is listed before the headset, so choosing the headset shows a preference,
        // not list order.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(speaker, headset));
        ServiceController<CallService> call = Robolectric.buildService(CallService.class,
                new Intent(app, CallService.class).putExtra(CallService.EXTRA_WHERE, "#voice")).create().startCommand(0, 1);
        assertEquals(headset, audio.getCommunicationDevice());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        Notification n = posted(null, 3);
        assertEquals("Hang Up", n.actions[0].title.toString());
        // The Hang Up PendingIntent carries MainActivity.HANG_UP, the action route handles.
        assertEquals(MainActivity.HANG_UP, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());

        // Destroying the service clears the communication device and returns the mode to normal.
        call.destroy();
        assertNull(audio.getCommunicationDevice());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(speaker));
        // With only the speaker available and no where-text, the speaker is chosen.
        Robolectric.buildService(CallService.class).create().startCommand(0, 1);
        assertEquals(speaker, audio.getCommunicationDevice());
    }
}
