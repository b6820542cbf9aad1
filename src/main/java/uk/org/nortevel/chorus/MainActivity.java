/*
 * Hosts the web app from BuildConfig.SERVER in a single WebView and turns each incoming intent
 * into a path to load there, or into an action done in place. onCreate builds the WebView, sends
 * every request through ShareStore first, lets the page use only audio capture, exposes Bridge as
 * window.ChorusAndroid, and then opens the launch intent. onNewIntent sends later intents through
 * the same open and route pair. Bridge runs the other way: the page hands over session, mailbox,
 * instant-delivery, conversation and call state, which its methods write to Store and turn into
 * starting or stopping LinkService, MailboxJob, CallService, notifications and shortcuts.
 */
package uk.org.nortevel.chorus;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's start: the Chorus web app from BuildConfig.SERVER in a WebView,
 * with the intents from notifications, shortcuts and the share sheet opened in it.
 */
public class MainActivity extends Activity {

    /**
     * Custom intent actions that route handles. ServicesTest checks that CallService's Hang Up
     * action carries HANG_UP, so notifications and services reach this activity through these
     * strings.
     */
    static final String ANSWER = "uk.org.nortevel.chorus.ANSWER";
    static final String HANG_UP = "uk.org.nortevel.chorus.HANG_UP";
    static final String CHECK_UPDATE = "uk.org.nortevel.chorus.CHECK_UPDATE";

