/*
 * Shows a list of audio tracks and the player controls for it, and drives playback through a bound
 * AudioService using start intents in one direction and local broadcasts in the other. The
 * playlist comes from one of two places: onCreate builds it directly from resource arrays, or it
 * asks Audio457804_PlaylistManager to load or expand a saved file. In the second case the result
 * arrives as a broadcast, and PlaylistManagerReceiver picks the new Playlist up from the manager's
 * static current playlist. onStart binds the audio service and registers three receivers; onStop
 * saves the playlist, unbinds and unregisters, and onRestart reloads to catch up on anything
 * missed. Shuffle and repeat modes live in a named SharedPreferences file that overrides the
 * playlist's own values. Setting a ringtone, notification or alarm sound is a multi-step
 * permission flow that carries its request across callbacks in permissionRequestCode and
 * pendingTrackIndex.
 */
package com.valleno.ftr;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio457804
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance. isParentReachable uses it to decide whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    private static boolean enabled = true;

    /**
     * Asset folder of the tracks. It becomes Playlist.folder, and for asset tracks it is prefixed
     * to the item uri before the file is opened for track info.
     */
    private static final String PLAYLIST_FOLDER = "Audio457804/playlist_884979_686881_457804";
    /**
     * One file name is passed to the playlist manager for load, save and expand, so all three
     * actions work on the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio457804_playlist.json";
    /**
     * Preference keys under which the enum name() of the repeat mode and the shuffle mode is
     * stored. getRepeatMode and getShuffleMode read them back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * These three codes are used both as the runtime permission request code and as the soundType
     * switch value. That is why onRequestPermissionsResult can tell which sound to set from the
     * request code alone. They must stay distinct from WRITE_SETTINGS_REQUEST_CODE.
     */
    private static final int PICK_RINGTONE_REQUEST = 1;
    private static final int PICK_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int PICK_ALARM_SOUND_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Ids passed to showDialog; they select the branch in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Maximum playlist age handed to the manager on load: 86,400,000 ms = 24 × 60 × 60 × 1000.
     */
    private static final long TWENTY_FOUR_HOURS = 86400000L;

    /**
     * The text shown in the track info dialog. These are filled before DIALOG_TRACK_INFO is shown,
     * read in onPrepareDialog, and kept across recreation through onSaveInstanceState.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the track info dialog. It is captured on save and applied after layout so a
     * rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it. onCreate reads it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the stream whose last metadata lookup failed; isNewHtml uses it to skip repeating
     * that lookup. It is volatile because the task completion callback writes it, and that write
     * must be visible to reads on the UI thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private Playlist playlist;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Item whose info is being fetched. Context menu group 6 sets it, onPrepareDialog consumes it,
     * and it is saved as a parcelable so a restored activity can resume the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The background lookup currently in progress. The progress dialog's cancel handler and
     * onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * Resolved lazily in onCreate; -1 means not looked up yet. It supplies the app name used in
     * share text.
     */
    int appNameResId = -1;
    /**
     * -1 means no request is pending. The sound type and the list position are stored here before
     * a permission or settings prompt, so the flow can continue in a later callback, and both are
     * reset on cancel or when the flow finishes.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private CacheMonitor cacheMonitor;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background colour of the player controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Set in onRetainCustomNonConfigurationInstance just before a configuration change, and
     * cleared again in onPause.
     */
    private boolean configChanging;
    private AudioService audioService;
    /**
     * serviceConnected tracks the live binding. bindRequested stops onStart from binding a second
     * time while a bind is still pending. onStop clears both, so the next onStart binds afresh.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Switches that control which context menu entries are added and whether the selected actions
     * run. shareActionEnabled decides whether share is shown as a toolbar action or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when a saved playlist file exists. It makes onStop save the playlist and onRestart
     * reload or re-expand it, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Connection for the cache service. On connect it points the service at the shared cache file
     * and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a LocalBinder whose service reference yields the service instance.
            // This only works because the service runs in the same process.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).service.get();
            cacheServiceBound = true;

            // switch the cache service over to the shared cache file
            String sharedCacheFilename = "audio_cache.dat";
            // If a cache map is already loaded under a different file, that file is saved and
            // closed before switching, so its pending entries are written out. If no current file
            // is set, the service switches directly.
            if (sharedCacheFilename.length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!sharedCacheFilename.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.setCurrentFile(sharedCacheFilename, true);
                        } else {
                            audioCacheService.startSave(audioCacheService.currentFilename);
                            audioCacheService.closeCache(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(sharedCacheFilename, false);
                        }
                    }
                } else {
                    // No cache map is loaded yet, so the shared file is selected without saving
                    // anything first.
                    audioCacheService.setCurrentFile(sharedCacheFilename, false);
                }
            }

            // merge this activity's own cache file into the shared one
            String localCacheFilename = "Audio457804_cache.dat";
            // The loader starts only when isNotFound returns false for the local name and the
            // service is not already using that name. MERGE_AND_DELETE is passed together with the
            // file name.
            if (localCacheFilename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, localCacheFilename)
                    && !localCacheFilename.equals(audioCacheService.currentFilename)) {
                // AudioCacheLoader receives the local file name and the merge-and-delete flag and
                // performs the merge as a separate service start.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.valleno.ftr.extra.FILENAME", localCacheFilename);
                intent.putExtra("com.valleno.ftr.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service reference is left in place. Only the bound flag and the monitor are
            // cleared.
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };
    private boolean pendingAutoPlay;
    /**
     * Connection for the audio service. On connect it refreshes the controls, reconciles the
     * activity's playlist with the service's, and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).service.get();
            serviceConnected = true;
            // The position, duration and play state can only be read once the service is
            // available, so the controls are redrawn immediately.
            refreshPlaybackUi();

            // The time label blinks while this screen's playlist is paused in the service.
            if (audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Reconciles the two playlists. A service with no playlist takes this one. If the
            // service already holds a matching playlist, the activity and the adapter adopt the
            // service's instance, so the current index and playback state are shared rather than
            // copied.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent takes precedence over a generic
                // auto-play of track 0. Both flags are cleared so the play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are redrawn from the stored preferences now that the service can be
            // consulted as a fallback.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // bindRequested stays true, so onStart will not bind again until onStop has reset it.
            serviceConnected = false;
        }
    };
    private boolean titleVisible = false;
    /**
     * Each run flips the visibility of the current-time label and toggles titleVisible.
     * startTitleBlink and stopTitleBlink decide when it is posted and when it is removed.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // titleVisible holds the state to apply on this run, and it is inverted
                // afterwards, so consecutive runs alternate between visible and invisible.
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     * Task callbacks rely on this to touch dialogs and views safely.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second to move the seek bar and the current time. It re-posts
     * itself only while the service reports playing, so pausing ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;

            int position = audioService.getPosition();
            // -1 means the service has no position. The label then shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Re-posting through the seek bar ties the update to that view's message queue.
            if (audioService.isPlaying()) {
                // reenqueue next update
                seekBar.postDelayed(Audio457804.this.progressUpdater, 1000);
            }
        }
    };
    /**
     * Rotation of the default display, recorded when the activity is created.
     */
    private int displayRotation = -1;
    /**
     * Whether the options menu keeps the refresh action. It is set when a saved playlist exists
     * and is kept across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True means "start the refresh spinner once the menu item exists", not "spinner is running".
     * startRefreshAnimation sets it when refreshMenuItem is still null, and onCreateOptionsMenu
     * acts on it.
     */
    private boolean refreshAnimating;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed by
     * audioConnection or updateRecyclerAdapter, whichever finds both a playlist and a service
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * Produces "audio_event" by lower-casing "Audio" and adding the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". A shareable item then gets " " plus its uri appended. With no
     * title, the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            // Artist, album and year go into the parentheses in that order, comma-separated, and
            // each only if it is non-empty. Without any of them, no parentheses are added.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                result = title;
                // Only items that report themselves shareable expose their uri in the text.
                if (item.isShareable()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title, the text falls back to the uri. It stays empty if the uri is
                // empty too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format string, even when it is empty.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Second stage of setting a sound; write-settings access has already been granted. The request
     * is recorded first, because the storage permission dialog answers asynchronously through
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void setSoundWithPermission(int soundType, int currentPosition) {
        permissionRequestCode = soundType;
        pendingTrackIndex = currentPosition;

        // Writing the sound file needs external storage write access. Only when it is already
        // granted does the switch below run synchronously.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // After an earlier denial, a confirmation dialog explains the request first. Declining
            // it drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is needed before requesting it
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons, so it switches on which. The
                                // request code passed on is the sound type, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.
                                                requestPermissions(Audio457804.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                        break;
                                    // Negative and any other button both abandon the request so
                                    // stale values cannot be reused later.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.
                        requestPermissions(Audio457804.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
            }
        } else {
            // Permission has already been granted
            switch (soundType) {
                // Each pick code maps to its RingtoneManager type, and the stored position selects
                // the track.
                case PICK_RINGTONE_REQUEST:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PICK_NOTIFICATION_SOUND_REQUEST:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PICK_ALARM_SOUND_REQUEST:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Once the service has been started, the request is finished and the pending values
            // are cleared.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second leads to expandPlaylist.
     */
    private void loadPlaylist(long ageInMilliSeconds) {
        Intent i = new Intent("com.valleno.ftr.Audio457804.PlaylistManager.action.LOAD",
                null,
                Audio457804.this,
                Audio457804_PlaylistManager.class);
        i.putExtra("com.valleno.ftr.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // onCreate passes 0 when a track info dialog is being restored and TWENTY_FOUR_HOURS
        // otherwise. onRestart always passes TWENTY_FOUR_HOURS.
        i.putExtra("com.valleno.ftr.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliSeconds);
        startService(i);
    }

    /**
     * Shows stream info for an item. It is called from the task completion callback or directly
     * from onPrepareDialog. The task and pending item are cleared first because the lookup is
     * finished.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Both are cleared at once, before the posted runnable, so a save in between does not
        // store the item as still pending.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Dialog work is posted to the UI thread because the caller may be running on another
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";
                    // This is an identity comparison, so only the exact instance returned by
                    // StreamMetadata.empty() counts as "no metadata". onPrepareDialog passes that
                    // instance when it skips a lookup.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title is placed below the item title, separated by
                        // one blank line.
                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from status, current listeners out of the
                        // listener count, peak, maximum, and bitrate.
                        shoutcastText = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerCount) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream metadata carries no artist, album or year, so these are blanked to
                    // hide their sections left over from an earlier dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top. Only a restored dialog keeps a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SEQUENTIAL resets the icon and uses the secondary colour. SHUFFLE
     * keeps the current icon and uses the primary colour. Any other value is drawn like sequential
     * and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                // Only the colour changes for SHUFFLE; the icon is left as it is.
                case SHUFFLE:
                    color = primaryColor;
                    break;
                // Here the tint is applied before returning, so the shared setColorFilter at the
                // end is skipped.
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service playlist, redraws the
     * button, stores the choice and optionally shows a toast. Menu callers pass a null message and
     * get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Switching to SHUFFLE makes a new order for the local playlist. Switching off only
        // changes the mode and leaves the order alone.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service playlist can be a different object from the local one, so it is updated
        // separately.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needNewOrder = true;
                // if the service playlist has the same number of items as the current playlist,
                // use the current playlist's shuffle order in the service playlist
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        // The local order is reused when the service playlist is empty or has the
                        // same size. For example, an 8-item order is copied onto an 8-item service
                        // list, while a 10-item service list is reshuffled on its own.
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                            // The copy keeps a later reshuffle of one playlist from changing the
                            // other's order.
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            needNewOrder = false;
                        }
                    }
                }
                if (needNewOrder) {
                    // The local order cannot be used for a list of a different length, so the
                    // service playlist makes its own.
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The preference is the value that getShuffleMode reads back. commit writes synchronously,
        // so the next read sees it.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // An empty or null message means the change needs no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the repeat button. ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use
     * the plain repeat icon. Only OFF uses the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                // The theme colour applied here is replaced by the SRC_IN filter with primaryColor
                // after the switch.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, redraws the button, stores
     * the choice and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service receives the mode through its setter rather than a field write, unlike the
        // local playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows an OK/Cancel dialog. The same click listener receives both buttons and must switch on
     * which. Back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Each call builds a new dialog that is not managed by showDialog, so it is not recreated
        // after rotation.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause, when both views exist. Playing is only shown for this
     * screen's own playlist, so another screen's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // only show the playing state when this playlist is the one in the service
        playing = playing && isPlaylistActive();

        // The buttons are looked up lazily so the method also works before onCreate has cached
        // them.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file exists at the
     * path the service gives for it. This is a disk check, which is why CacheSyncTask calls it in
     * the background.
     */
    private boolean isCachedFileAccessible(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that is not the one whose last stream lookup failed. A false result
     * makes onPrepareDialog show basic info instead of fetching again.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * First stage of setting a sound when system-settings write access is missing. It cannot be
     * granted with a runtime dialog, so after confirmation this opens the system screen for this
     * package and continues in onActivityResult.
     */
    private void requestWriteSettings(int pickSoundRequest, int currentPosition) {
        permissionRequestCode = pickSoundRequest;
        pendingTrackIndex = currentPosition;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result arrives under WRITE_SETTINGS_REQUEST_CODE. The
                                // pending values stay set until then.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valleno.ftr"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Gives the service a freshly loaded or expanded playlist while keeping the service's current
     * track. If the service holds a different playlist that does not match the new one, the method
     * returns and the service keeps its own playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                Playlist current = playlist;
                // The two count as the same when they are one object, or when all ten compared
                // fields are equal. Only a difference leads to the track search below.
                boolean same = true;
                // A null local playlist counts as different.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.equal(servicePlaylist.expandType, current.expandType)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.state, current.state)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // A playlist that differs from the service's but matches the new one is replaced,
                // with its current track carried over.
                if (!same) {
                    // The service is playing something unrelated, so it is left untouched,
                    // playback state included.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // find the service's current track in the new playlist, by item and then by uri
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the item at that index is the item it is
                    // playing. For example, index 3 with a different current item falls back to
                    // searching.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            // If no item is equal, a case-insensitive uri comparison is tried
                            // next, so a reloaded item with other metadata is still found.
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A failed search leaves index at -1. The new playlist keeps its own current
                    // index in that case.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new object describes the track
                // that is actually playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is reached when the service had no playlist, or when the playlists were the
            // same or the new one matched.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is reused, so a quick run of messages replaces the text on screen instead
     * of queueing one toast per message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created on first use, with empty text that setText then fills.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets primaryColor and secondaryColor and tints the controls with them. -1 means use the
     * toolbar theme's primary colour. If no toolbar theme resolves, primaryColor keeps its
     * previous value. onCreate calls it with -1 and onToolbarSwatchReady with the swatch text
     * colour.
     */
    private void applyToolbarTheme(int primaryColorToUse) {
        // A swatch colour of -1 also arrives here, so missing swatch data falls back to the theme.
        if (primaryColorToUse == -1) {
            int themeId = ThemeUtils.resolveToolbarThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColorToUse = ThemeUtils.getPrimaryColorFromTheme(ThemeUtils.getThemeContext(this, themeId));
                primaryColor = primaryColorToUse;
            }
        } else {
            primaryColor = primaryColorToUse;
        }
        // The secondary colour starts as the primary colour and is replaced by the theme accent
        // only if a toolbar theme exists.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveToolbarThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The shuffle and repeat buttons get the secondary colour; the other controls and the
            // time labels get the primary colour.
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeContext(this, themeId), primaryColor);
        }
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleViewLocal = findViewById(R.id.track_title);
        if (trackTitleViewLocal != null) {
            trackTitleViewLocal.setTextColor(primaryColor);
        }
        TextView currentTimeViewLocal = findViewById(R.id.time_current);
        if (currentTimeViewLocal != null) {
            currentTimeViewLocal.setTextColor(primaryColor);
        }
        ImageView previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeViewLocal = findViewById(R.id.time_total);
        if (totalTimeViewLocal != null) {
            totalTimeViewLocal.setTextColor(primaryColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457804_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Validates, then asks SetRingtoneService to install the track as the given sound type. The
     * checks run in this order: storage mounted, playlist present, index valid, not a stream, and,
     * for ringtones, telephony present. The first failure shows a toast and stops.
     */
    private void startSetRingtoneService(int position, int ringtoneType) {
        // The file has to be written to external storage, so nothing is attempted unless the
        // storage is mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(position)) {
                selectedItem = playlist.getItem(position);
            }
            if (selectedItem != null) {
                // A live stream has no finite file to install.
                if (selectedItem.kind.isStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // Only ringtones need telephony. Notification and alarm sounds are allowed without
                // it.
                if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service receives the item, the asset folder and the ringtone type, and
                // reports back through RINGTONE_SET or ERROR broadcasts.
                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.valleno.ftr.SetRingtoneService.AUDIO_ITEM", selectedItem);
                i.putExtra("com.valleno.ftr.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.valleno.ftr.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(i);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the view lazily and ignores the call if the layout has no total time label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the given index current and asks the service to play it. The item is taken from the
     * adapter's playlist. Without a service, only the local current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // recyclerView is set in onCreate, so calls before that would fail here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(index);
        }
        if (item != null) {
            // The service gets this playlist with auto-play off, and the explicit TRACK_INDEX
            // selects the track.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPlayAction(),
                        null,
                        Audio457804.this,
                        audioService.getClass());

                i.putExtra("com.valleno.ftr.extra.TRACK_INDEX", index);
                // startService keeps the service running on its own, independent of the binding
                // that onStop releases.
                startService(i);

                // A null trackTitleView makes refreshPlaybackUi replace the title with the new
                // track's title instead of keeping the old one.
                trackTitleView = null;

                // If not yet bound, the same intent is used to bind, and audioConnection refreshes
                // the controls once connected.
                if (!serviceConnected) {
                    bindRequested = true;
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText records the title even when the view is missing. It is saved with the instance
     * state and compared against no_track elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Turns a RingtoneManager type into a localised label for toasts.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three types used in this class are accepted; any other value throws.
                throw(new IllegalArgumentException("Invalid type: " + ringtoneType));
        }

        return result;
    }

    /**
     * Rebuilds the playlist from the track resource arrays inside the manager service. The result
     * arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        // expand the playlist from the track resources and save it afterwards
        Intent intent = new Intent("com.valleno.ftr.Audio457804.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio457804_PlaylistManager.class);
        // The template carries folder, modes and id but no items. It is handed over through the
        // manager's static current playlist, which the service fills in.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.expandType = Playlist.ExpandType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();
        // This hand-off must happen before startService so the manager finds the template.
        Audio457804_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valleno.ftr.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457804_track_files);
        intent.putExtra("com.valleno.ftr.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457804_track_titles);
        intent.putExtra("com.valleno.ftr.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457804_track_descriptions);
        intent.putExtra("com.valleno.ftr.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457804_track_types);
        intent.putExtra("com.valleno.ftr.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The expanded playlist is also written to PLAYLIST_FILENAME, which is why the
        // PLAYLIST_EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.valleno.ftr.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Without a menu item yet, the spinner is deferred until onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Only the write-settings screen is handled here; every other result goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            // the settings screen returns no result, so check the permission again
            if (canWriteSettings()) {
                // Access was granted and a sound request is still pending, so the flow moves on to
                // the storage permission stage with the stored type and position.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // write settings permission not granted
                permissionRequestCode = -1;
                // Access was not granted, so the pending request is dropped.
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Tapping a row plays that track.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, for example RecyclerView.NO_POSITION, which is -1.
        if (position < 0)
            return;

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the control buttons. Prev and next go to the service only when this playlist is
     * active; otherwise they move the local cursor so the next play starts there. The shuffle
     * button toggles, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service each time, so it takes over from
                    // whatever another screen was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio457804.this,
                            audioService.getClass());
                    // The current index is played, or 0 without a playlist. PLAYER_TYPE 0 is sent
                    // with it.
                    playIntent.putExtra("com.valleno.ftr.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.valleno.ftr.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio457804.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio457804.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistActive includes a non-null audioService check, so the service actions
                // in this branch cannot see a null service.
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            Audio457804.this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Only the local cursor moves. notifyDataSetChanged redraws the rows so the
                    // new current track is visible.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio457804.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio457804.this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio457804.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The three cases form a cycle. The toast names the newly chosen mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action and the item id
     * encodes the row position, which onContextItemSelected decodes. Groups used: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Invalid positions leave the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when there is an item to describe.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry is hidden on devices without telephony, the same rule
                // startSetRingtoneService enforces.
                if (isPhoneAvailable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context menu actions by group id, using the item id as the row position. Groups
     * 11 to 19 handle download, playback and cache actions; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // -1 is not a valid row, so such items go to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean result = true;
        switch (menuItem.getGroupId()) {
            case 1: {
                // ringtone
                if (ringtoneMenuEnabled) {
                    // Two permissions are needed. If write-settings access is already there, the
                    // flow goes straight to the storage permission stage; otherwise the settings
                    // screen comes first and onActivityResult resumes the flow.
                    if (canWriteSettings()) {
                        setSoundWithPermission(PICK_RINGTONE_REQUEST, position);
                    } else {
                        requestWriteSettings(PICK_RINGTONE_REQUEST, position);
                    }
                }
                break;
            }
            case 2: {
                // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PICK_NOTIFICATION_SOUND_REQUEST, position);
                    } else {
                        requestWriteSettings(PICK_NOTIFICATION_SOUND_REQUEST, position);
                    }
                }
                break;
            }
            case 3: {
                // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PICK_ALARM_SOUND_REQUEST, position);
                    } else {
                        requestWriteSettings(PICK_ALARM_SOUND_REQUEST, position);
                    }
                }
                break;
            }
            case 4: {
                // share
                Intent intent = null;
                // A failed lookup shows a toast and no chooser is started.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String message = buildNowPlayingText(selectedItem);
                            // Fallback share text built from the app name.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, DisplayUtils.getAppName(this, appNameResId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.kind.isStream();
                        // The selected item is stored, and onPrepareDialog, which showDialog
                        // triggers, starts the lookup.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: {
                // queue for download with autoplay
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.kind.isStream()) {
                        // Each PendingIntent gets a fresh request code. Otherwise an equal intent
                        // with the same code would reuse an earlier PendingIntent and its extras.
                        int trackRequestCode = RequestCodes.next();
                        String title = selectedItem.title;
                        // This PLAY intent is fired once the download completes. Its extras
                        // identify the playlist and carry a load PendingIntent so the service can
                        // reload the playlist before playing.
                        Intent trackIntent = new Intent("com.valleno.ftr.audio.action.PLAY",
                                null,
                                Audio457804.this,
                                AudioService.class);
                        trackIntent.putExtra("com.valleno.ftr.extra.TRACK_INDEX", position);
                        trackIntent.putExtra("com.valleno.ftr.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            trackIntent.putExtra("com.valleno.ftr.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        // tell the service to use the track intent upon successfully loading the playlist
                        trackIntent.putExtra("com.valleno.ftr.extra.PLAYLIST_MANAGER_PREFIX", Audio457804_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            trackIntent.putExtra("com.valleno.ftr.extra.TITLE", title);
                        }
                        // The load intent reads the same PLAYLIST_FILENAME that this screen saves.
                        Intent loadIntent = Audio457804_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        trackIntent.putExtra("com.valleno.ftr.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Flags 0 create or reuse a PendingIntent matching this request code and
                        // intent.
                        PendingIntent trackPendingIntent = PendingIntent.getService(this, trackRequestCode, trackIntent, 0);
                        if (trackPendingIntent != null) {
                            // A bound cache service takes the download call directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the service with the same
                            // track PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, trackPendingIntent);
                            } else {
                                // let the cache service start the download
                                Intent downloadIntent = new Intent("com.valleno.ftr.AudioCache.action.DOWNLOAD",
                                        null,
                                        Audio457804.this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.valleno.ftr.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.valleno.ftr.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.valleno.ftr.extra.AUTOPLAY_INTENT", trackPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            // let the cache service start the download
                            Intent downloadIntent = new Intent("com.valleno.ftr.AudioCache.action.DOWNLOAD",
                                    null,
                                    Audio457804.this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.valleno.ftr.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.valleno.ftr.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        String uri = selectedItem.uri;
                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);
                            // Only queued or downloading entries can be cancelled. The request
                            // carries the uri, the current time and the cache file name the entry
                            // belongs to.
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.valleno.ftr.FileDownloader.action.CANCEL",
                                        null,
                                        audioCacheService.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.valleno.ftr.extra.FROM_URI", uri);
                                // A timestamp is attached to the cancel request.
                                cancelIntent.putExtra("com.valleno.ftr.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.valleno.ftr.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // start track
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // pause
                boolean currentlyPlaying = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position));
                if (currentlyPlaying) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent trackIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio457804.this,
                            audioService.getClass());
                    startService(trackIntent);
                }
                break;
            }
            case 17: {
                // stop
                boolean currentlyPlaying = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position));
                if (currentlyPlaying) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent trackIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio457804.this,
                            audioService.getClass());
                    startService(trackIntent);
                }
                break;
            }
            case 18: {
                // replay
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    // Replay of the active track seeks the player to 0 and resets the cached
                    // progress. For an inactive track only the stored progress is reset, and only
                    // if the cache service is bound.
                    boolean currentlyPlaying = (playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position));
                    if (currentlyPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // startIndex and auto-play are reset first, as in the other playback
                        // actions.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String fromUri = playlist.getUri(position);
                            audioCacheService.setProgress(fromUri, 0);
                        }
                        changed = true;
                    } else {
                        // Without playback, only the cache holds a position to reset.
                        if (audioCacheService != null) {
                            String fromUri = playlist.getUri(position);
                            audioCacheService.setProgress(fromUri, 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        // notify the UI that something has changed
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // delete from cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Deletion goes straight to a bound cache service, otherwise through a
                        // DELETE start intent with the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.uri);
                        } else {
                            // let the cache service delete the file
                            Intent deleteIntent = new Intent("com.valleno.ftr.AudioCache.action.DELETE",
                                    null,
                                    Audio457804.this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.valleno.ftr.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                result = super.onContextItemSelected(menuItem);
                break;
        }

        return result;
    }

    /**
     * Before API 23 there is no separate write-settings grant, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Setup runs in this order: inflate the controls, wire the buttons, set up the list, restore
     * state, read the auto-play extra, then obtain the playlist. If the manager is busy, the
     * broadcast is awaited. If a saved file exists, it is loaded. Otherwise the playlist is built
     * here from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers registered in onStart use this manager, so it must be set before onStart
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio457804_activity_title);

        boolean showingInfo = false;
        String[] files = null;
        String[] titles = null;
        String[] descriptions = null;
        String[] trackTypes = null;

        // The control layout is inflated before any findViewById for play, pause and the other
        // controls, because those views do not exist until then.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root; inflate() removes the stub from
            // the hierarchy.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached here, and this activity handles their clicks through onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is dereferenced without a null check here and in several other methods, so
        // the layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is used for the fallback share text.
        if (appNameResId == -1) {
            appNameResId = DisplayUtils.getAppNameResId(this);
        }
        // Restores the track info dialog state, the status title and the refresh flags. A saved
        // pending item means a lookup was in progress, which counts as showing info for the
        // load-age choice below.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // This key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring this lets onCreateOptionsMenu start the spinner once the refresh item
            // exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no explicit track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // pendingAutoPlay always starts false here, so only an explicit AutoPlayTrack can start
        // playback on launch.
        pendingAutoPlay = false;

        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // nothing is started twice.
        if (!Audio457804_PlaylistManager.isLoading(this)) {
            // With a saved file the manager loads it asynchronously, and PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED follows.
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                // a saved playlist can be refreshed from the options menu
                needRefreshAction = true;
                long ageInMilliSeconds = 0;
                // When a track info dialog is being restored, 0 is passed instead of 24 hours.
                if (!showingTrackInfo && !showingInfo) {
                    ageInMilliSeconds = TWENTY_FOUR_HOURS;
                }
                loadPlaylist(ageInMilliSeconds);
            } else {
                // expand the playlist in the current activity
                Playlist.Builder builder = new Playlist.Builder(this);
                // Without a saved file the playlist is built synchronously from four parallel
                // resource arrays.
                builder.folder = PLAYLIST_FOLDER;
                builder.state = Playlist.Builder.State.EXPANDING;
                final Resources resources = getResources();
                files = resources.getStringArray(R.array.Audio457804_track_files);
                titles = resources.getStringArray(R.array.Audio457804_track_titles);
                descriptions = resources.getStringArray(R.array.Audio457804_track_descriptions);
                trackTypes = resources.getStringArray(R.array.Audio457804_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.EXPANDING;
                boolean cancelled = false;
                // The do-while(false) is a block that break can leave early. Any missing array or
                // length mismatch, such as 5 files and 4 titles, leaves items null.
                do {
                    if (files == null)
                        break;
                    if (titles == null)
                        break;
                    if (descriptions == null)
                        break;
                    if (trackTypes == null)
                        break;
                    // Index i is used in all four arrays, so they must be the same length.
                    if (files.length != titles.length)
                        break;
                    if (files.length != descriptions.length)
                        break;
                    if (files.length != trackTypes.length)
                        break;
                    // The list is sized to the number of files.
                    builder.items = new ArrayList<AudioItem>(files.length);
                    for (int i = 0; i < files.length; ++i) {
                        if (builder.state == Playlist.Builder.State.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        String uri = files[i];
                        // Enum.valueOf throws IllegalArgumentException if a track type string is
                        // not an AudioItem.Kind constant name.
                        AudioItem.Kind trackTypeKind = AudioItem.Kind.valueOf(trackTypes[i]);
                        AudioItem.Builder audioBuilder = new AudioItem.Builder();
                        audioBuilder.uri = uri;
                        audioBuilder.title = titles[i];
                        audioBuilder.description = descriptions[i];
                        audioBuilder.kind = trackTypeKind;
                        AudioItem item = audioBuilder.build();
                        builder.items.add(item);
                    }
                } while (false);
                // The state becomes EXPANDED even when the arrays were rejected and items is still
                // null, because only cancellation blocks it.
                if (!cancelled) {
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.EXPANDED;
                }

                builder.expandType = Playlist.ExpandType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = this.getClass().getName();

                // The modes come from preferences, and the class name serves as the playlist id
                // that identifies this screen's playlist.
                playlist = builder.build();

                // The adapter is attached with the new playlist and the saved scroll position is
                // applied.
                updateRecyclerAdapter();
            }
        } else {
            // On a first start while the manager is busy, a saved file enables the refresh action.
            // After recreation the restored flags are kept instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            // An expand in progress shows the spinner until its broadcast arrives.
            if (Audio457804_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, findViewById(R.id.contentAdLayout));

        // get the display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // use the toolbar theme colors
        int primaryColorToUse = -1;
        // -1 makes applyToolbarTheme use the toolbar theme colours until a swatch arrives.
        applyToolbarTheme(primaryColorToUse);
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. savePlaybackState uses
     * getPreferences, which is a file per activity, instead.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences result = getSharedPreferences("com.valleno.ftr.AudioActivity", MODE_PRIVATE);

        return result;
    }

    /**
     * The stored preference decides the mode; SEQUENTIAL is the default when nothing is stored.
     * The playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // valueOf throws if the stored string is not a ShuffleMode constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // With preferences available, a value is always set above, so this branch needs prefs to
        // be null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode: the preference decides, OFF is the default, and the playlist
     * and then the service are fallbacks only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the starting value, so any mode not in the switch checks the off item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem menuItem = repeatMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // The superclass result decides whether the menu is shown.
        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE. If the manager cannot
     * be obtained, telephony is assumed present.
     */
    private boolean isPhoneAvailable() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            // For example, a device without telephony reports PHONE_TYPE_NONE and gets false.
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Shows the progress view on the refresh item. If the item does not exist yet, it records that
     * the spinner should start later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        // Set to false when the spinner was started and to true when it is deferred, so the flag
        // always means "start when ready".
        refreshAnimating = startWhenReady;
    }

    /**
     * Removes the progress view and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Redraws the seek bar, time labels, title and play/pause from the service. When this playlist
     * is not active, everything is reset to idle and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        String timeText;
        // The seek bar is looked up on every call because onStop sets the field to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle display: seek bar disabled at 0, both times 0:00, title no_track, blinking
            // stopped.
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The seek bar max is the service duration, so positions from the service and seekTo
            // share one scale.
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // only set the title if we have no previous title or our previous status is "no track"
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // A title is replaced only when none is shown yet or the current one is
                    // no_track. playTrackAt nulls trackTitleView to force the replacement.
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                // An unknown position (-1) is shown as 0 and 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                } else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);

                // The one-second updater starts only while playing; it stops re-posting once
                // playback ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on every refresh. Only changes made by the user move the time
            // label, and they seek only when this playlist is the service's.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls also reach this method; fromUser filters them
                    // out.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            // always make sure the play/pause button is set correctly for this playlist/service combo
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist to PLAYLIST_FILENAME through the manager. The playlist is handed
     * over through the static current playlist before the start, and PLAYLIST_SAVED reports
     * completion.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.valleno.ftr.Audio457804.PlaylistManager.action.SAVE",
                null,
                Audio457804.this,
                Audio457804_PlaylistManager.class);
        i.putExtra("com.valleno.ftr.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist from this static slot, so it must be set before
        // startService.
        Audio457804_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Starts blinking after one interval. The running flag keeps repeated Paused broadcasts from
     * posting several copies.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            // running is set here, and only stopTitleBlink resets it.
            if (!titleBlinker.running) {
                titleBlinker.handler.postDelayed(titleBlinker.runnable, titleBlinker.interval);
                titleBlinker.running = true;
            }
        }
    }

    /**
     * Stops the blinking and forces the time label visible so it is not left hidden mid-blink.
     * Nothing happens without the label view.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.handler.removeCallbacks(titleBlinker.runnable);
                titleBlinker.running = false;
                // The label is reset to visible however the last toggle left it.
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's own preferences. updateRecyclerAdapter reads listIndex back to restore
     * the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // commit writes synchronously, which suits onPause.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when this playlist matches the one the service holds; many UI updates and broadcasts
     * check this first.
     */
    private boolean isPlaylistActive() {
        boolean result = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
        return result;
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll position and, if auto-play is
     * pending, may start playback.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as both listener types; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio457804.this, Audio457804.this,
                    Audio457804.this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by savePlaybackState, or row 0 if none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service, the auto-play values stay pending for audioConnection to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service is preparing, or is paused on another
                // playlist. For example, a service paused on this same playlist is left paused.
                if (audioService.isPreparing() || (audioService.isPaused() && (!matches)) ) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is cleared even when the condition did not start playback, so it is
                // tried once.
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && (!matches)) ) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Returning false passes the item on to super.onOptionsItemSelected. The shuffle items always
     * do so; the repeat items do so only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = true;
        switch (itemId) {
            // The options menu changes the mode without a toast.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            // The repeat items need a loaded playlist; without one the menu falls through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            // Share text: if the service has no track, the local current item is used. Otherwise
            // the service's title, when it is not no_track, followed by the uri of a shareable
            // current item. Empty text falls back to the app name.
            case R.id.share: {
                String message = "";
                // No service track, so the local current item describes what would play next.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrent());
                    }
                } else {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // As in buildNowPlayingText, only shareable items expose their uri.
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                // This fallback ensures the shared text is never empty.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, DisplayUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio457804.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The scroll position is saved before expanding so updateRecyclerAdapter can restore
            // it once PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                // save the current list item position
                savePlaybackState();

                // expand the saved playlist file
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Inflates the list menu, then adjusts share and refresh according to shareActionEnabled and
     * needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is always shown as a toolbar action with its icon.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item reference is kept so the spinner methods can attach their view to it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // starting progress has to be deferred until we have a menu item
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant receives the already inflated menu; false is passed as its third
        // argument.
        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Builds the two managed dialogs. The progress dialog cancels the running lookup when
     * dismissed. The info dialog inflates trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads the scroll position from.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling also removes the managed dialog so the next showDialog builds a new
                // one, but only while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(Audio457804.this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState look
                // up its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog by OK or by cancel clears the flag, so a
                                // later save does not restore the dialog.
                                showingTrackInfo = false;
                            }
                        }
                )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs before each showDialog. For track info it fills five sections, each with a heading, a
     * line and text. For the progress dialog it starts the background lookup that fits the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Sections are filled only while showingTrackInfo is true, so a stale prepare does not
        // overwrite them.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackView = trackInfoView.findViewById(R.id.title_text);
                if (trackView != null) {
                    String message;
                    // An empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        message = trackInfoTitle;
                    } else {
                        message = getString(R.string.track_has_no_title);
                    }
                    trackView.setText(message);
                }
                View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoText = trackInfoView.findViewById(R.id.artist_text);
                // A section is visible only when its text is non-empty; otherwise its heading,
                // line and text are all GONE. The same rule repeats for album, year, stream info
                // and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                trackInfoText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                trackInfoText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied only when a description is present.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits for layout, because scrollTo before measurement would
                            // have no content to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null item means nothing can be fetched, so an error toast is posted.
            if (pendingTrackInfoItem != null) {
                // Streams use the stream metadata task; other items read file tags through the
                // asset or plain task.
                if (pendingTrackInfoItem.kind.isStream()) {
                    // A stream whose last lookup failed is not fetched again; it gets basic info
                    // right away.
                    if (isNewHtml(pendingTrackInfoItem.uri)) {
                        final AudioItem trackItem = pendingTrackInfoItem;

                        // Callbacks may come from another thread, so every UI change is posted to
                        // the handler.
                        TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                            @Override
                            public void onStart(final String message) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio457804.this,
                                                    message,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onUpdate(TrackInfoTaskMessage message) {
                            }

                            @Override
                            public void onComplete(TrackInfoTaskMessage message) {
                                // A result message carries stream metadata. The cast relies on the
                                // stream task producing a StreamTrackInfoTaskResult.
                                if (message instanceof TrackInfoTaskResultMessage) {
                                    final TrackInfoTaskResultMessage result = (TrackInfoTaskResultMessage) message;
                                    StreamMetadata metadata = ((StreamTrackInfoTaskResult) result).getMetadata();
                                    // Success clears the failure mark so later lookups for any
                                    // stream are allowed again.
                                    lastBadHtml = null;
                                    showTrackInfo(trackItem, metadata);
                                } else if (message instanceof TrackInfoTaskErrorMessage) {
                                    final TrackInfoTaskErrorMessage error = (TrackInfoTaskErrorMessage) message;
                                    // The failed uri is recorded, and the next info request for it
                                    // shows basic info instead of fetching.
                                    lastBadHtml = trackItem.uri;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissDialog(DIALOG_GETTING_TRACK_INFO);
                                                Toast.makeText(Audio457804.this, error.getError(), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        // The task is stored before execute so a cancel can reach it while it
                        // runs.
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    } else {
                        // StreamMetadata.empty() makes showTrackInfo show only the item's title
                        // and description.
                        showTrackInfo(pendingTrackInfoItem, StreamMetadata.empty());
                    }
                } else {
                    // Non-stream path: the result supplies title, artist, album, year and
                    // description.
                    final AudioItem trackItem = pendingTrackInfoItem;
                    TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                        @Override
                        public void onStart(final String message) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio457804.this,
                                                message,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onUpdate(TrackInfoTaskMessage message) {
                        }

                        @Override
                        public void onComplete(TrackInfoTaskMessage message) {
                            if (message instanceof TrackInfoTaskResultMessage) {
                                final TrackInfoTaskResultMessage result = (TrackInfoTaskResultMessage) message;
                                String artist = ((PlainTrackInfoTaskResult) result).getArtist();
                                String album = ((PlainTrackInfoTaskResult) result).getAlbum();
                                String year = ((PlainTrackInfoTaskResult) result).getYear();
                                String description = ((PlainTrackInfoTaskResult) result).getDescription();
                                // An empty tag title falls back to the playlist title.
                                trackInfoTitle = ((PlainTrackInfoTaskResult) result).getTitle();
                                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                    trackInfoTitle = trackItem.title;
                                }
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoDescription = description;
                                // Only the stream path resets the scroll offset; this path leaves
                                // trackInfoScrollY as it was.
                                showingTrackInfo = true;
                                if (handler != null) {
                                    // removeDialog discards the progress dialog so the next
                                    // request creates a new one.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            } else if (message instanceof TrackInfoTaskErrorMessage) {
                                final TrackInfoTaskErrorMessage error = (TrackInfoTaskErrorMessage) message;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio457804.this, error.getError(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    };

                    // Asset items are opened with AssetManager.openFd and passed as a descriptor;
                    // other items are passed by uri.
                    if (pendingTrackInfoItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filePath = pendingTrackInfoItem.uri;
                            String folder = playlist.folder;
                            // For example, folder "Audio457804/playlist_884979_686881_457804" and
                            // uri "a.mp3" give "Audio457804/playlist_884979_686881_457804/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + '/' + filePath;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex1) {
                            ex1.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio457804.this,
                                                getString(R.string.unable_to_get_track_info, trackItem.title),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                };
                                handler.post(runnable);
                            }
                        }
                    } else {
                        // Plain items are read from their uri.
                        PlainTrackInfoTask plainTask = new PlainTrackInfoTask(listener);
                        trackInfoTask = plainTask;
                        plainTask.execute(new String[]{pendingTrackInfoItem.uri});
                    }
                }
            } else {
                // Reached when pendingTrackInfoItem is null, for example after the lookup state
                // was cleared.
                if (handler != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio457804.this,
                                    getString(R.string.unable_to_get_track_info),
                                    Toast.LENGTH_SHORT).show();
                        }
                    };
                    handler.post(runnable);
                }
            }
        }
    }

    /**
     * Completes the storage permission stage. The request code is the pick code, so it selects the
     * ringtone type, and pendingTrackIndex selects the track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PICK_RINGTONE_REQUEST:
                // Only one permission is requested, so only the first result is checked. A denial
                // leaves nothing to do.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PICK_NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PICK_ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including denial and unrelated codes.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies swatch colours: the title colour, unless it is -1, becomes the controls' background,
     * and the swatch text colour (or the theme colour for -1) tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarTitleColor, int swatchTextColor) {
        // use the swatch color as the background of the player controls
        if (toolbarTitleColor != -1) {
            // The colour is also kept in toolbarColor.
            toolbarColor = toolbarTitleColor;
            LinearLayout playerControls = findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        // Passing -1 through makes applyToolbarTheme fall back to the toolbar theme colour.
        applyToolbarTheme(swatchTextColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability is decided by the shared resolver with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds to the audio service if not already bound or binding, registers the three local
     * receivers, and redraws the controls. onStop undoes all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from podcast preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(Audio457804.this);

        // Binding without startService keeps the service alive only while bound, unless a play
        // intent started it.
        if (!serviceConnected && !bindRequested) {
            // Silently bind to the service
            bindRequested = true;
            // The START action and PLAYER_TYPE 0 go with the bind intent.
            Intent i = new Intent("com.valleno.ftr.audio.action.START",
                    null,
                    Audio457804.this,
                    AudioService.class);
            i.putExtra("com.valleno.ftr.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks prevent double registration; onStop sets each receiver back to null
        // after unregistering it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valleno.ftr.broadcast.STATE_CHANGED");
            filter.addAction("com.valleno.ftr.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valleno.ftr.broadcast.POSITION_CHANGED");
            filter.addAction("com.valleno.ftr.broadcast.TRACK_CHANGED");
            filter.addAction("com.valleno.ftr.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio457804.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valleno.ftr.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valleno.ftr.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio457804.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results reach this receiver, including the answer to a load started in
        // onCreate.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valleno.ftr.Audio457804.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valleno.ftr.Audio457804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valleno.ftr.Audio457804.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valleno.ftr.Audio457804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valleno.ftr.Audio457804.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio457804.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are redrawn now; audioConnection redraws them again once the service
        // connects.
        refreshPlaybackUi();
    }

    /**
     * Saves the track info dialog contents, the pending lookup, the status title and the refresh
     * flags; onCreate reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle inState) {
        super.onSaveInstanceState(inState);

        // A lookup in progress is saved so the restored activity knows one was pending.
        if (pendingTrackInfoItem != null) {
            inState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        inState.putString("LastBad7Html", lastBadHtml);
        inState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last known value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                inState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        inState.putString("TrackInfoTitle", trackInfoTitle);
        inState.putString("TrackInfoAlbum", trackInfoAlbum);
        inState.putString("TrackInfoArtist", trackInfoArtist);
        inState.putString("TrackInfoYear", trackInfoYear);
        inState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        inState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved under the key onCreate reads, so a deferred spinner start survives recreation.
        inState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        inState.putBoolean("NeedRefreshAction", needRefreshAction);
        inState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        inState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * After a stop, broadcasts were missed while unregistered, so a saved playlist is re-expanded
     * or reloaded according to the manager's last status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only screens backed by a saved file resync; a playlist built from resources in memory
        // needs no reload.
        if (playlistExpandable) {
            AdLoader.resume();
            // EXPANDED leads to a new expand, and SAVED to a load of at most 24 hours' age. Other
            // statuses do nothing.
            PlaylistStatus status = Audio457804_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TWENTY_FOUR_HOURS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and current track are saved whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // A configuration change has been handled by the time the activity pauses, so the flag
        // resets.
        configChanging = false;
    }

    /**
     * Saves the playlist, cancels background work, unbinds, unregisters the receivers and drops
     * cached views. Broadcasts are missed from here until onStart, which is why onRestart reloads.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save already in progress is not duplicated.
        if (playlistExpandable) {
            if (!Audio457804_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The cache task is cancelled so it does not use the activity after it stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing bindRequested with the binding lets the next onStart bind again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        // Each receiver is unregistered and set to null, which re-arms registration in onStart.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the views forces fresh lookups. A null trackTitleView also lets
        // refreshPlaybackUi set the title after restart.
        trackTitleView = null;
        seekBar = null;

        // The spinner and any deferred start are cleared; an expand started by onRestart turns it
        // back on.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks a configuration change just before the activity is recreated.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running lookup so its callbacks do not touch a destroyed activity, then drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Only the reference is dropped here; onStop has already unbound.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Background pass that reconciles cache entries with the playlist. It unpins entries whose
     * file is gone, pins downloaded files that exist, starts queued downloads on Wi-Fi, and marks
     * play states. It returns true if anything changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio457804 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean result = false;

            // A playlist and a bound cache service are both required; without them the task
            // returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only media counts as available, because reading is enough to check that a
                // cached file exists.
                boolean mediaAvailable = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean wifiConnected = NetworkUtils.isWifiConnected();

                // With a service, play states are reconciled too; without one, only the pin and
                // download checks run, in the else branch.
                if (activity.audioService != null) {
                    boolean playlistSynced = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service holds another playlist, AudioItem.none() stands for the
                    // current item, and with playlistSynced false no row is marked playing.
                    if (playlistSynced) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.none();
                    }
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each row so onStop can end it early.
                    for (int i = 0; (i < count && !isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = false;
                            if (currentItem != null) {
                                if (item.uri != null && currentItem.uri != null) {
                                    // Uris are normalised and compared case-insensitively, so
                                    // minor differences in spelling still match.
                                    sameItem = (AudioItem.normalize(item.uri).equalsIgnoreCase(AudioItem.normalize(currentItem.uri)));
                                }
                            }
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem itemInCache = activity.audioCacheService.getItem(uri);
                                // A pinned entry whose file is missing is unpinned.
                                if (itemInCache.pinned) {
                                    boolean fileAccessible = (mediaAvailable && activity.isCachedFileAccessible(itemInCache.fileName));
                                    if (!fileAccessible) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // A downloaded but unpinned entry is pinned if its file
                                    // exists, and otherwise reset to NONE so it can be downloaded
                                    // again.
                                    if (itemInCache.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileAccessible = (mediaAvailable && activity.isCachedFileAccessible(itemInCache.fileName));
                                        if (fileAccessible) {
                                            activity.audioCacheService.setPinned(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.Status status = itemInCache.status;
                                // Queued entries start downloading only on Wi-Fi, and only for
                                // cacheable, non-stream items.
                                if (wifiConnected && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.kind.isStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // A stale PLAYING or STREAMING mark on a row the service is
                                    // not playing is reset to STOPPED.
                                    boolean playing = (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING);
                                    if (playing) {
                                        // The row keeps its mark only if it is the current item of
                                        // the synced playlist.
                                        if (!(playlistSynced && sameItem)) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused; other states leave it as it is.
                            if (playlistSynced && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and downloaded-file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count && !isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem itemInCache = activity.audioCacheService.getItem(uri);
                                if (itemInCache.pinned) {
                                    boolean fileAccessible = (mediaAvailable && activity.isCachedFileAccessible(itemInCache.fileName));
                                    if (!fileAccessible) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (itemInCache.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileAccessible = (mediaAvailable && activity.isCachedFileAccessible(itemInCache.fileName));
                                        if (fileAccessible) {
                                            activity.audioCacheService.setPinned(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts onto the controls. Broadcasts are ignored while this screen's
     * playlist is not the one in the service, so playback of another playlist leaves this screen
     * idle.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action, errors included, is skipped for an inactive playlist.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.valleno.ftr.broadcast.STATE_CHANGED".equals(action)) {

                String playerStateName = intent.getStringExtra("com.valleno.ftr.extra.STATE");
                intent.getIntExtra("com.valleno.ftr.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is not a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateName);

                switch (state) {
                    // Preparing shows the pause button and the service's title and resets the time
                    // to 0 before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A full refresh reads the new duration and position and restarts the
                    // one-second updater.
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                        break;
                    }
                    // Paused shows play and starts the time label blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        startTitleBlink();
                        break;
                    }
                    // Stopped resets the position to 0 and shows play. A shown title is blanked,
                    // but no_track is kept as it is.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A title of no_track is left as it is; any other title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Every state change redraws the rows so per-track icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valleno.ftr.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek bar and the current time take the position as reported in the extra; 0
                // is used when it is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valleno.ftr.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String text = TimeFormatter.format(position);

                    setCurrentTimeText(text);
                }
            } else if ("com.valleno.ftr.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.valleno.ftr.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, non-empty text is blanked unless the
                // title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                    // A stopped service keeps the title blank.
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.valleno.ftr.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.valleno.ftr.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.valleno.ftr.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.valleno.ftr.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valleno.ftr.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
     * apply the stored modes, sync it to the service and redraw. NOT_LOADED falls back to
     * expanding. An ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // PLAYLIST_SAVED matches none of these branches and needs no action.
            if ("com.valleno.ftr.Audio457804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. True when the service exists and
                // either holds no playlist or holds one matching the current one. For example, no
                // service gives false, and a service with no playlist gives true.
                boolean inSync = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is read from the manager's static slot; a null there leaves
                // everything unchanged.
                Playlist loaded = Audio457804_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The stored preferences override any modes saved with the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service may switch to the new object here while keeping its current
                    // track; the inSync step below then sets it again.
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The playlist is saved again, which writes the preference modes back to the
                    // file.
                    savePlaylist();
                    // A service that was in sync is given the new object even when
                    // syncServicePlaylist returned early.
                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.valleno.ftr.Audio457804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved file to load, so the playlist is built from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.valleno.ftr.Audio457804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same in-sync check as for LOADED, taken before the playlist is replaced.
                boolean inSync = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Unlike LOADED, no save follows, because the expand request already asked the
                // manager to save.
                Playlist expanded = Audio457804_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A service that was in sync takes the expanded playlist.
                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.valleno.ftr.Audio457804.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expand failure stops the spinner; other statuses change nothing.
                String status = intent.getStringExtra("com.valleno.ftr.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
