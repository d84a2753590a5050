/*
 * Pauses the shared video player when audio focus is lost or when a phone call rings or is
 * answered, and resumes it when the call ends. Enqueueing the job only brings the service up.
 * onCreate releases the previous start's listeners, requests music audio focus, registers a
 * call-state listener and posts a one-second check on the playing flag. On API S and later that
 * listener is a TelephonyCallback; before S it is a PhoneStateListener. The listeners live in
 * static fields and keep acting on the player held by VideoViewServiceHandler after the service is
 * gone, until the next start replaces them.
 */
package com.alvavex.svenbenny.mibkit.notificationVideoView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import java.util.concurrent.TimeUnit;

public class AudioManagerService extends JobIntentService {

    /**
     * Every enqueue for this class uses this one id, as JobIntentService expects one job id per
     * service class.
     */
    private static final int JOB_ID = 2;

    /**
     * Bound to the looper of the thread that constructs the service; it is used only for the
     * delayed reset posted at the end of onCreate.
     */
    private final Handler handler = new Handler();

    /**
     * Set once audio focus is lost; the delayed reset reads it and leaves the playing flag alone
     * in that case.
     */
    private boolean handleFocus = false;
    /**
     * True while playback is paused because of a call; the idle state resumes only when it is set,
     * so a video that was not playing when the call came stays paused afterwards.
     */
    private boolean isCallIdle = false;

    /**
     * The listeners of the latest start. They outlive the service (its work is empty, so it is
     * destroyed right away) and are dropped when the next start registers its own.
     */
    private static AudioManager.OnAudioFocusChangeListener focusChangeListener;
    private static TelephonyCallStateCallback registeredCallStateCallback;
    private static PhoneStateListener registeredPhoneStateListener;

    /**
     * Callers start the service through this; the intent carries no data that onHandleWork uses.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, AudioManagerService.class, JOB_ID, intent);
    }

    /**
     * On focus loss, handleFocus is set first so the pending one-second reset does nothing; then,
     * if the playing flag is clear, a playing player is paused, and if the flag is set it is only
     * cleared and the player is left as it is.
     */
    private void handleVideoPlayback() {
        handleFocus = true;
        if (!VideoViewServiceHandler.isVideoPlaying()) {
            if (VideoViewServiceHandler.getPlayer().isPlaying()) {
                VideoViewServiceHandler.getPlayer().pause();
            }
        } else {
            VideoViewServiceHandler.setIsVideoPlaying(false);
        }
    }

    /**
     * Runs from the delayed post; when no focus loss was seen in that second it clears the playing
     * flag.
     */
    private void resetVideoIfFocusUnhandled() {
        if (!handleFocus) {
            VideoViewServiceHandler.setIsVideoPlaying(false);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        // The application's AudioManager: a focus request is abandoned through the manager that made it.
        AudioManager am = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        // Taken from the service context and may be null; both releaseListeners and the
        // registration below check for that.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Must run before the new listeners are stored in the static fields, otherwise the earlier
        // ones would lose their only reference while still registered.
        releaseListeners(am, manager);
        // Only a permanent loss acts; gain and transient losses pass through the switch without
        // effect.
        focusChangeListener = focusChange -> {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    handleVideoPlayback();
            }
        };
        am.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // Built only on API S and later and null before, matching the version check that decides
        // which listener is registered.
        TelephonyCallStateCallback telephonyCallStateCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new TelephonyCallStateCallback() {
            @Override
            public void onCallStateChanged(int state) {
                // Ringing and off-hook pause a playing video and mark it call-paused. Idle resumes
                // only a call-paused video whose position is at least one second, because
                // toSeconds truncates: 1500 ms gives 1 and resumes, while 800 ms gives 0 and
                // leaves it paused with the mark still set.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (VideoViewServiceHandler.getPlayer().isPlaying()) {
                        VideoViewServiceHandler.getPlayer().pause();
                        isCallIdle = true;
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    long second = TimeUnit.MILLISECONDS.toSeconds(VideoViewServiceHandler.getPlayer().getCurrentPosition());
                    if (isCallIdle && second > 0) {
                        VideoViewServiceHandler.getPlayer().start();
                        isCallIdle = false;
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (VideoViewServiceHandler.getPlayer().isPlaying()) {
                        VideoViewServiceHandler.getPlayer().pause();
                        isCallIdle = true;
                    }
                }
            }
        } : null;
        // Same rules as the callback above, for versions before S; it is created on every version
        // but registered only there.
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (VideoViewServiceHandler.getPlayer().isPlaying()) {
                        VideoViewServiceHandler.getPlayer().pause();
                        isCallIdle = true;
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    long second = TimeUnit.MILLISECONDS.toSeconds(VideoViewServiceHandler.getPlayer().getCurrentPosition());
                    if (isCallIdle && second > 0) {
                        VideoViewServiceHandler.getPlayer().start();
                        isCallIdle = false;
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (VideoViewServiceHandler.getPlayer().isPlaying()) {
                        VideoViewServiceHandler.getPlayer().pause();
                        isCallIdle = true;
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        if (manager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The callback is registered only with READ_PHONE_STATE granted; without it the
                // service still holds audio focus but does not react to calls.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    manager.registerTelephonyCallback(getMainExecutor(), telephonyCallStateCallback);
                    registeredCallStateCallback = telephonyCallStateCallback;
                }
            } else {
                manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                registeredPhoneStateListener = phoneStateListener;
            }
        }
        // After a second, clear the playing flag unless audio focus was already lost.
        handler.postDelayed(() -> resetIfFocusUnhandled(this), 1000);
    }

    /**
     * Static form of the reset, called by the posted runnable with the service instance that
     * posted it.
     */
    public static void resetIfFocusUnhandled(AudioManagerService audioManagerService) {
        audioManagerService.resetVideoIfFocusUnhandled();
    }

    /** Drops the listeners an earlier start registered, so only one set listens. */
    @SuppressLint("NewApi")
    private static void releaseListeners(AudioManager am, TelephonyManager manager) {
        // Focus is abandoned with the same listener object the earlier request was made with.
        if (focusChangeListener != null) {
            am.abandonAudioFocus(focusChangeListener);
            focusChangeListener = null;
        }
        if (manager != null) {
            // A callback is stored only on API S and later, so this unregister call is reached
            // only there.
            if (registeredCallStateCallback != null) {
                manager.unregisterTelephonyCallback(registeredCallStateCallback);
            }
            if (registeredPhoneStateListener != null) {
                manager.listen(registeredPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
        // Both fields are cleared even when no TelephonyManager was available to unregister them.
        registeredCallStateCallback = null;
        registeredPhoneStateListener = null;
    }

    /**
     * Does nothing; the service's whole effect comes from onCreate.
     */
    @Override
    public void onHandleWork(@NonNull Intent intent) {

    }

    /**
     * Joins TelephonyCallback and its CallStateListener interface in one type, so a single
     * anonymous object can be passed to registerTelephonyCallback and kept in one static field.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public abstract static class TelephonyCallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    }
}
