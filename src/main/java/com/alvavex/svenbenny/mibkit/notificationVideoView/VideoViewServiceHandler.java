/*
 * Holds static state that the video views and VideoViewService share: the player chosen for
 * background play, a playing flag, and a list of registered players. handleVideoAction pauses and
 * drops every registered player except the chosen one. handle forwards an action to the foreground
 * service, which reads the chosen player through getPlayer. All of this state is static and shared
 * across the whole process.
 */
package com.alvavex.svenbenny.mibkit.notificationVideoView;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Background play of videos (brand setting "play background video"): keeps the video player that
 * plays on and drives VideoViewService, the foreground service whose notification plays and
 * pauses it.
 */
public class VideoViewServiceHandler {
    private static AlvavexMediaPlayer sPlayer;
    private static boolean sIsVideoPlaying;
    private static final List<AlvavexMediaPlayer> sMediaPlayerList = new ArrayList<>();

    public static boolean isVideoPlaying() {
        return sIsVideoPlaying;
    }

    public static void setIsVideoPlaying(boolean isVideoPlaying) {
        sIsVideoPlaying = isVideoPlaying;
    }

    public static AlvavexMediaPlayer getPlayer() {
        return sPlayer;
    }

    public static void setPlayer(AlvavexMediaPlayer player) {
        sPlayer = player;
    }

    public static List<AlvavexMediaPlayer> getMediaPlayerList() {
        return sMediaPlayerList;
    }

    public static void setMediaPlayerList(AlvavexMediaPlayer player) {
        // A player that is already listed is not added again, so registering it repeatedly keeps a
        // single entry.
        if (!sMediaPlayerList.contains(player)) {
            sMediaPlayerList.add(player);
        }
    }

    /** True when the media at uri is a video, judged by its file extension. */
    public static boolean checkIfVideo(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        // getFileExtensionFromUrl returns an empty string when it finds no extension, which maps
        // to no MIME type and so gives false. Only the name is inspected, never the content. For
        // example, ".../clip.MP4" gives "MP4", lowered to "mp4", which maps to "video/mp4" and
        // returns true.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type != null && type.startsWith("video/");
    }

    /** Only one video plays in the background: every other listed player is paused and dropped. */
    public static void handleVideoAction() {
        // The loop walks a copy because players are removed from the list inside it. Removing from
        // the list being iterated would throw ConcurrentModificationException. The chosen player
        // stays listed; when no player is chosen, every player is removed.
        for (AlvavexMediaPlayer player : new ArrayList<>(sMediaPlayerList)) {
            if (player != sPlayer) {
                sMediaPlayerList.remove(player);
                if (player.isPlaying()) {
                    player.pause();
                }
            }
        }
    }

    /**
     * Passes an action to the foreground service: "start_foreground_action" starts it (and shows
     * its notification), "play_pause_action" refreshes the notification and
     * "stop_foreground_action" ends it. Only the start action starts a service that is not running.
     */
    public static void handle(Context context, String action) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, VideoViewService.class).setAction(action);
        if (VideoViewService.START_FOREGROUND_ACTION.equals(action)) {
            // startForegroundService lets the service start even while the app is in the
            // background. The service must then call startForeground, which onStartCommand does
            // for this action.
            ContextCompat.startForegroundService(context, intent);
        } else if (VideoViewService.sRunning) {
            context.startService(intent);
        }
    }
}
