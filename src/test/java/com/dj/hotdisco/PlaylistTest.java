/*
 * Tests Playlist on its own: current-index bookkeeping, stepping through tracks under each repeat
 * and shuffle mode, lookup by item and by uri, identity and equality, and PlaylistExpander reading
 * remote .pls and .m3u lists. Most tests build lists through the list helper; only the expander
 * test starts the stub server on port 8765, and stops it in a finally block so a failing assertion
 * cannot leave the port taken.
 */
package com.dj.hotdisco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.StubAudioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** A list of remote files named by their uris, built as the managers build one. */
    private static Playlist list(String id, String... uris) {
        // Each uri also serves as title and description, and every type is "file", so tracks
        // differ only by uri.
        String[] types = new String[uris.length];
        Arrays.fill(types, "file");
        return new Playlist.PlaylistExpander(id, "name").expand(uris, uris, uris, types).build();
    }

    @Test
    public void currentIndexAndItemValidIndexAndTrackKey() {
        Playlist p = list("id", "a", "b", "c");
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertEquals("c", p.getCurrentItem().uri);
        assertTrue(p.isCurrentIndex(2));
        assertEquals("b", p.getTrackKey(1));
        // An index past the end is not kept: the current index becomes -1 and there is no current
        // item.
        p.setCurrentIndex(3);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertFalse(p.isCurrentIndex(-1));
        assertFalse(p.isValidIndex(3));
        assertFalse(p.isValidIndex(-1));
        assertNull(p.getTrackKey(-1));
        // An empty list starts with no current track, at -1.
        assertEquals(-1, list("id").getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list("id", "a", "b", "c");
        p.setCurrentIndex(1);
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        // With repeat off, stepping past the last track returns false and leaves no current track;
        // the next step then starts over at index 0.
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the same track when it ends but still moves on for a MANUAL step.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        // A manual step from the last track wraps to 0 even with repeat off, and previous from 0
        // wraps to the last track.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(-1);
        // previous with no current track goes to the last one.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        Playlist empty = list("id");
        // On an empty list neither direction can move, and the index stays -1.
        assertFalse(empty.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void shuffleOrderIsLedByTheCurrentTrackAndRepeated() {
        String[] uris = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        Playlist p = list("id", uris);
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<String> order = new ArrayList<>();
        // Walks the shuffled order until next reports the end, collecting every uri played.
        do {
            order.add(p.getCurrentItem().uri);
        } while (p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(10, new HashSet<>(order).size());
        assertEquals("4", order.get(0));
        // The order starts with the track current when shuffle was set, covers all ten, and is not
        // just the list rotated to start there.
        assertNotEquals(Arrays.asList("4", "5", "6", "7", "8", "9", "0", "1", "2", "3"), order);

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        List<String> again = new ArrayList<>();
        // Eleven steps after the end: the first ten replay the same shuffled order and the
        // eleventh wraps back to "4".
        for (int i = 0; i < 11; i++) {
            assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
            again.add(p.getCurrentItem().uri);
        }
        assertEquals(order, again.subList(0, 10));
        assertEquals("4", again.get(10));
        // previous from the wrapped-around "4" goes to the last track of the shuffled order.
        assertTrue(p.previous());
        assertEquals(order.get(9), p.getCurrentItem().uri);

        // the same tracks listed in that play order play alike; list order does not
        assertTrue(p.hasSameOrder(list("other", order.toArray(new String[0]))));
        assertFalse(p.hasSameOrder(list("id", uris)));
    }

    @Test
    public void indexOfFindsAnItemByTrackOrByUri() {
        Playlist p = list("id", "a", "b", "b");
        // Of the two "b" entries the first, index 1, is found; the title is not compared, but a
        // different type gives no match.
        assertEquals(1, p.indexOf(new AudioItem("b", AudioItem.Type.REMOTE_FILE, "other title", "")));
        assertEquals(-1, p.indexOf(new AudioItem("b", AudioItem.Type.LIVE_STREAM, "b", "b")));
        assertEquals(-1, p.indexOf((AudioItem) null));
        // Lookup by uri also returns the first match.
        assertEquals(1, p.indexOf("b"));
        assertEquals(-1, p.indexOf("c"));
    }

    @Test
    public void sameIdSameTracksAndEquality() {
        Playlist p = list("id", "a", "b");
        Playlist copy = list("id", "a", "b");
        copy.setCurrentIndex(1);
        copy.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.hasSameId(copy));
        // isEqualTo ignores the current index and repeat mode but depends on track order, track
        // count and id.
        assertTrue(p.isEqualTo(copy));
        assertFalse(p.isEqualTo(list("id", "b", "a")));
        assertFalse(p.isEqualTo(list("id", "a")));
        assertFalse(p.isEqualTo(list("other", "a", "b")));
        assertFalse(p.hasSameId(list("other", "a", "b")));
        assertFalse(p.hasSameId(null));
        // Two lists whose ids are both null never count as the same id.
        assertFalse(list(null, "a").hasSameId(list(null, "a")));
    }

    @Test
    public void expanderReadsPlsAndM3uListsAlike() throws Exception {
        StubAudioServer server = new StubAudioServer(new File("stubs/www"), 8765);
        server.start();
        try {
            List<String> tracks = new ArrayList<>();
            // Expands an asset entry followed by one playlist url, once with a .pls and once with
            // a .m3u file, adding both results to tracks.
            for (String name : new String[] {"disco.pls", "disco.m3u"}) {
                Playlist p = new Playlist.PlaylistExpander("id", "name").expand(new String[] {"asset.ogg", "http://localhost:8765/files/" + name},
                        new String[] {"Asset", "Entry"}, new String[] {"d1", "d2"}, new String[] {"asset", "playlist"}).build();
                for (int i = 0; i < p.size(); i++) {
                    tracks.add(p.getItem(i).type + " " + p.getItem(i).title + " " + p.getItem(i).uri);
                }
            }
            String song = "REMOTE_FILE Stub Disco Band - Stub ";
            // Each run must yield the asset unchanged, then the two remote songs the stub list
            // names, with titles from that list.
            List<String> one = Arrays.asList("ASSET Asset asset.ogg", song + "Remote Song http://localhost:8765/files/remote.mp3",
                    song + "Second Song http://localhost:8765/files/remote2.mp3");
            List<String> both = new ArrayList<>(one);
            // tracks holds both runs, so the expected list is the three entries twice.
            both.addAll(one);
            assertEquals(both, tracks);
        } finally {
            server.stop();
        }
    }
}
