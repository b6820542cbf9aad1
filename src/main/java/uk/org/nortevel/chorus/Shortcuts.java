/*
 * Publishes the app's recent conversations as dynamic launcher shortcuts that open MainActivity on
 * a chat URL and show up as direct-share targets. update rebuilds the whole set from a JSON array,
 * conversation pushes one at rank 0, and clear removes them all. All published shortcuts come from
 * build, so they share the "c<channel>" id that channelOf parses back. Errors from the shortcut
 * manager are swallowed, so callers never see them.
 */
package uk.org.nortevel.chorus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.Person;
import androidx.core.content.LocusIdCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dynamic shortcuts for the direct-share section: one per recent conversation,
 * each a long-lived conversation shortcut carrying an avatar icon and the
 * share-target category.
 */
final class Shortcuts {

    static final String SHARE_CATEGORY = "uk.org.nortevel.chorus.category.SHARE_TARGET";

    private Shortcuts() {
    }

    static String id(long channelId) {
        return "c" + channelId;
    }

    static long channelOf(String shortcutId) {
        // Anything other than "c" plus 1–19 digits gives 0, and "c42" gives 42. A 19-digit value
        // above Long.MAX_VALUE still matches, so the catch also returns 0.
        if (shortcutId == null || !shortcutId.matches("c\\d{1,19}")) return 0;
        try {
            return Long.parseLong(shortcutId.substring(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static ShortcutInfoCompat build(Context ctx, long ch, String title,
            String path, Bitmap avatar, Person sender, int rank) {
        Intent target = new Intent(ctx, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://chat.app-host.example"
                        + ((path != null && path.startsWith("/")) ? path : "/channels/@me/" + ch)));
        String label = (title == null || title.isEmpty()) ? "Chorus" : title;
        ShortcutInfoCompat.Builder b = new ShortcutInfoCompat.Builder(ctx, id(ch))
                .setShortLabel(label.length() > 24 ? label.substring(0, 23) + "…" : label)
                .setLongLabel(label)
                .setIntent(target)
                .setLongLived(true)
                .setRank(rank)
                .setIcon(IconCompat.createWithBitmap(avatar))
                .setCategories(Collections.singleton(SHARE_CATEGORY))
                .setLocusId(new LocusIdCompat(id(ch)));
        if (sender != null) b.setPerson(sender);
        return b.build();
    }

    /** Publishes the top recent conversations as dynamic shortcuts. */
    static void update(Context ctx, JSONArray conversations) {
        if (conversations == null) return;
        List<ShortcutInfoCompat> out = new ArrayList<>();
        // Caps the set at four, or fewer if the platform allows less; a negative limit clamps to
        // 0, publishing nothing.
        int max = Math.min(4, Math.max(0, ShortcutManagerCompat.getMaxShortcutCountPerActivity(ctx)));
        for (int i = 0; i < conversations.length() && out.size() < max; i++) {
            JSONObject o = conversations.optJSONObject(i);
            // Entries without a positive id are skipped without taking a slot, and each rank is
            // the entry's position in out, so ranks run 0, 1, 2… with no gaps.
            if (o == null || o.optLong("id") <= 0) continue;
            long ch = o.optLong("id");
            String title = Notifications.str(o, "title", "Chorus");
            Bitmap avatar = Avatars.round(Notifications.str(o, "avatarUrl", null), title, ch);
            // Group conversations get no Person; one-to-one chats carry the title and avatar as
            // the other party.
            Person sender = o.optBoolean("group") ? null
                    : new Person.Builder()
                    .setName(title)
                    .setKey("c" + ch)
                    .setIcon(IconCompat.createWithBitmap(avatar))
                    .build();
            out.add(build(ctx, ch, title, Notifications.str(o, "path", null),
                    avatar, sender, out.size()));
        }
        try {
            // Replaces every existing dynamic shortcut with this list, so an empty but non-null
            // array removes them all.
            ShortcutManagerCompat.setDynamicShortcuts(ctx, out);
        } catch (RuntimeException ignored) {
        }
    }

    /** Pushes a single conversation shortcut at rank 0 and returns its id. */
    static String conversation(Context ctx, long ch, String title, String path,
            Bitmap avatar, Person sender) {
        try {
            ShortcutManagerCompat.pushDynamicShortcut(ctx,
                    build(ctx, ch, title, path, avatar, sender, 0));
        } catch (RuntimeException ignored) {
        }
        return id(ch);
    }

    static void clear(Context ctx) {
        try {
            ShortcutManagerCompat.removeAllDynamicShortcuts(ctx);
        } catch (RuntimeException ignored) {
        }
    }
}
