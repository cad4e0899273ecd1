/*
 * Runs one MediaPlayer, made on first use, through a small state machine. load resets the player
 * and prepares it asynchronously, and onPrepared then moves Preparing to Playing. setPlaybackState
 * is the one place that starts or pauses the player, and it does so only after preparation.
 * Intents in onStartCommand and bound callers both end in playFromIntent, playTrack, pause, stop,
 * previous and next, which share playbackState, prepared, title and the current item or URL. Audio
 * focus is asked for before each prepare and resume, and given up on a user pause or on stop.
 * Subclasses hook in through the protected on*State and on*Loaded methods and the audio attribute
 * getters.
 */
package com.valleno.ftr;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a playlist through one MediaPlayer. It is driven by intents (the get*Action() names) and,
 * once bound, through its public members. Every change goes out as a local broadcast, which the
 * screen follows. SoundboardService extends it with its own actions and focus request.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Preparing covers both a fresh load and a resume asked for before the player finished
     * preparing; onPrepared starts playback only from this state.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Whether this service holds the audio focus, so requests and abandons are not repeated; a
     * transient loss leaves it Focused.
     */
    public enum FocusState { Focused, NoFocus }

    public enum MediaActions { SEEK_TO }

    static final String EXTRA_TRACK_INDEX = "com.valleno.ftr.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.valleno.ftr.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.valleno.ftr.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.valleno.ftr.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.valleno.ftr.extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = "com.valleno.ftr.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.valleno.ftr.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.valleno.ftr.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.valleno.ftr.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.valleno.ftr.broadcast.ERROR";
    static final String EXTRA_STATE = "com.valleno.ftr.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.valleno.ftr.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.valleno.ftr.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.valleno.ftr.extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    /**
     * Made in onCreate; the focus helpers do nothing while it is null.
     */
    AudioFocusManager focusManager;
    /** The loaded track's controls; null until the player has prepared it. */
    Controls controls;
    /** PLAY starts here when it names no track and the playlist has no current one. */
    int startIndex = 0;
    private boolean autoPlay;
    private Playlist playlist;
    /** The playlist item in the player; null while a URL plays. */
    private AudioItem currentItem;
    /** The address given by a URL action, or null while a playlist item plays. */
    private String url;
    /**
     * Shown in notifications and error messages; load sets it and stop keeps it, which is why
     * getTrackTitle checks hasTrack.
     */
    private String title = "";
    /**
     * Taken from PLAY intents and sent in every STATE_CHANGED broadcast, so a receiver can tell
     * which player type sent it.
     */
    private int playerType;
    private MediaPlayer player;
    /**
     * True between onPrepared and the next reset; it guards every MediaPlayer call that needs a
     * prepared player.
     */
    private boolean prepared;
    private AudioFocusRequest audioFocusRequest;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * True while startForeground is in effect; updateNotification redraws a posted notification
     * only when it is set.
     */
    private boolean foreground;
    /**
     * The one receiver waiting for a playlist to load; dropPendingPlay unregisters it.
     */
    private BroadcastReceiver playlistLoadedReceiver;

    /** The player's controls for one loaded track. A stream cannot seek. */
    final class Controls {
        private final boolean seekable;

        Controls(boolean seekable) {
            this.seekable = seekable;
        }

        boolean supports(MediaActions action) {
            return action == MediaActions.SEEK_TO && seekable;
        }

        void seekTo(int ms) {
            // The position goes out at once, without waiting for the seek to finish, so the screen
            // moves immediately.
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    /**
     * Asks the AudioManager for focus and hears its changes: a loss pauses playback, and a gain
     * after a transient loss resumes it.
     */
    final class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        /**
         * Set by a transient loss that interrupted Playing or Preparing; the next gain resumes
         * only in that case, and always clears it.
         */
        private boolean resumeOnGain;

        /**
         * The API 26+ form: the listener comes from the request built in getAudioFocusRequest.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The pre-26 form, with this helper as the listener and a lasting gain.
         */
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Example: a transient loss while Playing sets resumeOnGain and pauses but keeps the
            // request; the gain that follows marks Focused and resumes, since the state is still
            // Paused.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (resumeOnGain && playbackState == PlaybackState.Paused) {
                    resume();
                }
                resumeOnGain = false;
            } else if (focusChange < 0) {
                // Only a transient loss gives the focus back later; a permanent one ends the
                // request, so the next play asks again.
                resumeOnGain = focusChange != AudioManager.AUDIOFOCUS_LOSS
                        && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing);
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    focusState = FocusState.NoFocus;
                }
                // pause(false) keeps the request registered so the system can send the gain back;
                // a duck loss pauses too, since every loss is negative.
                pause(false);
            }
        }
    }

    /**
     * These getters can be overridden, so a subclass can answer its own action strings;
     * onStartCommand matches against the getters.
     */
    public String getPlayAction() {
        return "com.valleno.ftr.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.valleno.ftr.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.valleno.ftr.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.valleno.ftr.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.valleno.ftr.audio.action.NEXT";
    }

    public String getSkipAction() {
        return "com.valleno.ftr.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.valleno.ftr.audio.action.REWIND";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any focus request, since getAudioFocusRequest hands it to the builder
        // as the listener.
        focusManager = new AudioFocusManager();
        // Channels exist only from API 26; the low importance keeps the playback notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /** START only plays when autoplay is on; it otherwise just starts the service. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.valleno.ftr.audio.action.START".equals(action)) {
                if (autoPlay) {
                    playTrack(startIndex);
                }
            } else if (getPlayAction().equals(action)) {
                playFromIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPrevAction().equals(action)) {
                previous();
            } else if (getNextAction().equals(action)) {
                next();
            }
        }
        // A killed service is not recreated until a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The waiting receiver goes first, so a late PLAYLIST_LOADED broadcast no longer reaches
        // this service.
        dropPendingPlay();
        if (player != null) {
            player.release();
            player = null;
        }
        abandonAudioFocus();
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX (else the URL sound in the player, else the playlist's current track, else
     * startIndex). The track already in the player keeps playing, or resumes when paused. A
     * PLAYLIST_ID other than this playlist's, with a PLAYLIST_LOAD_INTENT, first has the playlist
     * loaded.
     */
    void playFromIntent(Intent intent) {
        // A missing PLAYER_TYPE keeps the previous one.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Example: PLAYLIST_ID "b" while playlist "a" is loaded, with a load intent, defers
        // everything below until "b" arrives; without a load intent the current playlist is used
        // as it is.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            loadPlaylistThenPlay(intent, playlistId, loadIntent);
            return;
        }
        // A URL sound keeps priority over the playlist unless a track is named, so PLAY then only
        // resumes it.
        if (url != null && playbackState != PlaybackState.Stopped && !intent.hasExtra(EXTRA_TRACK_INDEX)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // -1 means no TRACK_INDEX. Example: no index, no current track and startIndex 0 plays
        // track 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index == -1) {
            index = (playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : startIndex);
        }
        // Matching on the item rather than the index lets a PLAY for the track already in the
        // player continue it instead of restarting it from zero.
        if (playbackState != PlaybackState.Stopped && url == null && currentItem != null
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    /**
     * Sends the load intent and plays the intent once the manager broadcasts PLAYLIST_LOADED under
     * the intent's prefix. A later PLAY of this kind replaces the waiting one.
     */
    private void loadPlaylistThenPlay(final Intent intent, final String playlistId, PendingIntent loadIntent) {
        // Unregistered before a new receiver is stored, so the old one can never fire.
        dropPendingPlay();
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix == null) {
            prefix = Audio457804_PlaylistManager.getActionPrefix();
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                // Unregistered on the first broadcast, whatever playlist it brought, so one load
                // yields at most one play.
                dropPendingPlay();
                Playlist loaded = Audio457804_PlaylistManager.getCurrentPlaylist();
                // Only the asked-for playlist is played; another would send the load again.
                if (loaded != null && playlistId.equals(loaded.playlistId)) {
                    setPlaylist(loaded);
                    // The second pass finds the ids equal and goes on to play instead of loading
                    // again.
                    playFromIntent(intent);
                }
            }
        };
        // Registered before the load is sent, so a receiver is already in place when the loaded
        // broadcast arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistLoadedReceiver,
                new IntentFilter(prefix + ".broadcast.PLAYLIST_LOADED"));
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent means no load will come, so the waiting receiver is
            // removed and nothing plays.
            dropPendingPlay();
        }
    }

    private void dropPendingPlay() {
        if (playlistLoadedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    /** Loads the playlist's track at index; assets come from the playlist's folder. */
    private void playTrack(int index) {
        // An index the playlist rejects leaves playback as it was.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        currentItem = item;
        // Clearing url marks that a playlist item, not a URL, is in the player; isStreaming and
        // the prepared listener read this.
        url = null;
        String path = item.uri;
        // Example: folder "sounds" and uri "a.mp3" open the asset "sounds/a.mp3"; a non-asset uri
        // is used unchanged.
        if (item.isAsset() && playlist.folder != null && playlist.folder.length() > 0) {
            path = playlist.folder + '/' + path;
        }
        load(item.title != null && item.title.length() > 0 ? item.title : item.uri, path, item.isAsset());
    }

    /** Plays the address in the intent's data, outside the playlist. */
    void playUrl(Intent intent) {
        // Without data nothing changes, and the current sound goes on.
        String address = intent.getDataString();
        if (address != null) {
            currentItem = null;
            url = address;
            load(address, address, false);
        }
    }

    private void load(String trackTitle, String path, boolean asset) {
        // Made once and reused; the listeners set here serve every later track.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Kept here, not in onPrepared, which a subclass replaces.
                    prepared = true;
                    int duration = mediaPlayer.getDuration();
                    // Example: a sound that reports a duration of 0 or -1, or a stream item, gets
                    // controls that cannot seek, so seekTo is ignored; a URL is judged by its
                    // duration alone.
                    controls = new Controls(duration > 0 && (currentItem == null || !currentItem.kind.isStream()));
                    if (url != null) {
                        onUrlLoaded(url);
                    } else {
                        onTrackLoaded(title, duration);
                    }
                    // The overridable onPrepared runs last, after controls and the loaded hooks
                    // are in place.
                    AudioService.this.onPrepared(mediaPlayer);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    onTrackEnded();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    fail();
                    // handled: no completion follows
                    return true;
                }
            });
        }
        // reset drops the previous source so setDataSource can be called again; prepared and
        // controls are cleared so position, duration and seeking read as unavailable until
        // onPrepared.
        player.reset();
        prepared = false;
        controls = null;
        title = trackTitle;
        // Both broadcasts go out before preparing, so the screen shows the new title while the
        // sound loads.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlaying(title);
        try {
            if (asset) {
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player has what it needs once setDataSource returns, so the descriptor is
                // closed here.
                afd.close();
            } else {
                player.setDataSource(path);
            }
            // Attributes must be set before prepareAsync to take effect.
            player.setAudioAttributes(getAudioAttributes());
            // Focus is asked for before preparing, but a refusal does not stop the load.
            requestAudioFocus();
            // Preparing is set before prepareAsync so that onPrepared, which comes later, finds it
            // and starts playback.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure, from a missing asset to a bad address, stops playback and reports
            // through fail.
            fail();
        }
    }

    /** The player stops and the screen is told why. */
    private void fail() {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        // title still holds the failed track's name, since stop does not clear it.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title));
        broadcast(intent);
    }

    /** At a track's end the playlist advances by its repeat and shuffle modes, or playback stops. */
    private void onTrackEnded() {
        // A URL sound, or a -1 from the playlist, ends playback with stop.
        int index = (url == null && playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1);
        if (index != -1) {
            playTrack(index);
        } else {
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A pause that came while preparing holds.
        if (playbackState == PlaybackState.Preparing) {
            // Playing starts the now prepared player through setPlaybackState; then the
            // notification takes the service to the foreground.
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            showNotification();
        }
    }

    /** The player follows the state (Playing starts it, Paused pauses it) and STATE_CHANGED goes out. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // Before preparation only the state changes; onPrepared or resume later brings the player
        // in line with it.
        if (prepared) {
            // The isPlaying checks keep start and pause from being repeated on a player that is
            // already in that state.
            if (state == PlaybackState.Playing && !player.isPlaying()) {
                player.start();
            } else if (state == PlaybackState.Paused && player.isPlaying()) {
                player.pause();
            }
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // Receivers get the constant's name, for example "Paused", so renaming an enum constant
        // changes the broadcast.
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void resume() {
        // Asks again only if focus was lost for good; after a transient loss it is still held.
        requestAudioFocus();
        if (prepared) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            showNotification();
        } else {
            // onPrepared starts it
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    /** A user's pause gives up the focus; a pause for a focus loss keeps the request. */
    void pause(boolean abandonFocus) {
        // Stopped and Paused are left as they are, but the focus is still abandoned when asked.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            onPauseState();
        }
        if (abandonFocus) {
            abandonAudioFocus();
        }
    }

    /**
     * Only a Playing service pauses; a preparing one keeps going.
     */
    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    /**
     * Resumes through the full PLAY path, so the intent may also pick another track.
     */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            playFromIntent(intent);
        }
    }

    void stop() {
        if (player != null) {
            // reset keeps the player object for the next load.
            player.reset();
        }
        prepared = false;
        controls = null;
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        // stopForeground(true) also removes the notification.
        stopForeground(true);
        foreground = false;
        onStopState();
        // stopSelf ends the started service; while the service is bound it stays alive until
        // unbound.
        stopSelf();
    }

    /** Before the first track with repeat OFF nothing changes. */
    void previous() {
        if (playlist != null) {
            playTrack(playlist.previous());
        }
    }

    /** After the last track with repeat OFF nothing changes. */
    void next() {
        if (playlist != null) {
            playTrack(playlist.next(Playlist.AdvanceType.MANUAL));
        }
    }

    void skip() {
        next();
        // The hook runs even when next changed nothing.
        onSkipState();
    }

    void rewind() {
        // seekTo does nothing for an unseekable or unprepared track, yet the hook still runs.
        seekTo(0);
        onRewindState();
    }

    /**
     * Hooks for subclasses; empty here.
     */
    protected void onRewindState() {
    }

    protected void onStopState() {
    }

    protected void onSkipState() {
    }

    protected void onPauseState() {
    }

    /**
     * duration is the player's value in milliseconds, which can be -1 when it is unknown.
     */
    protected void onTrackLoaded(String trackTitle, long duration) {
    }

    protected void onUrlLoaded(String url) {
    }

    /**
     * Used for both the player and the focus request, so overriding the usage or content type
     * changes both.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getAudioUsage())
                .setContentType(getAudioContentType())
                .build();
    }

    int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    /** Kept once made: on API 26+ focus is abandoned with the request that asked for it. */
    AudioFocusRequest getAudioFocusRequest() {
        // Built on first use with the attributes of that moment and focusManager as listener, so
        // it must not run before onCreate.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusManager)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        // Skipped while Focused, which includes after a transient loss, so a resume after one does
        // not ask again.
        if (focusState != FocusState.Focused && focusManager != null) {
            boolean granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusManager.requestFocus(getAudioFocusRequest())
                    : focusManager.requestFocus(AudioManager.STREAM_MUSIC));
            if (granted) {
                focusState = FocusState.Focused;
            }
        }
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.Focused && focusManager != null) {
            boolean done = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusManager.abandonFocus(getAudioFocusRequest())
                    : focusManager.abandonFocus());
            // A failed abandon leaves the state Focused, so the next stop tries again.
            if (done) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    /** Sets the notification's text; a shown notification is replaced at once. */
    void updateNotification(String text) {
        // Built once with a fixed title and the ongoing flag; only the content text changes later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setOngoing(true);
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // A package without a launch activity gets a notification that opens nothing.
            if (launch != null) {
                notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, launch, 0));
            }
        }
        notificationBuilder.setContentText(text);
        // Before foreground the text is only stored; showNotification posts it.
        if (foreground) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /** Puts the service in the foreground with its notification, so playback outlives the screen. */
    void showNotification() {
        if (notificationBuilder == null) {
            // Gives the builder a first text when nothing has set it yet.
            updateNotification(getTitle());
        }
        // The same NOTIFICATION_ID lets later updateNotification calls replace this notification.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
        foreground = true;
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The loaded track's title, its uri when it has none, or the URL being played. */
    String getTitle() {
        return title;
    }

    public String getTrackTitle() {
        // Empty while Stopped, since title survives stop.
        return (hasTrack() ? title : "");
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** When on, a START intent plays startIndex. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean hasTrack() {
        return playbackState != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /** True while the sound comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        // A URL always counts as streaming; a playlist item counts when it is not an asset.
        return url != null || (currentItem != null && !currentItem.isAsset());
    }

    /** -1 until the track is prepared. */
    public int getPosition() {
        return (prepared ? player.getCurrentPosition() : -1);
    }

    /** -1 until the track is prepared. */
    public int getDuration() {
        return (prepared ? player.getDuration() : -1);
    }

    public void seekTo(int ms) {
        // Ignored until onPrepared has made controls, and for sounds that cannot seek.
        if (controls != null && controls.supports(MediaActions.SEEK_TO)) {
            controls.seekTo(ms);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Defaults stand in while no playlist is set.
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode keeps answering OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
