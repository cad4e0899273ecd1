/*
 * Checks Playlist's track navigation, its id matching, and AudioItem's parcel round trip and
 * sameness test. Each navigation case builds a three-track playlist of assets through playlist
 * with a given repeat mode and current index. It then calls next or previous and reads the
 * returned index, sometimes together with getCurrentIndex. The shuffle test changes the shuffle
 * mode, repeat mode and shuffle order on one instance between steps, so each assertion depends on
 * the current index left by the one before.
 */
package com.valleno.ftr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Robolectric for Playlist.Builder's Context and for Parcel.
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The title is derived from the uri, so every item differs by title as well as uri.
     */
    private static AudioItem item(String uri, AudioItem.Kind kind) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = uri;
        b.title = "t " + uri;
        b.kind = kind;
        return b.build();
    }

    /**
     * A current index of -1 leaves no track selected, so the first next starts at index 0.
     */
    private static Playlist playlist(String id, Playlist.RepeatMode repeatMode, int current) {
        Playlist.Builder b = new Playlist.Builder(RuntimeEnvironment.getApplication());
        b.playlistId = id;
        b.repeatMode = repeatMode;
        b.items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            b.items.add(item("a" + i + ".wav", AudioItem.Kind.ASSET));
        }
        Playlist p = b.build();
        p.setCurrentIndex(current);
        return p;
    }

    @Test
    public void sequentialNextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist("p", Playlist.RepeatMode.OFF, -1);
        // With OFF, next goes 0, 1, 2 from no track whatever the advance type, then answers -1
        // past the end while the current index stays 2.
        assertEquals(0, off.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, off.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, off.next(Playlist.AdvanceType.MANUAL));
        assertEquals(-1, off.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        // Stepping back from the first track gives -1, and the current index stays 0.
        assertEquals(-1, off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist("p", Playlist.RepeatMode.ONE_TRACK, 2);
        // ONE_TRACK repeats index 2 on an automatic advance only; a manual next still moves and
        // wraps from 2 to 0, and previous wraps from 0 back to 2.
        assertEquals(2, one.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, one.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, one.previous());

        Playlist all = playlist("p", Playlist.RepeatMode.ALL_TRACKS, 2);
        // ALL_TRACKS wraps both ways: 2 goes to 0 on next, then previous goes 0 to 2 and 2 to 1.
        assertEquals(0, all.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, all.previous());
        assertEquals(1, all.previous());
    }

    @Test
    public void shuffleModeWalksTheShuffleOrderInEachRepeatMode() {
        Playlist off = playlist("p", Playlist.RepeatMode.OFF, 2);
        off.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Current track 2 sits at the start of the order 2, 0, 1, so next gives 0 and then 1, then
        // -1 at the end of the order. Previous then walks back from 1 to 0, then to 2, then gives
        // -1 before the start.
        off.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(0, off.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, off.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(-1, off.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, off.previous());
        assertEquals(2, off.previous());
        assertEquals(-1, off.previous());

        off.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Current track 2 is first in the order, so ALL_TRACKS wraps previous to the last entry,
        // 1, and an automatic next from 1 wraps to 2.
        assertEquals(1, off.previous());
        assertEquals(2, off.next(Playlist.AdvanceType.AUTOMATIC));
        off.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, off.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, off.next(Playlist.AdvanceType.MANUAL));

        // SEQUENTIAL ignores the order that is still there.
        off.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // The current track is 0 after the last manual next, so sequential order gives 1.
        assertEquals(1, off.next(Playlist.AdvanceType.MANUAL));

        // An order drawn for another list is drawn anew; a round then visits every track once.
        off.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        off.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // This order covers only two of the three tracks; three automatic advances still return
        // the set {0, 1, 2}.
        off.shuffleOrder = new ArrayList<>(Arrays.asList(1, 0));
        HashSet<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            seen.add(off.next(Playlist.AdvanceType.AUTOMATIC));
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), seen);

        List<Integer> before = off.shuffleOrder;
        // shuffle replaces the list with a new object holding each index exactly once.
        off.shuffle();
        assertNotSame(before, off.shuffleOrder);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(off.shuffleOrder));
    }

    @Test
    public void matchesComparesPlaylistIds() {
        // Matching ignores the repeat mode and current index; a null argument answers false rather
        // than throwing.
        assertTrue(playlist("p", Playlist.RepeatMode.OFF, 0).matches(playlist("p", Playlist.RepeatMode.ALL_TRACKS, 1)));
        assertFalse(playlist("p", Playlist.RepeatMode.OFF, 0).matches(playlist("q", Playlist.RepeatMode.OFF, 0)));
        assertFalse(playlist("p", Playlist.RepeatMode.OFF, 0).matches(null));
    }

    @Test
    public void audioItemSurvivesAParcelAndSameTracksIgnoreSpelling() {
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = "http://127.0.0.1:8000/";
        b.title = "Radio";
        b.description = "live";
        b.artist = "A";
        b.album = "B";
        b.year = "1999";
        b.kind = AudioItem.Kind.STREAM;
        AudioItem original = b.build();
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // The read must start from position 0, or createFromParcel would begin at the end of what
        // was written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(original, copy);
        assertEquals(original.hashCode(), copy.hashCode());

        // A leading space, an upper-case scheme and a missing trailing slash still count as the
        // same track, but a different kind does not, and the none item matches no asset.
        assertTrue(AudioItem.areSame(original, item(" HTTP://127.0.0.1:8000", AudioItem.Kind.STREAM)));
        assertFalse(AudioItem.areSame(original, item("http://127.0.0.1:8000/", AudioItem.Kind.WEB_FILE)));
        assertFalse(AudioItem.areSame(AudioItem.none(), item("a.wav", AudioItem.Kind.ASSET)));
    }
}
