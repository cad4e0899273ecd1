/*
 * Runs the soundboard's audio service by turning start intents into playback calls on the
 * AudioService base class. The action getters return the same strings that onStartCommand matches.
 * Audio focus goes through focusManager: on API 26 and up it uses one cached AudioFocusRequest,
 * and on older versions it requests the music stream. The shared focusState field lets request and
 * abandon act only when the focus state would change. The rewind, stop, skip, pause, track-loaded
 * and URL-loaded hooks do nothing here.
 */
package com.valleno.ftr;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest focusRequest = null;

    @Override
    public final String getPlayAction() {
        return "com.valleno.ftr.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.valleno.ftr.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.valleno.ftr.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.valleno.ftr.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.valleno.ftr.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action that matches none of the branches is ignored. URL,
        // PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter and are matched only here.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.valleno.ftr.soundboard.action.PLAY".equals(action)) {
                playFromIntent(intent);
            } else if ("com.valleno.ftr.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.valleno.ftr.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.valleno.ftr.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.valleno.ftr.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.valleno.ftr.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.valleno.ftr.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.valleno.ftr.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // If the process is killed, the system does not recreate the service until another start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback is marked Playing only once the player is prepared, and the notification shows
        // the title with the localized playing label, for example "Title (playing)".
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    protected final void onRewindState() { }

    @Override
    protected final void onStopState() { }

    @Override
    protected final void onSkipState() { }

    @Override
    protected final void onTrackLoaded(String trackTitle, long duration) {
    }

    @Override
    protected final void onUrlLoaded(String url) {
    }

    @Override
    protected final void onPauseState() { }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The same cached request object must be passed here as was used to request focus.
                // Focus is marked lost only when the manager reports success, so a failed abandon
                // leaves Focused and a later call tries again.
                if (focusState == FocusState.Focused && focusManager != null && focusManager.abandonFocus(getAudioFocusRequest())) {
                    focusState = FocusState.NoFocus;
                }
        } else if (focusState == FocusState.Focused && focusManager != null && focusManager.abandonFocus()) {
                focusState = FocusState.NoFocus;
        }
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built on first use and then reused, so request and abandon share one instance. It asks
        // for transient focus that allows ducking, accepts a delayed grant, and asks to pause
        // instead of ducking. The listener is the focusManager held at build time.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(getAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusManager)
                .build();
        }
        return focusRequest;
    }

    @Override
    final void playFromIntent(Intent intent) {
        // When something is already playing and the controls can seek, playback goes back to
        // position 0 before the base class handles the new intent.
        if (playbackState == PlaybackState.Playing && controls != null && controls.supports(MediaActions.SEEK_TO)) {
            controls.seekTo(0);
        }
        super.playFromIntent(intent);
    }

    @Override
    final int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.Focused && focusManager != null && focusManager.requestFocus(getAudioFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            // Before API 26, focus is requested by stream type and no request object is used.
            if (focusState != FocusState.Focused && focusManager != null && focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }
}
