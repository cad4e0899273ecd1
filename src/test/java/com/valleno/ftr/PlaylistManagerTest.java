/*
 * Drives the playlist manager service through its SAVE, LOAD and EXPAND actions and checks both
 * its local broadcast answers and the status it reports through its static getters. Each step sets
 * the shared current playlist if needed and starts a fresh service instance with an action intent
 * naming the file. It then polls with await until the matching broadcast has been collected by the
 * receiver registered in register. Because the work finishes on a worker thread, await keeps
 * idling the main looper between short sleeps. Every started controller is kept in services so
 * unregister can destroy them once the test ends.
 */
package com.valleno.ftr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// The test does the host's part: it creates the service, gives it the intent and idles the main
// looper until the answer arrives from the worker thread.
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both the action names in intent and the broadcast names in register and await are this
     * prefix plus ".action." or ".broadcast." and the bare name, so every answer the tests wait
     * for is spelt the same way.
     */
    private static final String PREFIX = "com.valleno.ftr.Audio457804.PlaylistManager";
    /**
     * Extra keys are this prefix plus the key name, for example FILENAME, MAX_AGE_MILLISECS or
     * STATUS; unlike PREFIX it has no Audio457804 segment.
     */
    private static final String EXTRA = "com.valleno.ftr.PlaylistManager.extra.";
    /**
     * Lives in the app's private files directory: the error test overwrites it through
     * openFileOutput and reads it back through getFileStreamPath, and the expand test checks it
     * through hasSavedPlaylist.
     */
    private static final String FILE = "Audio457804_playlist.json";

    // Playlist.hasSavedPlaylist names the file after the screen's class; this context has its name.
    private static final class Audio457804 extends ContextWrapper {
        Audio457804(Context base) {
            super(base);
        }
    }

    /**
     * The same application context is used for the receiver, the intents and the file access, so
     * LocalBroadcastManager.getInstance hands the service and the test one broadcast manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by onReceive only while await idles the looper, and emptied only by await; an answer
     * nobody waited for stays here for the rest of the test and can satisfy a later await.
     */
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void register() {
        IntentFilter filter = new IntentFilter();
        // ERROR is the only answer whose intent the tests read an extra from, namely STATUS in the
        // broken-file test.
        for (String answer : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + ".broadcast." + answer);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Services pile up across a test, because saveAndLoad alone starts two, so all of them are
        // destroyed here rather than after each start.
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    private Intent intent(String action, String file) {
        // An explicit component plus the action string; FILENAME is set on every request, even
        // though only the intent's action selects SAVE, LOAD or EXPAND.
        Intent intent = new Intent(PREFIX + ".action." + action, null, context, Audio457804_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", file);
    }

    // onStartCommand is called directly: the controller's startCommand would idle the main looper
    // and could deliver the answer before the test sees the running state.
    private void start(Intent intent) {
        ServiceController<Audio457804_PlaylistManager> service =
                Robolectric.buildService(Audio457804_PlaylistManager.class, intent).create();
        services.add(service);
        // Flags 0 and startId 1 are passed for every start, since each call uses its own new
        // service instance.
        service.get().onStartCommand(intent, 0, 1);
    }

    private Intent await(String answer) throws InterruptedException {
        // At most 1000 rounds of idling plus a 10 ms sleep, so an answer may take roughly ten
        // seconds or more before the test fails. Idling first in each round delivers broadcasts
        // the worker thread has posted since the last round.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(PREFIX + ".broadcast." + answer)) {
                    // Removing inside the for-each loop cannot throw a concurrent modification
                    // error, because the method returns at once.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + answer);
        return null;
    }

    /**
     * EXPAND takes resource ids of parallel string arrays for files, titles, descriptions and
     * track types; the tests swap only the track-types id to feed an invalid one. With
     * SAVE_AFTER_EXPANDING true, a SAVED answer follows the EXPANDED one.
     */
    private Intent expand(int trackTypesResId, boolean save) {
        Intent intent = intent("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio457804_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio457804_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio457804_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesResId);
        return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * No items are set; the tests control the timestamp so that LOAD's age check can be steered,
     * and the folder and id are the screen's.
     */
    private static Playlist template(long timestamp) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.folder = "Audio457804/playlist_884979_686881_457804";
        builder.expandType = Playlist.ExpandType.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.playlistId = "com.valleno.ftr.Audio457804";
        builder.timestamp = timestamp;
        return builder.build();
    }

    /**
     * The busy flags are checked right after start, because onStartCommand does not idle the
     * looper and the answer cannot yet have arrived. The return value is whatever the manager
     * holds as current after the LOAD answer.
     */
    private Playlist saveAndLoad(Playlist playlist, long maxAge, String answer) throws Exception {
        Audio457804_PlaylistManager.setCurrentPlaylist(playlist);
        start(intent("SAVE", FILE));
        assertTrue(Audio457804_PlaylistManager.isSaving(context));
        await("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio457804_PlaylistManager.getStatus(context));
        start(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        assertTrue(Audio457804_PlaylistManager.isLoading(context));
        await(answer);
        assertFalse(Audio457804_PlaylistManager.isLoading(context));
        return Audio457804_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesAfterExpanding() throws Exception {
        // A context whose class is named Audio457804, so hasSavedPlaylist looks for FILE.
        Context screen = new Audio457804(context);
        assertFalse(Playlist.hasSavedPlaylist(screen));
        Playlist template = template(0);
        Audio457804_PlaylistManager.setCurrentPlaylist(template);
        start(expand(R.array.Audio457804_track_types, false));
        assertTrue(Audio457804_PlaylistManager.isExpanding(context));
        await("PLAYLIST_EXPANDED");
        assertEquals(PlaylistStatus.EXPANDED, Audio457804_PlaylistManager.getStatus(context));
        // Expanding without the save flag writes nothing, so the file is still absent.
        assertFalse(Playlist.hasSavedPlaylist(screen));

        Playlist expanded = Audio457804_PlaylistManager.getCurrentPlaylist();
        // Expansion fills the template in place and does not replace the current playlist; its
        // timestamp goes from 0 to a positive value.
        assertSame(template, expanded);
        assertEquals(Playlist.Builder.State.EXPANDED, expanded.state);
        assertTrue(expanded.timestamp > 0);
        List<String> titles = new ArrayList<>();
        for (AudioItem item : expanded.items) {
            titles.add(item.title);
        }
        assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.Audio457804_track_titles)), titles);
        // Index 2 is the third entry of the arrays, the stream, so its kind comes from the
        // track-types array.
        assertEquals("http://127.0.0.1:8000/", expanded.getUri(2));
        assertEquals(AudioItem.Kind.STREAM, expanded.getItem(2).kind);

        // Both answers may already be in received by the time the first await returns; await
        // searches the whole list, so these two lines do not check the order in which they
        // arrived.
        start(expand(R.array.Audio457804_track_types, true));
        await("PLAYLIST_EXPANDED");
        await("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio457804_PlaylistManager.getStatus(context));
        assertTrue(Playlist.hasSavedPlaylist(screen));
    }

    @Test
    public void saveThenLoadReadsItBackEqual() throws Exception {
        // A current timestamp keeps any age limit satisfied; the none item checks that an empty
        // entry survives the round trip.
        Playlist saved = template(System.currentTimeMillis());
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "http://127.0.0.1/a.mp3";
        item.title = "A";
        item.artist = "Artist";
        item.year = "1999";
        item.kind = AudioItem.Kind.WEB_FILE;
        saved.items = new ArrayList<>(Arrays.asList(item.build(), AudioItem.none()));
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.state = Playlist.Builder.State.EXPANDED;
        saved.shuffleOrder = Arrays.asList(1, 0);
        // Index 1 is compared against the literal 1 at the end of the expected list.
        saved.setCurrentIndex(1);

        Playlist loaded = saveAndLoad(saved, 0, "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.LOADED, Audio457804_PlaylistManager.getStatus(context));
        assertNotSame(saved, loaded);
        // Comparing two lists makes one assertion report every mismatching field at once.
        assertEquals(Arrays.asList(saved.name, saved.playlistId, saved.expandType, saved.folder, saved.shuffleMode,
                        saved.timestamp, saved.repeatMode, saved.state, saved.items, saved.shuffleOrder, 1),
                Arrays.asList(loaded.name, loaded.playlistId, loaded.expandType, loaded.folder, loaded.shuffleMode,
                        loaded.timestamp, loaded.repeatMode, loaded.state, loaded.items, loaded.shuffleOrder,
                        loaded.getCurrentIndex()));
    }

    @Test
    public void loadAnswersNotLoadedForAMissingOrTooOldFileUnlessMaxAgeIsZero() throws Exception {
        // A missing file answers NOT_LOADED even with max age 0, which in the next lines means no
        // age limit.
        start(intent("LOAD", "missing.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        await("PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistStatus.NOT_LOADED, Audio457804_PlaylistManager.getStatus(context));

        // The saved playlist is 7,200,000 ms old against a limit of 3,600,000 ms, so it is
        // rejected. Saving the same playlist again and loading with 0 then accepts it and keeps
        // the old timestamp.
        Playlist old = template(System.currentTimeMillis() - 7200000L);
        saveAndLoad(old, 3600000L, "PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistStatus.NOT_LOADED, Audio457804_PlaylistManager.getStatus(context));
        assertEquals(old.timestamp, saveAndLoad(old, 0, "PLAYLIST_LOADED").timestamp);
    }

    @Test
    public void aBrokenFileOrABadTrackTypeAnswersErrorWithItsStatus() throws Exception {
        // The first text is truncated JSON; the second is filled in below from a real save.
        String[] files = {"{\"playlistId\": [", null};
        // The expand and save below exist only to produce a valid file that the second text can be
        // derived from.
        Audio457804_PlaylistManager.setCurrentPlaylist(template(1));
        start(expand(R.array.Audio457804_track_types, false));
        await("PLAYLIST_EXPANDED");
        start(intent("SAVE", FILE));
        await("PLAYLIST_SAVED");
        // the saved file with a track type that is no AudioItem.Kind
        files[1] = new String(Files.readAllBytes(context.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8)
                .replace("\"STREAM\"", "\"VINYL\"");
        // MODE_PRIVATE truncates the file before each text is written. The LOAD intents carry no
        // MAX_AGE_MILLISECS extra.
        for (String text : files) {
            try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            start(intent("LOAD", FILE));
            // STATUS carries the status name as a string, here ERROR_LOADING for both the parse
            // failure and the unknown kind.
            assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        }
        // titles are no track types either
        start(expand(R.array.Audio457804_track_titles, true));
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio457804_PlaylistManager.getStatus(context));
    }
}
