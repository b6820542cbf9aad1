/*
 * Turns incoming push payloads into Android notifications: show() routes each payload by its kind
 * to a ringing call alert, a cancelled ring, a conversation thread, or a plain titled notice.
 * Conversation messages are stored per channel through Store, and every new message, own reply or
 * failed-reply line is appended there. post() then rebuilds the whole MessagingStyle from that
 * stored thread and re-posts it under the tag "chorus-" plus the channel id. The channel ids that
 * the builders use are the ones createChannels registers, so on Android O and later those channels
 * have to exist before anything posts.
 */
package uk.org.nortevel.chorus;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native notification rendering.
 *
 * Messages post as a MessagingStyle conversation that is built whole each time
 * from the full message list and re-posted under the same tag.
 */
final class Notifications {
    private Notifications() {}

    /**
     * On O and later these strings are also the notification channel ids, and Android keys the
     * user's per-channel settings by id, so renaming one creates a fresh channel with default
     * settings.
     */
    static final String DMS = "dms", SERVER = "server_messages", MESSAGES = "messages",
            CALLS = "calls", RINGING = "incoming_calls", CONNECTION = "connection", UPDATES = "updates";
    /**
     * Opaque ARGB tint applied to the small icon by builder(), post() and ring().
     */
    static final int ACCENT = 0xFF6B5CFF;
    /**
     * All plain and conversation notifications share MESSAGE_ID and are told apart only by tag, so
     * posting again with the same tag replaces the old one in place; calls use RING_ID under their
     * own tag.
     */
    static final int MESSAGE_ID = 1, RING_ID = 5;
    /**
     * Key of the RemoteInput on the Reply action; whatever reads the reply text from the broadcast
     * has to use the same key.
     */
    static final String KEY_REPLY = "reply";
    /**
     * A single worker thread, so tasks submitted to it run one at a time in submission order.
     */
    static final ExecutorService BG = Executors.newSingleThreadExecutor();

    // Ring vibration: 900ms buzz / 700ms gap, three times.
    private static final long[] RING_VIBRATION = {0, 900, 700, 900, 700, 900};

