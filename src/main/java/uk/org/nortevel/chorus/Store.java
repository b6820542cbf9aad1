/*
 * Keeps two private SharedPreferences files. "chorus" holds single values: the mailbox and session
 * tokens with their user ids, the instant-alerts switch, the last update-check time and the
 * notification-prompt flag. "conversations" holds per-channel data, keyed "c<channel>" for recent
 * history and "i<channel>" for a cached info object. Writes use apply, so they land in memory at
 * once and reach disk later. Conversation methods are synchronized on the class, so the
 * read-modify-write in addToConversation cannot interleave with another call in the same process.
 */
package uk.org.nortevel.chorus;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small SharedPreferences-backed persistence for app state and per-channel
 * conversation caches.
 */
final class Store {

    private Store() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("chorus", Context.MODE_PRIVATE);
    }

    private static SharedPreferences convos(Context c) {
        return c.getApplicationContext().getSharedPreferences("conversations", Context.MODE_PRIVATE);
    }

    // Mailbox token and the user id it belongs to.
    static String mailbox(Context c) {
        return prefs(c).getString("mailbox", null);
    }

    static long mailboxUser(Context c) {
        return prefs(c).getLong("mailboxUser", 0);
    }

    static void setMailbox(Context c, String token, long userId) {
        // Token and user id go into one edit, so both change together.
        prefs(c).edit().putString("mailbox", token).putLong("mailboxUser", userId).apply();
    }

    static void clearMailbox(Context c) {
        prefs(c).edit().remove("mailbox").remove("mailboxUser").apply();
    }

    // Session token and the user id it belongs to.
    static String session(Context c) {
        return prefs(c).getString("session", null);
    }

    static long sessionUser(Context c) {
        return prefs(c).getLong("sessionUser", 0);
    }

    static void setSession(Context c, String token, long userId) {
        prefs(c).edit().putString("session", token).putLong("sessionUser", userId).apply();
    }

    static void clearSession(Context c) {
        prefs(c).edit().remove("session").remove("sessionUser").apply();
    }

    // Instant alerts toggle: on by default.
    static boolean instant(Context c) {
        return prefs(c).getBoolean("instant", true);
    }

    static void setInstant(Context c, boolean on) {
        prefs(c).edit().putBoolean("instant", on).apply();
    }

    // Time of the last update check (0 = never).
    static long lastUpdateCheck(Context c) {
        return prefs(c).getLong("lastUpdateCheck", 0);
    }

    static void setLastUpdateCheck(Context c, long t) {
        prefs(c).edit().putLong("lastUpdateCheck", t).apply();
    }

    // One-time flag: whether notifications have already been asked for.
    static boolean askedNotifications(Context c) {
        return prefs(c).getBoolean("askedNotifications", false);
    }

    static void setAskedNotifications(Context c) {
        prefs(c).edit().putBoolean("askedNotifications", true).apply();
    }

    // Rolling per-channel history: a JSON array of the last 6 entries.
    static synchronized JSONArray conversation(Context c, long ch) {
        try {
            // A missing key reads as "[]" and corrupt JSON as an empty array, so callers get a
            // non-null array.
            return new JSONArray(convos(c).getString("c" + ch, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    static synchronized JSONArray addToConversation(Context c, long ch, JSONObject turn) {
        JSONArray a = conversation(c, ch);
        a.put(turn);
        JSONArray keep = new JSONArray();
        // Keeps only the newest six entries: after a seventh is appended the loop starts at index
        // 1, dropping the oldest, while shorter arrays are copied whole. The trimmed array is both
        // saved and returned.
        for (int i = Math.max(0, a.length() - 6); i < a.length(); i++) keep.put(a.opt(i));
        convos(c).edit().putString("c" + ch, keep.toString()).apply();
        return keep;
    }

    // Cached info object per channel.
    static synchronized JSONObject conversationInfo(Context c, long ch) {
        try {
            String s = convos(c).getString("i" + ch, null);
            // Null means nothing was stored for the channel or it failed to parse.
            return s != null ? new JSONObject(s) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    static synchronized void setConversationInfo(Context c, long ch, JSONObject info) {
        convos(c).edit().putString("i" + ch, info.toString()).apply();
    }

    static synchronized void clearConversation(Context c, long ch) {
        // Removes both the history and the info key for one channel, leaving other channels alone.
        convos(c).edit().remove("c" + ch).remove("i" + ch).apply();
    }

    /** Drops every channel's history and info. */
    static synchronized void clearConversations(Context c) {
        // Clears the whole "conversations" file, so tokens and settings in "chorus" stay
        // untouched.
        convos(c).edit().clear().apply();
    }
}
