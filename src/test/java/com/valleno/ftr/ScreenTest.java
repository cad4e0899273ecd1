/*
 * Exercises the real Audio457804 screen under Robolectric, with an AppHost running the services
 * the screen starts and binds. Helpers act on the screen the way a user would: tapping rows,
 * clicking views, choosing options and context items. Each helper then calls host.run so service
 * work and binding callbacks happen before the assertions. Steps that finish on other threads are
 * awaited with host.runUntil and a condition. Every test gets a freshly opened screen from launch,
 * and close shuts it down afterwards.
 */
package com.valleno.ftr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import com.valleno.ftr.standin.ShoutcastStatusServer;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen's jobs 1 to 8 (GAPS.md), each through the real Audio457804 launched by Robolectric,
 * with its services run and bound by AppHost as a host would.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The asset folder the screen's playlist uses; the tagging and ringtone checks build paths and
     * extras from it.
     */
    private static final String FOLDER = "Audio457804/playlist_884979_686881_457804";
    private AppHost host;
    private ActivityController<Audio457804> controller;
    private Audio457804 screen;
    private RecyclerView list;

    @Before
    public void launch() {
        host = new AppHost();
        open();
        // Running the host after open lets the services the screen started during setup start and
        // bind before a test begins.
        host.run();
    }

    /** A screen left in its window would keep the looper's frames going in the tests after it. */
    @After
    public void close() {
        controller.close();
    }

    private void open() {
        // setup takes the activity through create, start, resume and visible, so its views and
        // options menu exist.
        controller = Robolectric.buildActivity(Audio457804.class).setup();
        screen = controller.get();
        // Rows are TextViews in playlist order; with three tracks all of them are laid out, so
        // getChildAt indexes them directly.
        list = screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private void tap(int row) {
        list.getChildAt(row).performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    /** A context menu choice as the screen encodes it: the action in the group, the row in the id. */
    private void context(int group, int row) {
        // In these tests group 1 asks to set the track as a ringtone, 4 shares it and 6 shows its
        // info.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    // Robolectric's showDialog runs onPrepareDialog only for a new dialog (a device: on every show),
    // so the screen's track info dialogs (ids 2 and 3) are removed before each request.
    private void dropDialogs() {
        screen.removeDialog(2);
        screen.removeDialog(3);
    }

    private void writeSettings(int mode) {
        // Changes the write-settings app-op mode for this app's uid and package; the ringtone test
        // switches it from errored to allowed between the screen's request and its result.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    private static String info(int id) {
        // Always reads from the latest dialog, which is why dropDialogs is needed before each new
        // info request.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheTracksAndNoTrack() {
        String[] titles = {"Chime", "Tone", "Local radio"};
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals("No track", text(R.id.track_title));
        // With no track, the total time reads 0:00 and the seek bar stays disabled.
        assertEquals("0:00", text(R.id.time_total));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollow() {
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertEquals("Tone", text(R.id.track_title));
        // The total time comes from the track's length, and the seek bar's maximum equals
        // AppHost.TRACK_MILLIS.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(list.getChildAt(1).isActivated());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        // Advancing the main looper clock by 1000 ms runs the screen's progress updates, so the
        // current time reads 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void theButtonsTheStopItemAndTheSeekBarDriveTheService() {
        tap(0);
        click(R.id.next);
        assertEquals("Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Chime", text(R.id.track_title));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getPlaybackState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertTrue(shown(R.id.pause));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a drag to 2000 ms; the service's
        // position and the 0:02 label both follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, audio().getPosition());
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaybackState());
        assertTrue(shown(R.id.play));
        // After stop the title is an empty string, unlike the "No track" shown at launch.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatKeepTheirModeAndMarkTheIndicators() {
        // The preferences file has a name other than the screen's class; PLAYLIST_MODE and
        // REPEAT_MODE hold enum names.
        SharedPreferences prefs = screen.getSharedPreferences("com.valleno.ftr.AudioActivity", 0);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The play button's tint stands for "on" and the repeat indicator's starting tint for
        // "off"; assertNotEquals makes sure later comparisons can tell the two apart.
        ColorFilter on = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        ColorFilter off = repeat.getColorFilter();
        assertNotEquals(on, off);

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(on, shuffle.getColorFilter());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(off, shuffle.getColorFilter());

        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] images = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // Each click steps through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Only ONE_TRACK uses
        // the repeat-one icon, and only the first two steps are tinted on.
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], audio().getRepeatMode().name());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(images[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(i < 2 ? on : off, repeat.getColorFilter());
        }
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(on, repeat.getColorFilter());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndOneTracksText() {
        tap(0);
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Chime", send.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing row 2 from the context menu appends the stream's uri, while the options-menu
        // share of the playing asset gives the title alone.
        context(4, 2);
        assertEquals("Listening to Local radio http://127.0.0.1:8000/",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndAnAssetsTags() throws Exception {
        // The local server answers the screen's status request; the listener counts, bitrate and
        // song title it is given appear in the dialog below.
        HttpServer server = ShoutcastStatusServer.start(8000, "12", "1", "40", "500", "9", "128", "Morning show");
        try {
            context(6, 2);
            host.runUntil(() -> screen.showingTrackInfo);
        } finally {
            // Stopping in finally frees the port even if waiting fails; the next request then
            // finds no server.
            server.stop(0);
        }
        assertEquals("Local radio\n\nMorning show", info(R.id.title_text));
        assertEquals("Server: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));

        // With the server gone the fetch fails with a toast; the stream is then not asked again.
        dropDialogs();
        context(6, 2);
        // The failed fetch ends with a toast rather than a dialog.
        host.runUntil(() -> "The stream's server did not answer".equals(ShadowToast.getTextOfLatestToast()));
        dropDialogs();
        context(6, 2);
        // The third request shows the title only and hides the status view, without fetching.
        assertEquals("Local radio", info(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        dropDialogs();
        // Tags the asset's path so the info dialog shows the file's tags instead of the playlist
        // title.
        host.tag(FOLDER + "/chime.wav", "Bell", "Ann", "Songs", "2001");
        context(6, 0);
        host.runUntil(() -> "Ann".equals(screen.trackInfoArtist));
        assertEquals("Bell", info(R.id.title_text));
        assertEquals("Ann", info(R.id.artist_text));
        assertEquals("Songs", info(R.id.album_text));
        assertEquals("2001", info(R.id.year_text));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsIt() throws Exception {
        // A provider under the "media" authority records inserted rows, so the ringtone's
        // MediaStore entry can be read back.
        SetRingtoneServiceTest.MediaProvider media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Row 0 (Chime) is chosen for the ringtone; confirming the dialog leads to the settings
        // screen, because the op is errored.
        context(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.valleno.ftr", settings.getDataString());

        // The user allows the settings change, then storage.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The screen goes on to ask for storage even though the result is RESULT_CANCELED, since
        // the op is now allowed.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by hand, after granting, as the system would.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // peek leaves the intent queued, so the host still runs the service it names.
        Intent set = shadowOf(host.app).peekNextStartedService();
        assertEquals("Chime", ((AudioItem) set.getParcelableExtra("com.valleno.ftr.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(FOLDER, set.getStringExtra("com.valleno.ftr.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.valleno.ftr.SetRingtoneService.RINGTONE_TYPE", -1));
        // The service works asynchronously; the test waits until the default ringtone uri has been
        // set.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
        assertEquals("Chime", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void aSavedPlaylistIsLoadedRefreshedAndSavedOnStop() throws Exception {
        // This screen's refresh expands and saves the playlist file the next screen finds.
        File saved = screen.getFileStreamPath("Audio457804_playlist.json");
        // This refresh writes the file, so the screen opened next has a saved playlist to load.
        menu(R.id.refresh);
        host.runUntil(() -> Audio457804_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(saved.exists());
        controller.close();

        open();
        // The adapter is set only once the asynchronous load answers, so a freshly opened screen
        // has none.
        assertNull(list.getAdapter());
        host.runUntil(() -> list.getAdapter() != null && Audio457804_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        Playlist loaded = ((PlaylistAdapter) list.getAdapter()).playlist;
        assertEquals("Local radio", loaded.getItem(2).title);

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // While refreshing, the real menu item carries an action view, which is removed once the
        // save completes.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null && Audio457804_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        // A refresh installs a new playlist object in the adapter rather than updating the loaded
        // one.
        assertNotSame(loaded, ((PlaylistAdapter) list.getAdapter()).playlist);

        menu(R.id.goto_current_track);
        // Nothing has been played on this screen, so there is no current track to go to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // The file is deleted so that its reappearance proves the stop itself saved it.
        assertTrue(saved.delete());
        controller.pause().stop();
        host.runUntil(() -> saved.exists() && Audio457804_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(saved.exists());
    }
}
