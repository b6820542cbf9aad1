/*
 * Handles taps on a conversation notification's actions: reply, mark read, decline a call and
 * dismiss. onReceive ignores intents with no action or no positive channel id. It handles
 * dismissal and the ring cancel on the spot and reads any typed reply. It then passes the rest to
 * run on its own thread, which goAsync keeps alive until finish is called. run posts to the server
 * through Api.post and updates notifications to match.
 */
package uk.org.nortevel.chorus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionReceiver extends BroadcastReceiver {

    static final String REPLY = "uk.org.nortevel.chorus.REPLY";
    static final String READ = "uk.org.nortevel.chorus.READ";
    static final String DECLINE = "uk.org.nortevel.chorus.DECLINE";
    static final String DISMISS = "uk.org.nortevel.chorus.DISMISS";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        long channelId = intent.getLongExtra("channel", 0);
        // A missing "channel" extra reads as 0, so an intent with no channel is dropped here.
        if (action == null || channelId <= 0) return;

        Context app = context.getApplicationContext();

        // Dismiss only clears the stored conversation and makes no network call.
        if (DISMISS.equals(action)) {
            Store.clearConversation(app, channelId);
            return;
        }

        if (DECLINE.equals(action)) {
            // The ring stops at once, before the thread starts; the decline itself is still posted
            // to the server in run.
            Notifications.cancelRing(app, channelId);
        }

        String reply = null;
        if (REPLY.equals(action)) {
            Bundle typed = RemoteInput.getResultsFromIntent(intent);
            CharSequence entered = typed != null ? typed.getCharSequence(Notifications.KEY_REPLY) : null;
            // With no remote input, or only whitespace typed, this trims to "", and the reply is
            // dropped below without any post.
            reply = entered != null ? entered.toString().trim() : "";
            if (reply.isEmpty()) return;
        }

        long messageId = intent.getLongExtra("message", 0);
        // A missing "dm" extra counts as a direct message, so no replyTo is attached then.
        boolean isDm = intent.getBooleanExtra("dm", true);
        // reply is reassigned above, so the lambda needs this final copy.
        String finalReply = reply;

        // Api.post makes a network call, which must not run on the main thread
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                run(app, action, channelId, messageId, isDm, finalReply);
            } finally {
                // In finally so the broadcast is released even if run throws something it does not
                // catch.
                pending.finish();
            }
        }, "chorus-action").start();
    }

    private static void run(Context app, String action, long channelId, long messageId,
                            boolean isDm, String reply) {
        try {
            if (READ.equals(action)) {
                JSONObject body = new JSONObject();
                if (messageId > 0) body.put("messageId", messageId);
                // Cancelled before the post, so the notification goes even when the ack fails.
                Notifications.cancelConversation(app, channelId);
                Api.post(app, "/api/channels/" + channelId + "/ack", body);

            } else if (DECLINE.equals(action)) {
                Api.post(app, "/api/channels/" + channelId + "/call/decline", new JSONObject());

            } else if (REPLY.equals(action)) {
                JSONObject body = new JSONObject().put("content", reply);
                // Outside a DM the reply is threaded onto the message it answers.
                if (!isDm && messageId > 0) body.put("replyTo", messageId);
                Api.post(app, "/api/channels/" + channelId + "/messages", body);
                // Reached only when the post returned without a Failure.
                Notifications.replied(app, channelId, reply);
            }
        } catch (Api.Failure e) {
            // Only a failed reply is shown to the user; failed reads and declines are dropped.
            if (REPLY.equals(action)) Notifications.replyFailed(app, channelId, reply, e.getMessage());
        } catch (JSONException ignored) {
            // nothing to do
        }
    }
}
