/*
 * Drives each service through onStartCommand on a created controller, after binding it as the
 * screen does and giving it a Playlist. Robolectric's ShadowMediaPlayer plays each data source for
 * 1000 ms, with per-source overrides for preparation delay, data source failure or a scheduled
 * error. Every player created is recorded so the newest can be inspected. State, now-playing text
 * and error broadcasts go into one ordered list of strings. Time moves only when a test idles the
 * main looper, so positions such as 300 are exact.
 */
package com.valleno.ftr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService and SoundboardService on Robolectric's MediaPlayer, each track lasting 1 s. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String AUDIO = "com.valleno.ftr.audio.action.";
    private static final String SOUNDBOARD = "com.valleno.ftr.soundboard.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One string per broadcast: the state name, "text:" plus the title, or "error:" plus the
     * message.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Filled by the create listener; player() returns the newest, the one the service made last.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // A preparation delay of 0 means a prepared source is ready on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                String error = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                // The first extra present decides; a broadcast with none of them is recorded as
                // "error:null".
                events.add(state != null ? state : text != null ? "text:" + text : "error:" + error);
            }
        }, filter);
    }

    private static AudioItem item(String uri, String title, AudioItem.Kind kind) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.kind = kind;
        return builder.build();
    }

    private Playlist playlist(String id, AudioItem... items) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.folder = "Audio457804/playlist_884979_686881_457804";
        builder.playlistId = id;
        // Copied into a mutable list, since Arrays.asList is fixed-size.
        builder.items = new ArrayList<>(Arrays.asList(items));
        return builder.build();
    }

    private Playlist threeTracks(String id) {
        return playlist(id, item("chime.wav", "Chime", AudioItem.Kind.ASSET), item("tone.wav", "Tone", AudioItem.Kind.ASSET),
                item("http://127.0.0.1:8000/live", "Live", AudioItem.Kind.STREAM));
    }

    /** The service as the screen holds it: through the binder. */
    private <S extends AudioService> S bound(ServiceController<S> controller, Playlist playlist) {
        @SuppressWarnings("unchecked")
        S service = (S) ((LocalBinder<?>) controller.get().onBind(new Intent())).service.get();
        service.setPlaylist(playlist);
        return service;
    }

    private static Intent intent(String action, int trackIndex) {
        Intent intent = new Intent(action);
        if (trackIndex >= 0) {
            // A negative index leaves the extra out, so the service falls back to its loaded
            // track.
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        return intent;
    }

    private static void send(ServiceController<? extends AudioService> controller, Intent intent) {
        controller.get().onStartCommand(intent, 0, 1);
        // Idles after each command so the broadcasts it posts are in events before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void elapse(int ms) {
        // Advances the main looper's clock, which also advances each playing shadow player's
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    @Test
    public void audioServicePlaysPausesResumesMovesAndStops() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = bound(controller, threeTracks("a"));

        send(controller, intent(AUDIO + "PLAY", 1));
        // The title text comes before Preparing, then Playing once preparation completes on the
        // idle.
        assertEquals(Arrays.asList("text:Tone", "Preparing", "Playing"), events);
        assertTrue(player().isReallyPlaying());
        // The foreground notification's text pairs the title with the state.
        assertEquals("Tone (Playing)", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        elapse(300);
        send(controller, intent(AUDIO + "PAUSE", -1));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertFalse(player().isReallyPlaying());
        // PLAY of the loaded track resumes it where it was
        send(controller, intent(AUDIO + "PLAY", -1));
        assertTrue(service.isPlaying());
        // Exactly 300: paused after elapse(300), and no time passed while paused.
        assertEquals(300, service.getPosition());

        send(controller, intent(AUDIO + "NEXT", -1));
        assertEquals("Live", service.getTrackTitle());
        // Index 2 is the STREAM item, which reports streaming and offers no seek.
        assertTrue(service.isStreaming());
        assertFalse(service.controls.supports(AudioService.MediaActions.SEEK_TO));
        send(controller, intent(AUDIO + "PREV", -1));
        // PREV from index 2 goes back to index 1, tone.wav.
        assertEquals("tone.wav", service.getCurrentItem().uri);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        events.clear();
        send(controller, intent(AUDIO + "STOP", -1));
        assertEquals(Arrays.asList("Stopped"), events);
        // STOP also gives up audio focus and leaves the foreground.
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void audioFocusLossPausesAndTheTransientOnesGainResumes() {
        // slow.mp3 takes 500 ms to prepare, so PLAY of index 1 below stays Preparing until
        // elapse(500).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/slow.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 500));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = bound(controller, playlist("a", item("chime.wav", "Chime", AudioItem.Kind.ASSET),
                item("http://127.0.0.1/slow.mp3", "Slow", AudioItem.Kind.WEB_FILE)));
        send(controller, intent(AUDIO + "PLAY", 0));

        // A transient loss pauses and a later gain resumes; after a permanent loss, a gain leaves
        // playback paused.
        service.focusManager.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusManager.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.focusManager.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.focusManager.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
        // a track still preparing resumes the same way
        send(controller, intent(AUDIO + "PLAY", 1));
        assertTrue(service.isPreparing());
        // Ducking during preparation followed by a gain still ends in Playing once preparation
        // completes.
        service.focusManager.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        service.focusManager.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        elapse(500);
        assertTrue(service.isPlaying());
    }

    /** Plays from index start and lets `ends` tracks end; gives the titles played in order. */
    private List<String> playThrough(Playlist playlist, int start, int ends) {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = bound(controller, playlist);
        send(controller, intent(AUDIO + "PLAY", start));
        for (int i = 0; i < ends; i++) {
            // 1001 ms per track, one past the 1000 ms duration, so each track's completion fires.
            elapse(1001);
        }
        List<String> titles = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith("text:")) {
                titles.add(event.substring(5));
            }
        }
        // The final playback state is appended after the titles.
        titles.add(service.getPlaybackState().name());
        // Destroyed so the next call starts from a fresh service; events is cleared for it.
        controller.destroy();
        events.clear();
        return titles;
    }

    @Test
    public void atATracksEndThePlaylistAdvancesByRepeatAndShuffle() {
        Playlist off = threeTracks("a");
        // Repeat off from Tone: when Live, the last track, ends, playback stops.
        assertEquals(Arrays.asList("Tone", "Live", "Stopped"), playThrough(off, 1, 2));
        Playlist one = threeTracks("a");
        one.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat one: Tone restarts at each end, so three text events for Tone and still Playing.
        assertEquals(Arrays.asList("Tone", "Tone", "Tone", "Playing"), playThrough(one, 1, 2));
        Playlist all = threeTracks("a");
        all.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all wraps from the last track, Live, to index 0, Chime.
        assertEquals(Arrays.asList("Live", "Chime", "Playing"), playThrough(all, 2, 1));
        Playlist shuffled = threeTracks("a");
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Order [1, 2, 0], starting at index 2: the next in order is index 0, Chime, and after
        // Chime the order is used up, so playback stops.
        shuffled.shuffleOrder = new ArrayList<>(Arrays.asList(1, 2, 0));
        assertEquals(Arrays.asList("Live", "Chime", "Stopped"), playThrough(shuffled, 2, 2));
    }

    @Test
    public void aFailingDataSourceOrPlayerBroadcastsAnError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/gone.mp3"), new IOException("404"));
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // At 400 ms into playback the player reports an error with these what and extra codes.
        breaking.scheduleErrorAtOffset(400, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8000/live"), breaking);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        bound(controller, playlist("a", item("http://127.0.0.1/gone.mp3", "Gone", AudioItem.Kind.WEB_FILE),
                item("http://127.0.0.1:8000/live", "Live", AudioItem.Kind.STREAM)));

        send(controller, intent(AUDIO + "PLAY", 0));
        // A data source that throws never reaches Preparing: the state goes straight to Stopped,
        // then the error carrying the title is broadcast.
        assertEquals(Arrays.asList("text:Gone", "Stopped", "error:Unable to play Gone"), events);
        events.clear();
        send(controller, intent(AUDIO + "PLAY", 1));
        elapse(500);
        // The error at 400 ms, inside elapse(500), stops playback and broadcasts the error.
        assertEquals(Arrays.asList("text:Live", "Preparing", "Playing", "Stopped", "error:Unable to play Live"), events);
    }

    @Test
    public void playOfAnotherPlaylistWaitsForTheManagerToLoadIt() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = bound(controller, threeTracks("a"));
        Intent load = new Intent(app, Audio457804_PlaylistManager.class);
        Intent play = intent(AUDIO + "PLAY", 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "b");
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio457804_PlaylistManager.getActionPrefix());
        // PLAY naming playlist b, which the service does not hold, with the manager's action
        // prefix and the PendingIntent that asks it to load.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 7, load, 0));

        send(controller, play);
        // The service fired the load intent and broadcast nothing, so no track has started yet.
        assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        assertTrue(events.isEmpty());
        Playlist b = playlist("b", item("chime.wav", "B1", AudioItem.Kind.ASSET), item("tone.wav", "B2", AudioItem.Kind.ASSET));
        // Does what the manager does on loading: sets the current playlist, then broadcasts
        // PLAYLIST_LOADED under its prefix.
        Audio457804_PlaylistManager.setCurrentPlaylist(b);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(Audio457804_PlaylistManager.getActionPrefix() + ".broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(b, service.getPlaylist());
        // The held PLAY then runs against b at index 1, B2.
        assertEquals(Arrays.asList("text:B2", "Preparing", "Playing"), events);
    }

    @Test
    public void soundboardServiceActions() {
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService service = bound(controller, threeTracks("s"));
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        send(controller, intent(SOUNDBOARD + "PLAY", 0));
        assertTrue(player().isReallyPlaying());
        // The soundboard asks for transient focus that lets others duck.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        elapse(400);
        // PLAY of the index already playing restarts it from 0 rather than resuming.
        send(controller, intent(SOUNDBOARD + "PLAY", 0));
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
        elapse(200);
        send(controller, intent(SOUNDBOARD + "PAUSE", -1));
        assertTrue(service.isPaused());
        // PAUSE_IF_PLAYING on a paused service changes nothing; PLAY_IF_PAUSED with the same index
        // resumes at 200.
        send(controller, intent(SOUNDBOARD + "PAUSE_IF_PLAYING", -1));
        send(controller, intent(SOUNDBOARD + "PLAY_IF_PAUSED", 0));
        assertTrue(service.isPlaying());
        assertEquals(200, service.getPosition());
        // PLAY_IF_PAUSED while playing is ignored here, and PAUSE_IF_PLAYING then pauses.
        send(controller, intent(SOUNDBOARD + "PLAY_IF_PAUSED", 1));
        send(controller, intent(SOUNDBOARD + "PAUSE_IF_PLAYING", -1));
        assertTrue(service.isPaused());
        // PAUSE gave the focus up with the request that asked for it
        assertSame(shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest,
                shadowOf(audioManager).getLastAbandonedAudioFocusRequest());

        send(controller, intent(SOUNDBOARD + "SKIP", -1));
        // SKIP moves from index 0 to Tone.
        assertEquals("Tone", service.getTrackTitle());
        elapse(300);
        send(controller, intent(SOUNDBOARD + "REWIND", -1));
        // REWIND returns to 0 after 300 ms of Tone.
        assertEquals(0, service.getPosition());
        // A URL action carrying the address as the intent's data plays it outside the playlist,
        // checked on the newest player.
        send(controller, new Intent(SOUNDBOARD + "URL", Uri.parse("http://127.0.0.1/ding.mp3")));
        assertEquals(DataSource.toDataSource("http://127.0.0.1/ding.mp3"), player().getDataSource());
        assertTrue(service.isPlaying());
        // with no index, the paused URL sound resumes, not the playlist's track
        send(controller, intent(SOUNDBOARD + "PAUSE", -1));
        send(controller, intent(SOUNDBOARD + "PLAY_IF_PAUSED", -1));
        assertTrue(service.isPlaying());
        assertEquals(DataSource.toDataSource("http://127.0.0.1/ding.mp3"), player().getDataSource());
        send(controller, intent(SOUNDBOARD + "STOP", -1));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // STOP gives the focus back.
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
    }
}
