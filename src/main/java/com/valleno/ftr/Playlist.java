/*
 * Holds a list of tracks, the index of the current one and the shuffle and repeat modes, and works
 * out which track comes next or before. Builder fills a new playlist under the shared static lock;
 * next, previous, shuffle and setCurrentIndex change state under the same lock. Play order is the
 * item indexes themselves in SEQUENTIAL mode or shuffleOrder in SHUFFLE mode, and indexAt maps a
 * position in that order back to an item index.
 */
package com.valleno.ftr;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track and play modes. The screen, AudioService and
 * Audio457804_PlaylistManager share playlist objects across threads: the methods that move or
 * reorder take a common lock, and sync() lets a reader see what they wrote.
 */
public final class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandType {
        AUTOMATIC
    }

    /**
     * MANUAL is the user pressing next, AUTOMATIC a track coming to its end.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    public static final class Builder {
        public enum State {
            EXPANDING,
            EXPANDED,
            CANCELLED
        }

        private final String name;
        public String folder;
        public ExpandType expandType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public List<AudioItem> items;
        public State state;
        public long timestamp;

        /**
         * The playlist is named after the app, the name a notification shows.
         */
        public Builder(Context context) {
            name = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // Writing under LOCK lets a thread that later calls sync() see every field set; items
            // is the Builder's own list object, so later changes to that list show in the
            // playlist.
            synchronized (LOCK) {
                playlist.name = name;
                playlist.folder = folder;
                playlist.expandType = expandType;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.playlistId = playlistId;
                playlist.items = items;
                playlist.state = state;
                playlist.timestamp = timestamp;
            }
            return playlist;
        }
    }

    /**
     * Static, so one lock serves every playlist: moves on two different playlists also wait for
     * each other.
     */
    private static final Object LOCK = new Object();

    public String name;
    public String playlistId;
    public ExpandType expandType;
    public String folder;
    public ShuffleMode shuffleMode;
    public long timestamp;
    public RepeatMode repeatMode;
    public Builder.State state;
    public List<AudioItem> items;
    /**
     * In SHUFFLE mode, the item indexes in play order.
     */
    public List<Integer> shuffleOrder;
    /**
     * The player's state as last copied from the service; never null, the screen saves its name.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; getCurrent then returns null and next() starts from the first
     * position in play order.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Waits for any move or reorder running on another thread and makes its writes visible here.
     */
    public static void sync() {
        synchronized (LOCK) {
        }
    }

    /**
     * The saved playlist file is named after the screen's class, as its PLAYLIST_FILENAME is, and
     * lives in the app's files.
     */
    public static boolean hasSavedPlaylist(Context context) {
        // Must be called with the screen's own context: an application context would give another
        // class name and so another file.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public int size() {
        // A playlist without items has size 0, so every index is invalid and getItem returns null.
        return (items == null ? 0 : items.size());
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return (isValidIndex(index) ? items.get(index) : null);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item == null ? null : item.uri);
    }

    public AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        synchronized (LOCK) {
            currentIndex = index;
        }
    }

    /**
     * The row at index is the current track, the one the player has selected.
     */
    public boolean isSelectable(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The same playlist, perhaps another copy of it: the ids are equal.
     */
    public boolean matches(Playlist other) {
        // Two playlists whose ids are both null match, because ObjectUtils.equal treats two nulls
        // as equal.
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    /**
     * Draws a new random play order of all items.
     */
    public void shuffle() {
        synchronized (LOCK) {
            int size = size();
            List<Integer> order = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                order.add(i);
            }
            // Example: three items give the order 0,1,2, shuffled perhaps to 2,0,1; the finished
            // list replaces shuffleOrder whole, so a reader never sees it half filled.
            Collections.shuffle(order);
            shuffleOrder = order;
        }
    }

    /**
     * Moves to the track after the current one in play order and returns its index. A track that
     * ends under ONE_TRACK plays again; the user's next leaves it. Past the last track the order
     * starts again, unless repeat is OFF: then -1 is returned and the current track stays.
     */
    public int next(AdvanceType advanceType) {
        synchronized (LOCK) {
            // isValidIndex keeps ONE_TRACK from returning -1 as a track when nothing is current.
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return currentIndex;
            }
            // With no current track positionOfCurrent is -1, so position 0 is chosen. Example:
            // SHUFFLE order 2,0,1 with item 0 current: its position 1 plus 1 is 2, which maps to
            // item 1.
            int position = positionOfCurrent() + 1;
            if (position >= size()) {
                // An empty list always lands here, since position 0 is not below size 0.
                if (repeatMode == RepeatMode.OFF || size() == 0) {
                    return -1;
                }
                position = 0;
            }
            currentIndex = indexAt(position);
            return currentIndex;
        }
    }

    /**
     * Moves to the track before the current one in play order and returns its index. Before the
     * first track the order wraps to the last, unless repeat is OFF: then -1 is returned and the
     * current track stays.
     */
    public int previous() {
        synchronized (LOCK) {
            // With no current track this is -2: repeat OFF then gives -1, other modes start from
            // the last position.
            int position = positionOfCurrent() - 1;
            if (position < 0) {
                if (repeatMode == RepeatMode.OFF || size() == 0) {
                    return -1;
                }
                position = size() - 1;
            }
            currentIndex = indexAt(position);
            return currentIndex;
        }
    }

    /**
     * The play order in SHUFFLE mode, null in SEQUENTIAL mode. An order that does not fit the
     * items (none drawn yet, or drawn for another list) is drawn anew, so it never points at a
     * missing item.
     */
    private List<Integer> order() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // A size mismatch means items changed after the order was drawn; the old indexes could
        // then point past the list.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            // shuffle() takes LOCK again; Java monitors are reentrant, so calls from inside next
            // and previous do not deadlock.
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * The current track's place in play order, -1 when there is none.
     */
    private int positionOfCurrent() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        List<Integer> order = order();
        return (order == null ? currentIndex : order.indexOf(currentIndex));
    }

    private int indexAt(int position) {
        List<Integer> order = order();
        // position must lie in 0..size()-1; next and previous wrap or return before calling this.
        return (order == null ? position : order.get(position));
    }
}