    /**
     * Before O there are no channels, so it returns at once. Calling it again is harmless, because
     * recreating an existing id only refreshes its name and description and keeps the user's sound
     * and importance choices.
     */
    static void createChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel dms = new NotificationChannel(DMS, "Direct messages", NotificationManager.IMPORTANCE_HIGH);
        dms.setDescription("Messages in your DMs and group DMs");
        nm.createNotificationChannel(dms);
        NotificationChannel server = new NotificationChannel(SERVER, "Mentions and server messages",
                NotificationManager.IMPORTANCE_HIGH);
        server.setDescription("When someone mentions or replies to you in a server, and channels you get every message from");
        nm.createNotificationChannel(server);
        NotificationChannel call = new NotificationChannel(RINGING, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("Someone is calling you (Answer or Decline)");
        // On O and later the channel, not the notification, decides sound and vibration, so the
        // ringtone is set here; ring() sets its own sound only for older versions.
        call.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        call.enableVibration(true);
        call.setVibrationPattern(RING_VIBRATION);
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(call);
        NotificationChannel messages = new NotificationChannel(MESSAGES, "Reminders and other notifications",
                NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("Message reminders, events starting and test notifications");
        nm.createNotificationChannel(messages);
        // Low importance makes no sound or heads-up pop-up.
        NotificationChannel inCall = new NotificationChannel(CALLS, "In a call", NotificationManager.IMPORTANCE_LOW);
        inCall.setDescription("Shown while you're in a voice channel or call");
        nm.createNotificationChannel(inCall);
        // A minimal, silent channel for the "Staying connected" notification,
        // with no badge.
        NotificationChannel conn = new NotificationChannel(CONNECTION, "Staying connected",
                NotificationManager.IMPORTANCE_MIN);
        conn.setDescription("Shown while Chorus stays connected for instant notifications. You can hide it here.");
        conn.setShowBadge(false);
        nm.createNotificationChannel(conn);
        // App-update notices get their own channel.
        nm.createNotificationChannel(new NotificationChannel(UPDATES, "App updates",
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * POST_NOTIFICATIONS became a runtime permission in Android 13, so older versions count as
     * allowed. Every posting path checks this, but the cancel paths do not.
     */
    static boolean allowed(Context ctx) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Older versions have no channels, so for MESSAGES it sets high priority and default sound,
     * vibration and lights to get the heads-up alert that the HIGH channel gives on newer ones;
     * other channels keep default priority there.
     */
    static Notification.Builder builder(Context ctx, String channel) {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, channel) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notification).setColor(ACCENT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && MESSAGES.equals(channel))
            b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        return b;
    }

    /** Deep-link into the app for the channel URL. */
    static PendingIntent open(Context ctx, String url, int requestCode) {
        // Only a path starting with "/" is kept; a null or relative url opens the site root. For
        // example, "/channels/@me/5" is appended to the base address, while "settings" becomes
        // just "/".
        Intent open = new Intent(ctx, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://chorus.example" + (url != null && url.startsWith("/") ? url : "/")))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // PendingIntents that match by intent and request code are the same object, and
        // FLAG_UPDATE_CURRENT overwrites its contents, so callers pass a distinct request code per
        // target.
        return PendingIntent.getActivity(ctx, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static NotificationManager nm(Context ctx) {
        return ctx.getSystemService(NotificationManager.class);
    }

    /** A string field, or the fallback when it is missing, null or empty. */
    static String str(JSONObject obj, String key, String fallback) {
        // The has/isNull checks matter because org.json's optString turns a JSON null into the
        // text "null". Non-string values come back in string form, so 42 becomes "42". The
        // fallback may itself be null.
        if (obj == null || !obj.has(key) || obj.isNull(key)) return fallback;
        String v = obj.optString(key, fallback);
        return v.isEmpty() ? fallback : v;
    }

    /**
     * The order of the checks matters: call_end is handled first. A call or message payload whose
     * channelId is missing or zero falls through to the plain notice. The time comes from "ts",
     * then "at", and 0 hides it.
     */
    static void show(Context ctx, JSONObject data) {
        final String kind = data.optString("kind", "");
        final JSONObject call = data.optJSONObject("call");
        if ("call_end".equals(kind)) {
            if (call != null) cancelRing(ctx, call.optLong("channelId"));
            return;
        }
        if ("call".equals(kind) && call != null && call.optLong("channelId") > 0) {
            ring(ctx, data);
            return;
        }
        JSONObject chat = data.optJSONObject("chat");
        if ("message".equals(kind) && chat != null && chat.optLong("channelId") > 0) {
            conversation(ctx, data, chat);
            return;
        }
        message(ctx, str(data, "title", "Chorus"), str(data, "body", ""),
                str(data, "url", "/"), str(data, "tag", "chorus"),
                data.optLong("ts", data.optLong("at", 0)));
    }

    static void message(Context ctx, String title, String body, String url, String tag, long when) {
        if (!allowed(ctx)) return;
        // An empty or null tag collapses to "chorus", so all untagged notices replace one another;
        // the tag's hashCode keeps each tag's tap intent separate.
        String groupTag = tag == null || tag.isEmpty() ? "chorus" : tag;
        Notification.Builder b = builder(ctx, MESSAGES)
                .setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE)
                .setContentIntent(open(ctx, url, groupTag.hashCode()));
        if (when > 0) b.setWhen(when).setShowWhen(true);
        nm(ctx).notify(groupTag, MESSAGE_ID, b.build());
    }

    // One conversation notification per place (channel). Dedup by message id, append to
    // the store, rebuild the whole conversation from it, and re-post under the
    // same tag so Android overlays each new bubble.
    private static void conversation(Context ctx, JSONObject data, JSONObject chat) {
        // Runs on the thread that called show(): reading and writing the stored thread and
        // rebuilding the notification all happen in this call.
        if (!allowed(ctx)) return;
        final long channelId = chat.optLong("channelId");
        final long messageId = chat.optLong("messageId");
        JSONArray existing = Store.conversation(ctx, channelId);
        // The duplicate check only works for positive ids; a message that arrives without an id is
        // always appended, so a repeated push of it shows twice.
        for (int i = 0; i < existing.length(); i++) {
            JSONObject m = existing.optJSONObject(i);
            if (m != null && messageId > 0 && m.optLong("id") == messageId) return;
        }
        JSONObject author = chat.optJSONObject("author");
        try {
            JSONObject incoming = new JSONObject()
                    .put("id", messageId)
                    .put("name", str(author, "name", "Someone"))
                    .put("uid", author == null ? 0 : author.optLong("id"))
                    .put("avatar", str(author, "avatarUrl", ""))
                    .put("text", str(data, "body", ""))
                    .put("ts", data.optLong("ts", data.optLong("at", System.currentTimeMillis())));
            // Re-parses the chat object into a separate copy, so adding "url" leaves the caller's
            // payload untouched; the url defaults to the DM path for this channel.
            JSONObject info = new JSONObject(chat.toString())
                    .put("url", str(data, "url", "/channels/@me/" + channelId));
            // The info is saved before appending so that replied() and replyFailed() can rebuild
            // the same conversation later without the push data.
            Store.setConversationInfo(ctx, channelId, info);
            JSONArray thread = Store.addToConversation(ctx, channelId, incoming);
            post(ctx, channelId, info, thread, false);
        } catch (JSONException ignored) {}
    }

    /**
     * Appends the user's own line marked "me" and re-posts quietly, so sending a reply doesn't
     * alert again. If nothing is stored for the channel, for example after cancelConversation, it
     * does nothing.
     */
    static void replied(Context ctx, long channelId, String text) {
        JSONObject info = Store.conversationInfo(ctx, channelId);
        if (info == null) return;
        try {
            post(ctx, channelId, info, Store.addToConversation(ctx, channelId,
                    new JSONObject().put("me", true).put("name", "You")
                            .put("text", text).put("ts", System.currentTimeMillis())), true);
        } catch (JSONException ignored) {}
    }

    /**
     * With no stored conversation it falls back to a plain notice tagged per channel. Otherwise it
     * appends an alerting line such as: Not sent: “hi”. followed by the reason.
     */
    static void replyFailed(Context ctx, long channelId, String text, String reason) {
        JSONObject info = Store.conversationInfo(ctx, channelId);
        if (info == null) {
            message(ctx, "Your reply wasn't sent", reason, "/channels/@me/" + channelId,
                "reply-failed-" + channelId, System.currentTimeMillis());
            return;
        }
        try {
            post(ctx, channelId, info, Store.addToConversation(ctx, channelId,
                    new JSONObject().put("name", "Chorus").put("uid", -1)
                            .put("text", "Not sent: “" + text + "”. " + reason)
                            .put("ts", System.currentTimeMillis())), false);
        } catch (JSONException ignored) {}
    }

    private static void post(Context ctx, long channelId, JSONObject info,
                             JSONArray thread, boolean quietUpdate) {
        // A stored info without "dm" is treated as a DM, which picks the DMS channel.
        final boolean dm = info.optBoolean("dm", true);
        final boolean group = info.optBoolean("group", false);
        String title = str(info, "title", "Chorus"), sub = str(info, "sub", "");
        String url = str(info, "url", "/");
        Person me = new Person.Builder().setName("You").setKey("me").build();
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(me);
        // Only server channels and group DMs get a conversation title; a one-to-one DM is labelled
        // by its sender.
        if (!dm || group) style.setConversationTitle(sub.isEmpty() ? title : title + " · " + sub)
                .setGroupConversation(true);
        Map<String, Person> people = new HashMap<>();
        Bitmap senderIcon = null;
        // latestTs starts at now and takes each message's ts in turn, so it ends at the last
        // stored time. latestId only takes positive ids from others' messages, so Reply and Mark
        // as Read target the newest received message.
        long latestTs = System.currentTimeMillis(), latestId = 0;
        for (int i = 0; i < thread.length(); i++) {
            JSONObject m = thread.optJSONObject(i);
            if (m == null) continue;
            latestTs = m.optLong("ts", latestTs);
            Person person;
            if (m.optBoolean("me")) person = me;
            else {
                String name = str(m, "name", "Someone");
                long uid = m.optLong("uid");
                // The key joins uid and name, so one uid posting under two names gets two Persons,
                // and unknown authors (uid 0) are still told apart by name.
                String key = "u" + uid + ":" + name;
                person = people.get(key);
                if (person == null) {
                    // The avatar is built once per distinct sender per rebuild; senderIcon keeps
                    // the first one in thread order.
                    Bitmap icon = Avatars.round(str(m, "avatar", null), name, uid);
                    if (senderIcon == null) senderIcon = icon;
                    person = new Person.Builder().setName(name).setKey(key)
                        .setIcon(IconCompat.createWithBitmap(icon)).build();
                    people.put(key, person);
                }
                if (m.optLong("id") > 0) latestId = m.optLong("id");
            }
            style.addMessage(new NotificationCompat.MessagingStyle.Message(
                    str(m, "text", ""), m.optLong("ts", latestTs), person));
        }
        // Without any other sender's icon it falls back to a letter avatar seeded by the title
        // with "#" removed, so "#general" uses "general".
        Bitmap avatar = senderIcon != null ? senderIcon :
            Avatars.letter(title.replace("#", ""), channelId);
        // Only a one-to-one DM passes a Person to the shortcut; groups and server channels pass
        // null.
        Person conversationPerson = dm && !group ? new Person.Builder()
            .setName(title).setKey("c" + channelId)
            .setIcon(IconCompat.createWithBitmap(avatar)).build() : null;
        String conversationTitle = sub.isEmpty() ? title : title + " · " + sub;
        String shortcutId = Shortcuts.conversation(ctx, channelId, conversationTitle,
                url, avatar, conversationPerson);
        // setOnlyAlertOnce(quietUpdate) lets a re-post over a showing notification update
        // silently. Swiping it away sends DISMISS with message id 0.
        NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, dm ? DMS : SERVER)
            .setSmallIcon(R.drawable.ic_notification).setColor(ACCENT).setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setOnlyAlertOnce(quietUpdate).setShortcutId(shortcutId)
            .setWhen(latestTs).setShowWhen(true)
            .setContentIntent(open(ctx, url, ("chorus-" + channelId).hashCode()))
            .setDeleteIntent(action(ctx, ActionReceiver.DISMISS, channelId, 0, dm));
        // Pre-O sound and vibration come from the notification itself, so they are skipped on
        // quiet updates.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !quietUpdate)
            n.setDefaults(Notification.DEFAULT_ALL);
        // The Reply and Mark as Read actions are only added while Store holds a session.
        if (Store.session(ctx) != null) {
            RemoteInput input = new RemoteInput.Builder(KEY_REPLY)
                    .setLabel(dm && !group ? "Message " + title : "Reply").build();
            n.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_notification, "Reply",
                    replyIntent(ctx, channelId, latestId, dm)).addRemoteInput(input)
                    .setAllowGeneratedReplies(true).setSemanticAction(
                            NotificationCompat.Action.SEMANTIC_ACTION_REPLY).setShowsUserInterface(false).build());
            n.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_notification,
                    "Mark as Read", action(ctx, ActionReceiver.READ,
                            channelId, latestId, dm))
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                    .setShowsUserInterface(false).build());
        }
        nm(ctx).notify("chorus-" + channelId, MESSAGE_ID, n.build());
    }

    /**
     * Clears the stored thread too, so the next message starts a fresh conversation instead of
     * rebuilding the old one.
     */
    static void cancelConversation(Context ctx, long channelId) {
        nm(ctx).cancel("chorus-" + channelId, MESSAGE_ID);
        Store.clearConversation(ctx, channelId);
    }

    private static PendingIntent replyIntent(Context ctx, long channelId,
                                             long messageId, boolean dm) {
        // The per-channel data URI keeps each channel's reply intent distinct when intents are
        // compared.
        Intent intent = new Intent(ctx, ActionReceiver.class).setAction(ActionReceiver.REPLY)
                .setData(Uri.parse("chorus-action://reply/" + channelId))
                .putExtra("channel", channelId).putExtra("message", messageId).putExtra("dm", dm);
        // The RemoteInput writes the typed text into this intent, so it must stay mutable; Android
        // 12 and later require the flag to be given explicitly.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getBroadcast(ctx, ("reply" + channelId).hashCode(), intent, flags);
    }

    static PendingIntent action(Context ctx, String action, long channelId,
                                long messageId, boolean dm) {
        Intent intent = new Intent(ctx, ActionReceiver.class).setAction(action)
                .setData(Uri.parse("chorus-action://" + action.substring(action.lastIndexOf('.') + 1)
                        .toLowerCase(Locale.ROOT) + "/" + channelId))
                .putExtra("channel", channelId).putExtra("message", messageId).putExtra("dm", dm);
        return PendingIntent.getBroadcast(ctx, (action + channelId).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Re-checks the call object because ring() can be called directly, not only from show(). The
     * avatar is seeded by the caller's id, or by the channel id when there is no caller.
     */
    static void ring(Context ctx, JSONObject data) {
        if (!allowed(ctx)) return;
        JSONObject call = data.optJSONObject("call");
        if (call == null) return;
        long channelId = call.optLong("channelId");
        JSONObject caller = call.optJSONObject("caller");
        String name = str(caller, "name", "Someone");
        Bitmap avatar = Avatars.round(str(caller, "avatarUrl", null), name,
                caller == null ? channelId : caller.optLong("id"));
        String url = "/channels/@me/" + channelId;
        // Answer opens the activity with the ANSWER action and the channel extra, while tapping
        // the body only opens the channel through open().
        Intent answer = new Intent(ctx, MainActivity.class)
                .setAction(MainActivity.ANSWER)
                .setData(Uri.parse("https://chorus.example" + url))
                .putExtra("channel", channelId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent open = PendingIntent.getActivity(ctx, ("answer" + channelId).hashCode(), answer,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing keeps it from being swiped away, and the 45-second timeout removes it if nobody
        // answers.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, RINGING)
                .setSmallIcon(R.drawable.ic_notification).setColor(ACCENT)
                .setLargeIcon(avatar)
                .setContentTitle(str(data, "title", name + " is calling"))
                .setContentText(str(data, "body", "Incoming call"))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true).setAutoCancel(true)
                .setTimeoutAfter(45 * 1000)
                .setContentIntent(open(ctx, url, ("call" + channelId).hashCode()))
                .addAction(0, "Decline",
                        action(ctx, ActionReceiver.DECLINE, channelId, 0, true))
                .addAction(0, "Answer", open);
        // Pre-O has no channels, so the ringtone and pattern go on the notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                            AudioManager.STREAM_RING)
                    .setVibrate(RING_VIBRATION);
        Notification ring = b.build();
        // Keep the alert sounding repeatedly until it is answered, declined or times out.
        ring.flags |= Notification.FLAG_INSISTENT;
        // The tag "call-" plus the channel id lets cancelRing() and the call_end payload remove
        // exactly this alert.
        nm(ctx).notify("call-" + channelId, RING_ID, ring);
    }

    static void cancelRing(Context ctx, long channelId) {
        nm(ctx).cancel("call-" + channelId, RING_ID);
    }

    /** Dismisses every Chorus message and call notification and clears stored conversations. */
    static void clearMessages(Context ctx) {
        // Matches on both ids and needs a tag, because every notification posted here is tagged;
        // cancel uses the same tag and id pair that notify did.
        NotificationManager nm = nm(ctx);
        for (StatusBarNotification s : nm.getActiveNotifications())
            if ((s.getId() == MESSAGE_ID || s.getId() == RING_ID) && s.getTag() != null)
                nm.cancel(s.getTag(), s.getId());
        Store.clearConversations(ctx);
    }
}
