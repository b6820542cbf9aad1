/*
 * Exercises Notifications: plain, conversation, call and call-end payloads are shown, and the
 * actions on the posted notifications are fired as the system would fire them. fire adds typed
 * reply text through RemoteInput. message builds a conversation payload, turns and last read its
 * MessagingStyle history back, and conversation fetches channel 20's notification. The ChorusTest
 * stubs answer the avatar, reply, ack and decline requests, and sent checks what reached the
 * server.
 */
package uk.org.nortevel.chorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class NotificationsTest extends ChorusTest {

    /**
     * The author is always user 2, named Bob, with a relative avatar path. dm true selects the DMS
     * notification channel and dm false selects SERVER, as the tests below check.
     */
    static JSONObject message(long channel, long id, boolean dm, String body) throws Exception {
        return new JSONObject().put("kind", "message").put("body", body).put("chat", new JSONObject()
                .put("channelId", channel).put("messageId", id).put("dm", dm).put("title", "#general")
                .put("author", new JSONObject().put("id", 2).put("name", "Bob").put("avatarUrl", "/avatars/2.png")));
    }

    static List<NotificationCompat.MessagingStyle.Message> turns(Notification n) {
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages();
    }

    static String last(Notification n) {
        List<NotificationCompat.MessagingStyle.Message> turns = turns(n);
        NotificationCompat.MessagingStyle.Message m = turns.get(turns.size() - 1);
        // Formats the newest turn as "name: text", such as "You: answer" after a reply.
        return m.getPerson().getName() + ": " + m.getText();
    }

    /** Sends a notification action's own PendingIntent, with typed text for a Reply. */
    void fire(PendingIntent action, String typed) throws Exception {
        // When the action's PendingIntent is sent, this fill-in intent is merged into the action's
        // own intent.
        Intent fill = new Intent();
        if (typed != null) {
            Bundle results = new Bundle();
            results.putCharSequence(Notifications.KEY_REPLY, typed);
            // Stores the typed text under KEY_REPLY, the way the system's reply box does.
            RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(Notifications.KEY_REPLY).build()}, fill, results);
        }
        action.send(app, 0, fill);
        // Flushes the main looper once, so the action's receiver has run before the caller checks
        // anything.
        await(() -> true);
    }

    Notification conversation() {
        return posted("chorus-20", Notifications.MESSAGE_ID);
    }

    @Test
    public void plainMessage() throws Exception {
        // With no kind field, the payload is shown as a plain notification on the MESSAGES channel
        // under its own tag.
        Notifications.show(app, new JSONObject("{\"title\":\"Event\",\"body\":\"Starts now\",\"tag\":\"e1\"}"));
        Notification n = posted("e1", Notifications.MESSAGE_ID);
        assertEquals(Notifications.MESSAGES, n.getChannelId());
        assertEquals("Starts now", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void conversationKeepsSixTurnsDropsRepeatsAndPushesItsShortcut() throws Exception {
        // The avatar gets a 404, so the notification is built without a picture, but the fetch
        // still shows up in requests.
        reply("GET /avatars/2.png", 404, "");
        // Eight turns arrive, then a repeat of id 8 with new text. Only the last six are kept and
        // the repeat is ignored, so the newest turn is still m8.
        for (int id = 1; id <= 8; id++) Notifications.show(app, message(20, id, false, "m" + id));
        Notifications.show(app, message(20, 8, false, "again"));
        Notification n = conversation();
        assertEquals(6, turns(n).size());
        assertEquals("Bob: m8", last(n));
        assertEquals(Notifications.SERVER, n.getChannelId());
        assertEquals("c20", ShortcutManagerCompat.getDynamicShortcuts(app).get(0).getId());
        assertTrue(sent("GET /avatars/2.png"));

        // dm true moves this conversation to the DMS channel.
        Notifications.show(app, message(21, 1, true, "hi"));
        assertEquals(Notifications.DMS, posted("chorus-21", Notifications.MESSAGE_ID).getChannelId());
    }

    @Test
    public void avatarsComeOnlyFromTheServer() {
        // Relative paths get the server prefix, and full URLs are kept only on that server.
        // Protocol-relative URLs, hosts that merely begin with the server's name, and the string
        // null all give null.
        assertEquals(BuildConfig.SERVER + "/a.png", Avatars.resolve("/a.png"));
        assertEquals(BuildConfig.SERVER + "/a.png", Avatars.resolve(BuildConfig.SERVER + "/a.png"));
        assertNull(Avatars.resolve("//elsewhere.example/a.png"));
        assertNull(Avatars.resolve(BuildConfig.SERVER + ".elsewhere.example/a.png"));
        assertNull(Avatars.resolve("null"));
    }

    @Test
    public void callRingsUntilItEnds() throws Exception {
        // A call payload posts a ring under tag call-<channelId> with Decline then Answer. A
        // call_end for the same channel cancels it.
        Notifications.show(app, new JSONObject("{\"kind\":\"call\",\"call\":{\"channelId\":9,\"caller\":{\"id\":2,\"name\":\"Bob\"}}}"));
        Notification ring = posted("call-9", Notifications.RING_ID);
        assertEquals("Bob is calling", ring.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Decline", ring.actions[0].title.toString());
        assertEquals("Answer", ring.actions[1].title.toString());
        Notifications.show(app, new JSONObject("{\"kind\":\"call_end\",\"call\":{\"channelId\":9}}"));
        assertNull(posted("call-9", Notifications.RING_ID));
    }

    @Test
    public void replyPostsAndShowsYou() throws Exception {
        Store.setSession(app, "s1", 1);
        Notifications.show(app, message(20, 8, false, "question"));
        reply("POST /api/channels/20/messages", 200, "{}");
        // Surrounding spaces are trimmed. The POST carries content "answer" and replyTo 8, the id
        // of the message being answered, and the notification gains a You turn.
        fire(conversation().actions[0].actionIntent, "  answer ");
        await(() -> last(conversation()).equals("You: answer"));
        assertTrue(sent("POST /api/channels/20/messages {\"content\":\"answer\",\"replyTo\":8}"));
    }

    @Test
    public void replyFailuresAndBlankReplies() throws Exception {
        Store.setSession(app, "s1", 1);
        Notifications.show(app, message(20, 8, false, "question"));
        // A reply made only of spaces sends nothing at all.
        fire(conversation().actions[0].actionIntent, "   ");
        assertFalse(sent("POST"));
        // The first reply gets 403 with an error text, which then shows in the conversation. The
        // second gets 401, after which the session is cleared.
        reply("POST /api/channels/20/messages", 403, "{\"error\":\"You can't post here\"}", 401, "{}");
        fire(conversation().actions[0].actionIntent, "first");
        await(() -> last(conversation()).endsWith("You can't post here"));
        fire(conversation().actions[0].actionIntent, "second");
        await(() -> Store.session(app) == null);
    }

    @Test
    public void markAsReadCancelsAndAcks() throws Exception {
        Store.setSession(app, "s1", 1);
        Notifications.show(app, message(20, 8, false, "question"));
        reply("POST /api/channels/20/ack", 200, "{}");
        // actions[1] is Mark as Read: it acks message 8, cancels the notification and empties the
        // stored conversation.
        fire(conversation().actions[1].actionIntent, null);
        await(() -> sent("POST /api/channels/20/ack {\"messageId\":8}"));
        assertNull(conversation());
        assertEquals(0, Store.conversation(app, 20).length());
    }

    @Test
    public void declineStopsRingingAndPosts() throws Exception {
        Store.setSession(app, "s1", 1);
        Notifications.show(app, new JSONObject("{\"kind\":\"call\",\"call\":{\"channelId\":9}}"));
        // actions[0] on a ring is Decline. The ring disappears at once, and the decline request
        // reaches the server afterwards.
        fire(posted("call-9", Notifications.RING_ID).actions[0].actionIntent, null);
        assertNull(posted("call-9", Notifications.RING_ID));
        await(() -> sent("POST /api/channels/9/call/decline"));
    }

    @Test
    public void dismissForgetsTheConversation() throws Exception {
        Notifications.show(app, message(20, 8, false, "question"));
        // Dismissing fires deleteIntent, which empties the stored conversation for channel 20.
        fire(conversation().deleteIntent, null);
        assertEquals(0, Store.conversation(app, 20).length());
    }
}
