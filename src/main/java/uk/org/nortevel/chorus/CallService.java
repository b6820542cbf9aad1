/*
 * A foreground service that keeps a call running under an ongoing notification and routes the
 * call's audio. onStartCommand builds the notification, which has a Hang Up action that opens
 * MainActivity. It then enters the foreground and routes audio the first time only. onDestroy
 * undoes the routing. The routed flag is shared between those calls, so routing is applied once
 * per service instance and undone only if it was applied.
 */
package uk.org.nortevel.chorus;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import java.util.List;

/**
 * Foreground service that keeps a call running and routes its audio.
 */
public class CallService extends Service {

    /**
     * Also used as the request code for the notification's content intent.
     */
    private static final int NOTIFY_ID = 3;
    static final String EXTRA_WHERE = "where";

    /**
     * True from a successful routing until it is undone.
     */
    private boolean routed;

    static void start(Context context, String where) {
        try {
            Intent intent = new Intent(context, CallService.class).putExtra(EXTRA_WHERE, where);
            // From Android O a background start must use startForegroundService, and the service
            // must soon call startForeground, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException ignored) {
            // Starting the service can be refused; the call goes on without it.
        }
    }

    static void stop(Context context) {
        // Stopping runs onDestroy, which restores the audio routing.
        context.stopService(new Intent(context, CallService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null here; with no place given, the text reads "Chorus".
        String where = intent != null ? intent.getStringExtra(EXTRA_WHERE) : null;

        // SINGLE_TOP lets an activity already on top take HANG_UP as a new intent instead of
        // opening a second one.
        Intent hangUp = new Intent(this, MainActivity.class)
            .setAction(MainActivity.HANG_UP)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Each start command rebuilds this notification, so a later start with a new place updates
        // its text.
        Notification notification = Notifications.builder(this, Notifications.CALLS)
            .setContentTitle("In a call")
            .setContentText(where != null && !where.isEmpty() ? where : "Chorus")
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(Notifications.open(this, null, NOTIFY_ID))
            .addAction(new Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_notification),
                    "Hang Up",
                    PendingIntent.getActivity(this, 4, hangUp,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build())
            .build();

        try {
            // From Android R the microphone foreground type is declared, so the call keeps
            // microphone access while the app is in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIFY_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFY_ID, notification);
            }
        } catch (RuntimeException ignored) {
            // If the system refuses foreground status, the service ends here and audio is never
            // routed.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Repeated start commands skip routing once it has been applied.
        if (!routed) routeAudio(true);

        // Not restarted by the system.
        return START_NOT_STICKY;
    }

    // --- audio routing ------------------------------------------------------
    //
    // A connected headset is preferred; otherwise the call goes to the
    // loudspeaker.

    private void routeAudio(boolean on) {
        AudioManager audio = getSystemService(AudioManager.class);
        if (audio == null) return;

        try {
            if (on) {
                // Communication mode is set first, so the device choice below applies to call
                // audio.
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AudioDeviceInfo target = null;
                    // The first headset in list order wins; for example, a Bluetooth headset
                    // listed before a wired one is chosen.
                    List<AudioDeviceInfo> devices = audio.getAvailableCommunicationDevices();

                    // Prefer a headset over the built in speaker.
                    for (AudioDeviceInfo device : devices) {
                        int type = device.getType();
                        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                                || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                                || type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                            target = device;
                            break;
                        }
                    }
                    // With no headset, the last built-in speaker listed is used; if there is none,
                    // routed still turns true with no device set.
                    if (target == null) {
                        for (AudioDeviceInfo device : devices) {
                            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                                target = device;
                            }
                        }
                    }
                    if (target != null) audio.setCommunicationDevice(target);
                } else {
                    // Before Android S the speaker is turned on unless a wired or Bluetooth SCO
                    // headset is in use.
                    audio.setSpeakerphoneOn(!audio.isWiredHeadsetOn() && !audio.isBluetoothScoOn());
                }

                // Set only when no exception was thrown above, so a failed attempt is never undone
                // later.
                routed = true;

            } else if (routed) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audio.clearCommunicationDevice();
                } else {
                    audio.setSpeakerphoneOn(false);
                }
                // The mode goes back to normal only after the device or speaker setting is
                // cleared.
                audio.setMode(AudioManager.MODE_NORMAL);
                routed = false;
            }
        } catch (RuntimeException ignored) {
            // Routing is a convenience; a failure here leaves the call as it is.
        }
    }

    @Override
    public void onDestroy() {
        // Routing is undone before the service is torn down, so audio does not stay in call mode
        // after the call.
        routeAudio(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
