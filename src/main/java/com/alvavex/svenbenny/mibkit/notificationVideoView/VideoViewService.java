/*
 * Runs a foreground service whose notification controls the video player held by
 * VideoViewServiceHandler. onStartCommand acts on the intent's action. The stop action ends the
 * service. A toggle from the notification button pauses or starts that shared player. Any other
 * action re-posts the notification with the player's current state, and the start action also
 * queues AudioManagerService. The static sRunning flag is true between onCreate and onDestroy, and
 * the handler reads it to avoid creating the service for anything but the start action.
 */
package com.alvavex.svenbenny.mibkit.notificationVideoView;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;

/**
 * Foreground service of a video that plays on in the background: its notification shows a play or
 * pause button for VideoViewServiceHandler's player, and AudioManagerService pauses the player
 * when audio focus is lost or a call comes in.
 */
public class VideoViewService extends Service {
    public static final String START_FOREGROUND_ACTION = "start_foreground_action";
    public static final String STOP_FOREGROUND_ACTION = "stop_foreground_action";
    public static final String PLAY_PAUSE_ACTION = "play_pause_action";
    private static final String EXTRA_TOGGLE = "toggle";
    private static final String CHANNEL_ID = "background_video";
    private static final int NOTIFICATION_ID = 4711;

    /**
     * Package-private so that VideoViewServiceHandler.handle can read it. It is true from onCreate
     * until onDestroy.
     */
    static boolean sRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which falls through to re-posting the notification.
        String action = intent != null ? intent.getAction() : null;
        if (STOP_FOREGROUND_ACTION.equals(action)) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        AlvavexMediaPlayer player = VideoViewServiceHandler.getPlayer();
        // Only the notification's own pending intent carries the toggle extra. A plain
        // play_pause_action sent by the handler skips this branch and only refreshes the
        // notification below. The intent is non-null here because the action matched.
        if (PLAY_PAUSE_ACTION.equals(action) && intent.getBooleanExtra(EXTRA_TOGGLE, false) && player != null) {
            // The button of the notification: pausing and starting the player come back here to
            // redraw the notification.
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
            return START_NOT_STICKY;
        }
        // Every start that reaches this line calls startForeground, as Android requires of a
        // service started with startForegroundService. The notification reflects whether the
        // shared player is playing right now.
        startForeground(NOTIFICATION_ID, buildNotification(player != null && player.isPlaying()));
        if (START_FOREGROUND_ACTION.equals(action)) {
            AudioManagerService.enqueueWork(this, new Intent(this, AudioManagerService.class));
        }
        return START_NOT_STICKY;
    }

    private android.app.Notification buildNotification(boolean playing) {
        // Notification channels exist only from Android O. Creating a channel with an existing id
        // does not duplicate it, so this can run on every rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
        }
        Intent toggle = new Intent(this, VideoViewService.class).setAction(PLAY_PAUSE_ACTION)
                .putExtra(EXTRA_TOGGLE, true);
        // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes its
        // extras. FLAG_IMMUTABLE exists only from API 23, hence the version check.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent toggleIntent = PendingIntent.getService(this, 0, toggle, flags);
        // While playing, the notification is ongoing and cannot be swiped away. When paused, it
        // can be dismissed.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", toggleIntent)
                .setOngoing(playing)
                .build();
    }

    @Override
    public void onDestroy() {
        sRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
