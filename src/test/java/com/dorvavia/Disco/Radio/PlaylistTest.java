/*
 * Checks Playlist's advance rules on a fresh three-track list built by the expander, and which
 * station resource lists count as expandable. Each test builds its own list, so no position or
 * mode carries over from one test to the next. Robolectric supplies the resources that
 * isExpandable reads.
 */
package com.dorvavia.Disco.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that playback and the stations' lists rest on: advancing, repeat, shuffle, expandable lists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Each of the four arrays holds one entry per track, in the same order: the URL, the title, an
     * empty third field and the type "remote". build() therefore gives tracks 0 to 2.
     */
    private Playlist three() {
        return new Playlist.PlaylistExpander("test", "test").expand(
                new String[]{"http://a/1", "http://a/2", "http://a/3"}, new String[]{"1", "2", "3"},
                new String[]{"", "", ""}, new String[]{"remote", "remote", "remote"}).build();
    }

    @Test
    public void sequentialStopsAtTheEndsAndRepeatAllWraps() {
        Playlist playlist = three();
        // Index 2 is the last of three tracks, so with the repeat mode still at its default, next
        // returns false there.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, next wraps from 2 to 0, and previous then wraps back from 0 to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneRepeatsOnlyWhenATrackEnds() {
        Playlist playlist = three();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // An automatic advance under ONE_TRACK keeps index 1, while a manual one still moves on to
        // 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleMovesToAnotherTrack() {
        Playlist playlist = three();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // This makes twenty advances over three tracks. ALL_TRACKS keeps the list going past its
        // end, and each step must land on a track other than the one before it.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceReason.MANUAL);
            assertNotEquals(before, playlist.getCurrentIndex());
        }
    }

    @Test
    public void onlyAListWithAPlaylistFileIsExpandable() {
        // Radio76608's arrays are expected to count as expandable and Radio76610's not, since the
        // first holds a playlist file among its tracks.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Radio76608_track_types, R.array.Radio76608_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Radio76610_track_types, R.array.Radio76610_track_files));
    }
}