    /**
     * Created once in onCreate before any intent is routed; open, route and Bridge all rely on it
     * existing.
     */
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.setBackgroundColor(getColor(R.color.chorus_background));
        // The web app needs script and DOM storage; without DOM storage the page has no
        // localStorage.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Every request, including ones made by the page's scripts, goes through ShareStore first.
        // ShareStoreTest shows that paths outside its prefix come back null.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Shared files are served under the page's own origin; null loads as usual.
                return ShareStore.respond(MainActivity.this, request.getUrl());
            }
        });
        // Only microphone access is granted, even when the request also asks for other resources.
        // A request without audio capture is denied as a whole.
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                        return;
                    }
                }
                request.deny();
            }
        });
        web.addJavascriptInterface(new Bridge(), "ChorusAndroid");
        setContentView(web);
        open(getIntent());

        // Notification permission is asked for at most once. The Store flag is set before the
        // request, so a denial is not asked again on the next launch. Below Android 13 this is not
        // a runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !Store.askedNotifications(this) && !Notifications.allowed(this)) {
            Store.setAskedNotifications(this);
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // Runs at every creation with true. Where the user asks (CHECK_UPDATE, the bridge), false
        // is passed, and the updater tests show that case reporting through a toast or dialog.
        Updater.check(this, true);
        // Started on every creation, whether or not a mailbox is stored.
        LinkService.start(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent rather than the launch one.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        // A non-null path always reloads, even when that page is already showing. Null loads the
        // root only if nothing has loaded yet, so a HANG_UP or CHECK_UPDATE arriving at a cold
        // start still shows the app.
        String path = route(intent);
        if (path != null) web.loadUrl(BuildConfig.SERVER + path);
        else if (web.getUrl() == null) web.loadUrl(BuildConfig.SERVER + "/");
    }

    /** The path and query to load on the server for an intent, or null to stay on the page. */
    private String route(Intent intent) {
        // Each action matches once. Anything unrecognised, including the launcher's MAIN intent,
        // falls through to "/".
        String action = intent != null ? intent.getAction() : null;
        // Example: a link to /channels/5/6?x=1 on any host becomes /channels/5/6?x=1, which open
        // prefixes with BuildConfig.SERVER.
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            // Links arrive under other hosts: only the path and query count.
            return pathOf(intent.getData());
        }
        if (ANSWER.equals(action)) {
            // The ring notification is cancelled before the page loads. A missing extra gives
            // channel 0.
            long channel = intent.getLongExtra("channel", 0);
            Notifications.cancelRing(this, channel);
            // The intent's own path gains answer=1, so /channels/@me/9 becomes
            // /channels/@me/9?answer=1.
            return pathOf(intent.getData().buildUpon().appendQueryParameter("answer", "1").build());
        }
        if (HANG_UP.equals(action)) {
            // Tells the page to hang up through a DOM event, then stops the service itself without
            // waiting for callEnded. Returning null keeps the current page.
            web.evaluateJavascript("window.dispatchEvent(new Event('chorus-hang-up'))", null);
            CallService.stop(this);
            return null;
        }
        if (CHECK_UPDATE.equals(action)) {
            Updater.check(this, false);
            return null;
        }
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // When saving yields no token, the root opens with no share parameter.
            String token = ShareStore.save(this, intent);
            if (token == null) return "/";
            // A share aimed at shortcut id c7 maps to channel 7 and opens
            // /channels/@me/7?share=token. When channelOf gives 0 or less, the share opens on "/".
            long channel = Shortcuts.channelOf(intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID));
            return (channel > 0 ? "/channels/@me/" + channel : "/") + "?share=" + token;
        }
        return "/";
    }

    private static String pathOf(Uri uri) {
        // An empty path becomes "/". The query is kept in its encoded form, so it passes to the
        // server unchanged.
        String path = TextUtils.isEmpty(uri.getEncodedPath()) ? "/" : uri.getEncodedPath();
        return uri.getEncodedQuery() != null ? path + "?" + uri.getEncodedQuery() : path;
    }

    /** What the web page hands to the app, as window.ChorusAndroid. */
    final class Bridge {

        @JavascriptInterface
        public void setSession(String token, long userId) {
            if (userId != Store.sessionUser(MainActivity.this)) {
                // Another account's notifications and shortcuts go first.
                Notifications.clearMessages(MainActivity.this);
                Shortcuts.clear(MainActivity.this);
            }
            Store.setSession(MainActivity.this, token, userId);
        }

        @JavascriptInterface
        public void setMailbox(String token, long userId) {
            // The mailbox is stored before the job is scheduled and the link is started, so both
            // see the new token.
            Store.setMailbox(MainActivity.this, token, userId);
            MailboxJob.schedule(MainActivity.this);
            LinkService.start(MainActivity.this);
        }

        @JavascriptInterface
        public void signOut() {
            // Undoes everything setSession and setMailbox set up: both tokens, the scheduled job,
            // the link service, message notifications and shortcuts. The sign-out test also checks
            // that stored conversations end up empty.
            Store.clearSession(MainActivity.this);
            Store.clearMailbox(MainActivity.this);
            MailboxJob.cancel(MainActivity.this);
            LinkService.stop(MainActivity.this);
            Notifications.clearMessages(MainActivity.this);
            Shortcuts.clear(MainActivity.this);
        }

        @JavascriptInterface
        public void setInstant(boolean on) {
            // The setting is stored before the service is started or stopped.
            Store.setInstant(MainActivity.this, on);
            if (on) LinkService.start(MainActivity.this);
            else LinkService.stop(MainActivity.this);
        }

        @JavascriptInterface
        public void setConversations(String json) {
            // Shortcuts fetch avatars, so they are built off the page's thread.
            Notifications.BG.execute(() -> {
                try {
                    Shortcuts.update(MainActivity.this, new JSONArray(json));
                } catch (JSONException ignored) {
                    // nothing to publish
                }
            });
        }

        @JavascriptInterface
        public void callStarted(String where) {
            // Microphone permission is requested if missing, but the call service starts without
            // waiting for the answer. Request code 2 keeps this request apart from the
            // notification request's code 1.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            }
            CallService.start(MainActivity.this, where);
        }

        @JavascriptInterface
        public void callEnded() {
            CallService.stop(MainActivity.this);
        }

        @JavascriptInterface
        public void checkForUpdates() {
            Updater.check(MainActivity.this, false);
        }
    }
}
