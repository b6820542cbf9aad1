/*
 * Drives MainActivity through Robolectric. launch builds and sets up the activity with an intent
 * and takes the WebView as the content frame's first child. open delivers a further intent and
 * returns the last loaded URL, and bridge fetches the object registered as ChorusAndroid so tests
 * can call it as the page would. The tests cover the permission request, routing of view, answer,
 * share and hang-up intents, and every bridge method, checking the results in Store, the job
 * scheduler, started and stopped services, notifications and share responses.
 */
package uk.org.nortevel.chorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.content.pm.ShortcutManagerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends ChorusTest {

    /**
     * A direct message in channel 10 from user 2, which is posted under tag chorus-10.
     */
    static final String MESSAGE = "{\"kind\":\"message\",\"body\":\"Hello\",\"chat\":{\"channelId\":10,"
            + "\"messageId\":100,\"dm\":true,\"title\":\"Bob\",\"author\":{\"id\":2,\"name\":\"Bob\"}}}";

    /**
     * Kept so open can send new intents to the activity launched last.
     */
    ActivityController<MainActivity> controller;

    WebView launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // setContentView(web) makes the WebView the only child of the content frame.
        return (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    WebView launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    String open(WebView web, Intent intent) {
        controller.newIntent(intent);
        return shadowOf(web).getLastLoadedUrl();
    }

    MainActivity.Bridge bridge(WebView web) {
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("ChorusAndroid");
    }

    @Test
    public void launcherOpensTheWebAppAndAsksForNotificationsOnce() {
        // Denied first so the activity has cause to ask. The second launch shares the same Store,
        // finds the asked flag set and requests nothing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(BuildConfig.SERVER + "/", shadowOf(launch()).getLastLoadedUrl());
        assertTrue(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.POST_NOTIFICATIONS));
        launch();
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void intentsOpenTheirPlaceOnTheServer() throws Exception {
        WebView web = launch();
        // Only the path and query survive; the link's own host is replaced by BuildConfig.SERVER.
        assertEquals(BuildConfig.SERVER + "/channels/5/6?x=1", open(web,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.app-host.example/channels/5/6?x=1"))));

        // A ring for channel 9 is posted first, so the answer intent can be seen to cancel it.
        Notifications.ring(app, new JSONObject("{\"kind\":\"call\",\"call\":{\"channelId\":9}}"));
        assertNotNull(posted("call-9", Notifications.RING_ID));
        String answered = open(web, new Intent("uk.org.nortevel.chorus.ANSWER",
                Uri.parse("https://chorus.example/channels/@me/9")).putExtra("channel", 9L));
        assertEquals(BuildConfig.SERVER + "/channels/@me/9?answer=1", answered);
        assertNull(posted("call-9", Notifications.RING_ID));

        String shared = open(web, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look").putExtra(Intent.EXTRA_SHORTCUT_ID, "c7"));
        String prefix = BuildConfig.SERVER + "/channels/@me/7?share=";
        assertTrue(shared, shared.startsWith(prefix));
        // The token after share= is fed back through ShareStore.respond as the page would fetch
        // it, and its meta JSON carries the shared text.
        WebResourceResponse meta = ShareStore.respond(app,
                Uri.parse(BuildConfig.SERVER + ShareStore.PATH + shared.substring(prefix.length()) + "/meta"));
        assertEquals(200, meta.getStatusCode());
        assertEquals("look", new JSONObject(Mailbox.read(meta.getData())).getString("text"));

        // HANG_UP leaves the page in place, only dispatching the hang-up event and stopping
        // CallService.
        open(web, new Intent("uk.org.nortevel.chorus.HANG_UP"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("hang-up"));
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pageHandsOverSessionAndMailboxThenMessagesArrive() throws Exception {
        WebView web = launch();
        bridge(web).setSession("s1", 1);
        bridge(web).setMailbox("m1", 1);
        assertEquals("s1", Store.session(app));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
        // setMailbox started LinkService; that same intent is replayed into a real service
        // instance below.
        Intent link = shadowOf(app).getNextStartedService();
        assertEquals(LinkService.class.getName(), link.getComponent().getClassName());

        // The mailbox answers one message once, then 404 on every later fetch.
        reply("GET /api/push/mailbox/m1", 200, "{\"notifications\":[" + MESSAGE + "]}", 404, "");
        LinkService service = Robolectric.buildService(LinkService.class, link).create().startCommand(0, 1).get();
        // Waits until the service, working on its own thread, has stopped itself.
        await(() -> shadowOf(service).isStoppedBySelf());
        Notification n = posted("chorus-10", Notifications.MESSAGE_ID);
        // Reply comes first and Mark as Read second; NotificationsTest fires the actions by these
        // indices.
        assertEquals("Reply", n.actions[0].title.toString());
        assertEquals("Mark as Read", n.actions[1].title.toString());
    }

    @Test
    public void signOutDropsEverything() throws Exception {
        WebView web = launch();
        bridge(web).setSession("s1", 1);
        bridge(web).setMailbox("m1", 1);
        // A message is shown so sign-out has a notification and a stored conversation to clear.
        Notifications.show(app, new JSONObject(MESSAGE));
        bridge(web).signOut();
        assertNull(Store.session(app));
        assertNull(Store.mailbox(app));
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals(0, Store.conversation(app, 10).length());
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(app).isEmpty());
        assertEquals(LinkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void instantToggleStartsAndStopsTheLink() {
        WebView web = launch();
        // Only the start and stop requests are checked here, not what the service does.
        Store.setMailbox(app, "m1", 1);
        bridge(web).setInstant(false);
        assertFalse(Store.instant(app));
        assertEquals(LinkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Clears the start made in onCreate, so the next check sees only the one from
        // setInstant(true).
        shadowOf(app).clearStartedServices();
        bridge(web).setInstant(true);
        assertEquals(LinkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void recentConversationsBecomeShortcuts() throws Exception {
        // The JSON is parsed and published on Notifications.BG, hence the await; the first entry,
        // id 4, becomes shortcut c4.
        bridge(launch()).setConversations("[{\"id\":4,\"title\":\"Ann\"},{\"id\":5,\"title\":\"#general\",\"group\":true}]");
        await(() -> ShortcutManagerCompat.getDynamicShortcuts(app).size() == 2);
        assertEquals("c4", ShortcutManagerCompat.getDynamicShortcuts(app).get(0).getId());
    }

    @Test
    public void callStartedRunsTheCallServiceAndCallEndedStopsIt() {
        WebView web = launch();
        bridge(web).callStarted("#voice");
        Intent call = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, CallService.class), call.getComponent());
        // The started intent is replayed into a service so its notification, id 3, can be read
        // with "#voice" as the text.
        Robolectric.buildService(CallService.class, call).create().startCommand(0, 1);
        Notification n = posted(null, 3);
        assertEquals("In a call", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("#voice", n.extras.getString(Notification.EXTRA_TEXT));
        bridge(web).callEnded();
        assertEquals(call.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    }
}
