/*
 * Started service that runs playlist jobs on a single background thread. LOAD reads a saved JSON
 * playlist from the private files, SAVE writes the published playlist, and any other action
 * expands the published template from four string-array resources, saving it afterwards if asked.
 * onStartCommand sets the static status on the main thread and captures currentPlaylist, and the
 * worker does the file or resource work. report then posts back to the main thread to update
 * status, publish a playlist and send a local broadcast. Callers therefore publish with
 * setCurrentPlaylist before starting the service, and read results through getStatus or
 * getCurrentPlaylist when the broadcast arrives.
 */
package com.valleno.ftr;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads, saves and expands the screen's playlist away from the main thread. A playlist goes in and
 * comes out through setCurrentPlaylist/getCurrentPlaylist; the answer is a local broadcast. The
 * file is JSON in the app's files, where Playlist.hasSavedPlaylist looks.
 */
public class Audio457804_PlaylistManager extends Service {
    /**
     * Receivers listen for ACTION_PREFIX + ".broadcast." + the name passed to report, for example
     * the action ending in ".broadcast.PLAYLIST_LOADED".
     */
    private static final String ACTION_PREFIX = "com.valleno.ftr.Audio457804.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    /**
     * The extras use a different prefix from the actions, so senders must build extra keys from
     * this one, for example EXTRA_PREFIX + "MAX_AGE_MILLISECS".
     */
    private static final String EXTRA_PREFIX = "com.valleno.ftr.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // Kept for the process's life, as the work is: a state kept in preferences would outlive a
    // process killed mid-work and stay LOADING for good. Written only on the main thread.
    private static volatile PlaylistStatus status = PlaylistStatus.NONE;
    /**
     * Handoff slot. Callers put the playlist to save or expand here, and report puts each loaded
     * or expanded playlist here. It is volatile because it is read and written from more than one
     * thread.
     */
    private static volatile Playlist currentPlaylist;

    // One worker, so jobs on the same file run in the order they were sent.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler that report uses to apply every result.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Must be called before startService for a SAVE or expand job, because onStartCommand takes
     * the playlist at that moment; a later call does not change a job already queued.
     */
    public static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the file at any age (no MAX_AGE_MILLISECS), for AudioService to reload the playlist.
     */
    public static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio457804_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    // The Context is the callers' form; the state is this process's (see status).
    public static PlaylistStatus getStatus(Context context) {
        return status;
    }

    /**
     * Each of these compares against the last status set; once a job's report lands the status is
     * a result value such as LOADED, so all three turn false.
     */
    public static boolean isLoading(Context context) {
        return status == PlaylistStatus.LOADING;
    }

    public static boolean isExpanding(Context context) {
        return status == PlaylistStatus.EXPANDING;
    }

