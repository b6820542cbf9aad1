package uk.org.nortevel.chorus;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Foreground service that keeps long-polling the mailbox so notifications
 * arrive without waiting for the periodic job.
 */
public class LinkService extends Service {

    /**
     * Kept distinct from the call notification, which uses id 3.
     */
    private static final int NOTIFY_ID = 2;

    private volatile boolean running;
    private Thread worker;

    static void start(Context context) {
        // Both a mailbox and the instant setting are needed; otherwise nothing starts.
        if (Store.mailbox(context) == null || !Store.instant(context)) return;
        try {
            Intent intent = new Intent(context, LinkService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException ignored) {
            // Starting a foreground service can be refused; instant notifications
            // are simply left off then.
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, LinkService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = Notifications.builder(this, Notifications.CONNECTION)
            .setContentTitle("Chorus is connected")
            .setContentText("For instant notifications. Hide this in the app's notification settings.")
            .setOngoing(true)
            .setContentIntent(Notifications.open(this, "/", NOTIFY_ID))
            .build();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFY_ID, notification);
            }
        } catch (RuntimeException ignored) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Checked again after startForeground, so a sticky restart or a changed setting still
        // stops cleanly while meeting the foreground rule.
        if (Store.mailbox(this) == null || !Store.instant(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // A repeated start does not spawn a second polling thread.
        if (!running) {
            running = true;
            worker = new Thread(this::loop, "chorus-link");
            worker.start();
        }
        // Restarted by the system if it is killed.
        return START_STICKY;
    }

    /**
     * One long-poll at a time. Network errors back off, doubling up to two
     * minutes; the loop ends once there is no mailbox left to ask.
     */
    private void loop() {
        // Pauses run 2, 4, 8, 16, 32, 64, then 120 seconds, and reset after any success.
        long pause = 2000;
        while (running) {
            try {
                // Each poll holds the connection for up to 50 seconds; false means the mailbox is
                // gone.
                if (!Mailbox.collect(this, 50)) break;
                pause = 2000;
            } catch (IOException ignored) {
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException e) {
                    // An interrupt from onDestroy ends the loop.
                    break;
                }
                pause = Math.min(pause * 2, 120_000);
            }
        }
        running = false;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The flag is cleared before the interrupt, so the loop cannot go round again; the
        // interrupt also wakes a back-off sleep.
        running = false;
        Thread worker = this.worker;
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