    public static boolean isSaving(Context context) {
        return status == PlaylistStatus.SAVING;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound: returning null refuses binding.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // An intent with no action or an unknown one falls through to the expand branch.
        final String action = intent.getAction();
        // The caller publishes the playlist just before startService, so it is taken now, in the
        // order the intents came, not when the worker gets to it.
        final Playlist playlist = currentPlaylist;
        // Status is set as soon as the job is queued, so a second job queued behind a first shows
        // its own in-progress status until the first's report lands.
        if (ACTION_LOAD.equals(action)) {
            status = PlaylistStatus.LOADING;
        } else if (ACTION_SAVE.equals(action)) {
            status = PlaylistStatus.SAVING;
        } else {
            status = PlaylistStatus.EXPANDING;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (ACTION_LOAD.equals(action)) {
                    // A missing MAX_AGE_MILLISECS extra gives 0, which load treats as no age
                    // limit.
                    load(filename, intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0));
                } else if (ACTION_SAVE.equals(action)) {
                    save(filename, playlist);
                } else if (expand(intent, playlist) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false)) {
                    save(filename, playlist);
                }
                // stopSelf with this job's startId stops the service only when no later start has
                // arrived, so queued jobs keep it alive.
                stopSelf(startId);
            }
        });
        // A killed process does not restart the job, which matches status living only in memory.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Lets a queued job finish; its answer is posted to the main thread all the same.
        worker.shutdown();
        super.onDestroy();
    }

    private void load(String filename, long maxAge) {
        // A missing file is not an error: it answers PLAYLIST_NOT_LOADED, the same answer as a
        // playlist that is too old.
        if (!getFileStreamPath(filename).exists()) {
            report(PlaylistStatus.NOT_LOADED, "PLAYLIST_NOT_LOADED", null);
            return;
        }
        Playlist playlist;
        try {
            // IllegalArgumentException comes from value() when a stored enum name is not a
            // constant of its type.
            playlist = fromJson(new JSONObject(read(filename)));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            report(PlaylistStatus.ERROR_LOADING, "ERROR", null);
            return;
        }
        // The age is the expansion's: saving again keeps the timestamp, so once older than maxAge
        // the playlist is expanded afresh from the track arrays. 0 takes any age.
        if (maxAge > 0 && System.currentTimeMillis() - playlist.timestamp > maxAge) {
            report(PlaylistStatus.NOT_LOADED, "PLAYLIST_NOT_LOADED", null);
        } else {
            report(PlaylistStatus.LOADED, "PLAYLIST_LOADED", playlist);
        }
    }

    private void save(String filename, Playlist playlist) {
        // MODE_PRIVATE replaces the file's previous contents.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            // Written as UTF-8, the charset read() decodes with.
            out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            report(PlaylistStatus.ERROR_SAVING, "ERROR", null);
            return;
        }
        // Reached only when the write and the close both succeeded.
        report(PlaylistStatus.SAVED, "PLAYLIST_SAVED", null);
    }

    /**
     * Fills the published template from the four track arrays exactly as Audio457804.onCreate
     * does inline; false (after an ERROR answer) when an array is missing or a track type is not
     * an AudioItem.Kind name.
     */
    private boolean expand(Intent intent, Playlist playlist) {
        final Resources resources = getResources();
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        List<AudioItem> items = null;
        boolean cancelled = false;
        try {
            // A missing extra gives resource id 0, for which getStringArray throws
            // Resources.NotFoundException, ending in ERROR_EXPANDING.
            files = resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0));
            titles = resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0));
            descriptions = resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0));
            trackTypes = resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0));
            // Items are cleared and state set on the shared object before the loop, so the loop
            // below stops if another thread sets state to CANCELLED meanwhile.
            playlist.items = null;
            playlist.state = Playlist.Builder.State.EXPANDING;
            // As in onCreate: any null array or any difference in length leaves the items null.
            do {
                // The surrounding do-while(false) lets each break skip the item building and go
                // straight to the common ending.
                if (files == null || titles == null || descriptions == null || trackTypes == null)
                    break;
                if (files.length != titles.length || files.length != descriptions.length || files.length != trackTypes.length)
                    break;
                items = new ArrayList<AudioItem>(files.length);
                for (int i = 0; i < files.length; ++i) {
                    // Checked before each track, so after a cancel items holds only the tracks
                    // built up to that point.
                    if (playlist.state == Playlist.Builder.State.CANCELLED) {
                        cancelled = true;
                        break;
                    }
                    AudioItem.Builder audioBuilder = new AudioItem.Builder();
                    audioBuilder.uri = files[i];
                    audioBuilder.title = titles[i];
                    audioBuilder.description = descriptions[i];
                    // A type that is not a Kind name throws IllegalArgumentException and ends the
                    // whole expansion with ERROR_EXPANDING, leaving playlist.items null and state
                    // EXPANDING.
                    audioBuilder.kind = AudioItem.Kind.valueOf(trackTypes[i]);
                    items.add(audioBuilder.build());
                }
            } while (false);
        } catch (Resources.NotFoundException | IllegalArgumentException e) {
            report(PlaylistStatus.ERROR_EXPANDING, "ERROR", null);
            return false;
        }
        playlist.items = items;
        // Even when the arrays did not line up the playlist is EXPANDED with the current time;
        // only a cancel skips that.
        if (!cancelled) {
            playlist.timestamp = System.currentTimeMillis();
            playlist.state = Playlist.Builder.State.EXPANDED;
        }
        // The EXPANDED broadcast goes out after a cancel too; the playlist then keeps state
        // CANCELLED and its old timestamp.
        report(PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED", playlist);
        return true;
    }

    /**
     * Status, published playlist and broadcast change together on the main thread: delivered
     * synchronously, a receiver's getCurrentPlaylist() is the one of its own broadcast.
     */
    private void report(final PlaylistStatus result, final String broadcast, final Playlist published) {
        // The application context is taken because the Runnable may run after this service has
        // been destroyed.
        final Context context = getApplicationContext();
        handler.post(new Runnable() {
            @Override
            public void run() {
                status = result;
                // Only LOADED and EXPANDED pass a playlist; errors and SAVED leave the published
                // one in place.
                if (published != null) {
                    currentPlaylist = published;
                }
                Intent intent = new Intent(ACTION_PREFIX + ".broadcast." + broadcast);
                // Only ERROR broadcasts carry STATUS, the PlaylistStatus name that tells which job
                // failed, for example "ERROR_LOADING".
                if ("ERROR".equals(broadcast)) {
                    intent.putExtra(EXTRA_PREFIX + "STATUS", result.name());
                }
                LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
            }
        });
    }

    private String read(String filename) throws IOException {
        // All bytes are gathered before decoding, so a multi-byte UTF-8 character split across two
        // 8192-byte reads still decodes correctly.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    // The name is not saved: Playlist.Builder gives it from the app. AudioService's playbackState
    // is not saved either.
    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("playlistId", orNull(playlist.playlistId));
        json.put("expandType", name(playlist.expandType));
        json.put("folder", orNull(playlist.folder));
        json.put("shuffleMode", name(playlist.shuffleMode));
        json.put("repeatMode", name(playlist.repeatMode));
        json.put("timestamp", playlist.timestamp);
        json.put("state", name(playlist.state));
        // The index is saved through the getter and restored by fromJson with setCurrentIndex
        // after shuffleOrder is in place.
        json.put("currentIndex", playlist.getCurrentIndex());
        // A null order is stored as JSON null, so fromJson can tell it apart from an empty order.
        json.put("shuffleOrder", playlist.shuffleOrder == null ? JSONObject.NULL : new JSONArray(playlist.shuffleOrder));
        // Null items stays JSON null, which is different from an empty array of zero tracks.
        JSONArray items = null;
        if (playlist.items != null) {
            items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", orNull(item.uri));
                entry.put("title", orNull(item.title));
                entry.put("description", orNull(item.description));
                entry.put("artist", orNull(item.artist));
                entry.put("album", orNull(item.album));
                entry.put("year", orNull(item.year));
                entry.put("kind", name(item.kind));
                items.put(entry);
            }
        }
        json.put("items", orNull(items));
        return json;
    }

    private Playlist fromJson(JSONObject json) throws JSONException {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = string(json, "playlistId");
        builder.expandType = value(Playlist.ExpandType.class, string(json, "expandType"));
        builder.folder = string(json, "folder");
        builder.shuffleMode = value(Playlist.ShuffleMode.class, string(json, "shuffleMode"));
        builder.repeatMode = value(Playlist.RepeatMode.class, string(json, "repeatMode"));
        // getLong and getInt throw JSONException on a missing key, so a file without timestamp or
        // currentIndex ends as ERROR_LOADING.
        builder.timestamp = json.getLong("timestamp");
        builder.state = value(Playlist.Builder.State.class, string(json, "state"));
        if (!json.isNull("items")) {
            JSONArray items = json.getJSONArray("items");
            builder.items = new ArrayList<AudioItem>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItem.Builder audioBuilder = new AudioItem.Builder();
                audioBuilder.uri = string(item, "uri");
                audioBuilder.title = string(item, "title");
                audioBuilder.description = string(item, "description");
                audioBuilder.artist = string(item, "artist");
                audioBuilder.album = string(item, "album");
                audioBuilder.year = string(item, "year");
                audioBuilder.kind = value(AudioItem.Kind.class, string(item, "kind"));
                builder.items.add(audioBuilder.build());
            }
        }
        // shuffleOrder and the current index are set on the built Playlist rather than the
        // builder, and setCurrentIndex runs last.
        Playlist playlist = builder.build();
        if (!json.isNull("shuffleOrder")) {
            JSONArray order = json.getJSONArray("shuffleOrder");
            playlist.shuffleOrder = new ArrayList<Integer>(order.length());
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
        }
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    // JSONObject.put drops a key whose value is null; NULL keeps it, so a read finds every key.
    private static Object orNull(Object value) {
        return (value == null ? JSONObject.NULL : value);
    }

    /**
     * Enums are stored by name(), which value() turns back into constants with Enum.valueOf; a
     * null enum becomes JSON null.
     */
    private static Object name(Enum<?> value) {
        return (value == null ? JSONObject.NULL : value.name());
    }

    /**
     * isNull is true both for a missing key and for JSON null, so both read back as Java null.
     */
    private static String string(JSONObject json, String key) throws JSONException {
        return (json.isNull(key) ? null : json.getString(key));
    }

    // valueOf throws IllegalArgumentException for a name that is no constant: a bad file.
    private static <E extends Enum<E>> E value(Class<E> type, String name) {
        return (name == null ? null : Enum.valueOf(type, name));
    }
}
